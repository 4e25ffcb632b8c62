/*
 * Reports connectivity from the active network returned by ConnectivityManager.
 */
package com.quatalio.gamehelp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态判断
 */
public class NetUtils {

    private NetUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /** 判断网络是否连接 */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline.
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // A network that exists but is still connecting counts as offline.
            if (info != null && info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** 判断是否是wifi连接 */
    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Connected mobile data returns false; only a connected network of type TYPE_WIFI returns
        // true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** 判断是否有网络，不提示 */
    public static boolean isNet(Context context) {
        // Same result as isConnected.
        return isConnected(context);
    }
}
