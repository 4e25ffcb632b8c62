/*
 * Process-wide singleton that tracks activities on a stack, newest on top, so code can reach the
 * current activity or finish groups of them. Callers push activities and remove them with popup or
 * popupNoFinish, and the stack holds references to them until then.
 */
package com.quatalio.gamehelp.utils;

import android.app.Activity;
import android.util.Log;

import java.util.Stack;

public final class ViewManager {
	public static final ViewManager INSTANCE = new ViewManager();
	private Stack<Activity> activityStack;

	private ViewManager() {
		activityStack = new Stack<Activity>();
	}

	/**
	 * Index 0 is the oldest activity; a negative index is not checked, so elementAt throws for it.
	 */
	public Activity getActivity(int index) {
		if (activityStack == null || index >= activityStack.size()) {
			return null;
		}
		return activityStack.elementAt(index);
	}

	public Activity getCurActivity() {
		if (!activityStack.isEmpty()) {
			return activityStack.lastElement();
		} else {
			return null;
		}
	}

	public int getSize() {
		return activityStack.size();
	}

	/**
	 * Stack.pop throws EmptyStackException on an empty stack, so call this only while at least one
	 * activity is tracked.
	 */
	public void popup() {
		Activity activity = activityStack.pop();
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * removeElement drops only the first occurrence, and the activity is finished even if it was
	 * not tracked.
	 */
	public void popup(Activity activity) {
		if (activity != null) {
			activityStack.removeElement(activity);
			activity.finish();
		}
	}

	public void popupNoFinish(Activity curAc) {
		if (curAc != null) {
			activityStack.removeElement(curAc);
		}
	}

	/**
	 * Finishes every tracked activity except inAc, then leaves inAc as the only entry, pushing it
	 * even if it was not tracked before; for example, [A, B, C] with inAc B finishes C and A and
	 * leaves [B].
	 */
	public void popupAll(Activity inAc) {
		int size = activityStack.size();
		for (int i = 0; i < size; i++) {
			Activity temp = activityStack.pop();
			if (temp != null && temp != inAc) {
				temp.finish();
			}
		}
		if (inAc != null) {
			activityStack.push(inAc);
		}
	}

	public void push(Activity activity) {
		if (activity != null) {
			activityStack.push(activity);
		}
	}

	public void stackTrace() {
		Log.i("t", activityStack.toString());
	}
}
