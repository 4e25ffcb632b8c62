/*
 * Passes error-level messages straight to Android's Log.e under the caller's tag.
 */
package com.brarano.utils;

import android.util.Log;

/**
 * 下载库的日志
 */
public class MyLog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
