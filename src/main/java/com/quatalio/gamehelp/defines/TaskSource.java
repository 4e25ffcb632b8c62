/*
 * Int codes that tag where a download task came from: 1 to 8 for known entry points and 99 for an
 * unknown source.
 */
package com.quatalio.gamehelp.defines;

public final class TaskSource {

	//来至网页的下载
	public static final int TASK_SOURCE_WEB = 1;
	//来至列表的下载
	public static final int TASK_SOURCE_LIST = 2;
	//来至游戏详情的下载
	public static final int TASK_SOURCE_DETAIL = 3;
	//来至礼包详情中的下载
	public static final int TASK_SOURCE_GIFT_DETAIL = 4;
	//来至下载管理中的下载
	public static final int TASK_SOURCE_DOWNLOAD_MANAGER = 5;
	//来至游戏频道
	public static final int TASK_SOURCE_GAME_CHANNEL = 6;
	//来至首推
	public static final int TASK_SOURCE_FIRST_RECOMMEND = 7;
	//来至广告
	public static final int TASK_SOURCE_ADVERT = 8;
	//未知来源
	public static final int TASK_SOURCE_UNKNOWN = 99;
}
