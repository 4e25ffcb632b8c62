/*
 * Static helpers for app-level tasks: building the shared statistics query prefix, reading the
 * version code, checking for and launching installed packages, starting APK installs, and turning
 * a Uri into a file path. Both installApk variants get their data Uri from getApkFileUri, which
 * also adds the read-permission flag to the intent when one is needed. None of these helpers hold
 * state; initStatHead writes its result to MyApplication.stat_head.
 */
package com.quatalio.gamehelp.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;

import com.quatalio.gamehelp.BuildConfig;
import com.quatalio.gamehelp.MyApplication;

import java.io.File;

/**
 * 应用相关工具：安装、打开、版本、统计公共参数
 */
public class AppUtils {

    /** 安装广告apk的请求码，结果在MainActivity.onActivityResult中处理 */
    public static final int APP_INSTALL_SFDOWNLOAD = 1001;

    /**
     * MIME type that makes the system route the intent to the package installer.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Authority passed to FileProvider.getUriForFile; it has to match a provider declared in the
     * manifest, or getUriForFile fails.
     */
    private static final String FILE_PROVIDER = "com.quatalio.gamebox.fileprovider";

    private AppUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 生成统计接口的公共参数 MyApplication.stat_head，形如 k=v&k=v
     */
    public static synchronized void initStatHead(Context context) {
        String imei = null;
        // getDeviceId can throw, for example when the phone permission is missing; any failure is
        // logged and falls through to ANDROID_ID.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            MyLog.e("AppUtils", "getDeviceId " + e.getMessage());
        }
        // Falls back to ANDROID_ID whenever no device id came back, whether from null, an empty
        // string or an exception.
        if (imei == null || imei.length() == 0) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // With version code 12 the result is "imei=<id>&version=12&channel=<channel>", which is
        // why the method is synchronized: concurrent callers write the one static field.
        MyApplication.stat_head = "imei=" + imei + "&version=" + getVersionCode(context)
                + "&channel=" + BuildConfig.CHANNEL;
    }

    /** 获取版本号 */
    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.e("AppUtils", e.getMessage());
        }
        // A NameNotFoundException yields 0, so callers cannot tell a failed lookup from a real
        // version code of 0.
        return 0;
    }

    /** 判断应用是否已安装 */
    public static boolean checkAppInstalled(Context context, String pkgName) {
        // Null or empty names are reported as not installed without asking the package manager.
        if (pkgName == null || pkgName.length() == 0) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** 打开已安装的应用 */
    public static void openApk(Context context, String pkgName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity; in that case the method does nothing.
        if (intent != null) {
            // Starting an activity from a non-Activity context such as a Service or Application
            // needs NEW_TASK, or startActivity throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /** 安装apk */
    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getApkFileUri(intent, context, apkPath), APK_TYPE);
        // NEW_TASK is always added, so this works from any context but reports no result back.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 安装apk并返回结果：RESULT_OK 安装成功，RESULT_CANCELED 取消，其他为失败
     */
    public static void installApk(Context context, String apkPath, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(getApkFileUri(intent, context, apkPath), APK_TYPE);
        // Asks the installer to report the outcome through onActivityResult.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        // Only an Activity can receive a result; other contexts fall back to a plain start, and
        // the result is then lost.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** 7.0以上用FileProvider，并给intent加读权限 */
    public static Uri getApkFileUri(Intent install, Context context, String path) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return FileProvider.getUriForFile(context, FILE_PROVIDER, file);
        }
        return Uri.fromFile(file);
    }

    /** 由Uri得到文件路径 */
    public static String getFilePathByUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Reads the "_data" column from the content provider; the result is null if the provider
        // returns no cursor or no rows.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
