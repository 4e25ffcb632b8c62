/*
 * Keeps the floating windows in static fields, so the whole process holds at most one small and
 * one big window, and isWindowShowing reads those same fields. Each create method builds its view
 * with the application context and adds it through the WindowManager. The LayoutParams are built
 * on the first call and reused unchanged by this class afterwards. Each remove method removes the
 * view and clears its field, so a later create builds a new view.
 */
package com.quatalio.gamehelp.floatwindow;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * 悬浮窗管理：创建和移除小悬浮窗、大悬浮窗。需要悬浮窗权限（SYSTEM_ALERT_WINDOW）。
 * 每个方法都可重复调用：已显示时不再创建，已移除时不再移除。
 */
public class MyWindowManager {

    /**
     * 小悬浮窗View的实例
     */
    private static FloatWindowSmallView smallWindow;

    /**
     * 大悬浮窗View的实例
     */
    private static FloatWindowBigView bigWindow;

    /**
     * 小悬浮窗View的参数
     */
    private static LayoutParams smallWindowParams;

    /**
     * 大悬浮窗View的参数
     */
    private static LayoutParams bigWindowParams;

    /**
     * 创建一个小悬浮窗，初始位置为屏幕的右部中间位置。
     */
    public static void createSmallWindow(Context context) {
        if (smallWindow == null) {
            WindowManager windowManager = getWindowManager(context);
            // The view receives the application context, so it holds no reference to the activity
            // that asked for it.
            smallWindow = new FloatWindowSmallView(context.getApplicationContext());
            if (smallWindowParams == null) {
                smallWindowParams = new LayoutParams();
                smallWindowParams.type = getWindowType();
                smallWindowParams.format = PixelFormat.RGBA_8888;
                // Not touch modal lets touches outside the small window reach what lies below it,
                // and not focusable keeps key events such as back going there too.
                smallWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                smallWindowParams.width = LayoutParams.WRAP_CONTENT;
                smallWindowParams.height = LayoutParams.WRAP_CONTENT;
                // With gravity at the top left, x is the full screen width and y is half the
                // height, which puts the window at the right edge halfway down. For example, a
                // 1080 by 1920 screen gives x 1080 and y 960.
                smallWindowParams.x = context.getResources().getDisplayMetrics().widthPixels;
                smallWindowParams.y = context.getResources().getDisplayMetrics().heightPixels / 2;
            }
            windowManager.addView(smallWindow, smallWindowParams);
        }
    }

    /**
     * 将小悬浮窗从屏幕上移除。
     */
    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            getWindowManager(context).removeView(smallWindow);
            smallWindow = null;
        }
    }

    /**
     * 创建一个大悬浮窗，铺满屏幕，点到内容以外的地方会收起。大悬浮窗可获得焦点，以便收到返回键。
     */
    public static void createBigWindow(Context context) {
        if (bigWindow == null) {
            WindowManager windowManager = getWindowManager(context);
            bigWindow = new FloatWindowBigView(context.getApplicationContext());
            if (bigWindowParams == null) {
                bigWindowParams = new LayoutParams();
                // No flags are set here, unlike the small window, so the full-screen big window
                // takes key focus and all touches.
                bigWindowParams.type = getWindowType();
                bigWindowParams.format = PixelFormat.RGBA_8888;
                bigWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                bigWindowParams.width = LayoutParams.MATCH_PARENT;
                bigWindowParams.height = LayoutParams.MATCH_PARENT;
            }
            windowManager.addView(bigWindow, bigWindowParams);
        }
    }

    /**
     * 将大悬浮窗从屏幕上移除。
     */
    public static void removeBigWindow(Context context) {
        if (bigWindow != null) {
            getWindowManager(context).removeView(bigWindow);
            bigWindow = null;
        }
    }

    /**
     * 是否有悬浮窗(包括小悬浮窗和大悬浮窗)显示在屏幕上。
     */
    public static boolean isWindowShowing() {
        return smallWindow != null || bigWindow != null;
    }

    private static int getWindowType() {
        // From VERSION_CODES.O onward apps may add overlay windows only as
        // TYPE_APPLICATION_OVERLAY; older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return LayoutParams.TYPE_PHONE;
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Looks up the ActivityManager through the application context, the same way getWindowManager
     * does.
     */
    public static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
    }
}
