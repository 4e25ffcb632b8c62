/*
 * Distinct int codes, 1 to 4, for download task actions.
 */
package com.quatalio.gamehelp.defines;

public final class TaskAction {

	public static final  int START = 1;
	public static final  int PAUSE = 2;
	public static final  int CANCEL = 3;
	public static final  int COMPLETE = 4;
}
