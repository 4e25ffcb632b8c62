/*
 * Thin wrapper around android.util.Log that prints only while the isDebug flag is set.
 */
package com.quatalio.gamehelp.utils;

import android.util.Log;

/**
 * 日志工具，只在isDebug为true时输出
 */
public class MyLog {

    /**
     * Starts out false, so nothing is logged until some code sets it to true.
     */
    public static boolean isDebug = false;

    private MyLog() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            // android.util.Log 不接受null
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
