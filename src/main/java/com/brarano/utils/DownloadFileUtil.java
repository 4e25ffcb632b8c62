/*
 * Stateless static helpers that validate download records and URLs, turn interrupted statuses into
 * paused, derive a file name from a URL and check free disk space.
 */
package com.brarano.utils;

import android.text.TextUtils;

import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadStatus;

import java.io.File;
import java.net.URL;

/**
 * 下载文件的工具类
 */
public class DownloadFileUtil {

    /**
     * 下载文件是否合法
     */
    public static boolean isLegal(DownloadFileInfo downloadFileInfo) {
        if (downloadFileInfo == null) {
            return false;
        }
        // getmId returns an object, so null is checked before the positive test to avoid unboxing
        // null.
        if (downloadFileInfo.getmId() == null || downloadFileInfo.getmId() <= 0) {
            return false;
        }
        return !TextUtils.isEmpty(downloadFileInfo.getmUrl());
    }

    /**
     * 非正常结束（等待中或下载中）的下载改为暂停
     */
    public static DownloadFileInfo recoveryExceptionStatus(DownloadFileInfo downloadFileInfo) {
        if (downloadFileInfo != null) {
            int status = downloadFileInfo.getmStatus();
            // Only the waiting and downloading statuses are changed. The same object is modified
            // and returned, and null is passed through.
            if (status == FileDownloadStatus.DOWNLOAD_STATUS_WAITING || status == FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING) {
                downloadFileInfo.setmStatus(FileDownloadStatus.DOWNLOAD_STATUS_PAUSED);
            }
        }
        return downloadFileInfo;
    }

    /**
     * 下载地址是否合法
     */
    public static boolean isUrlLegal(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            String protocol = new URL(url).getProtocol();
            return "http".equals(protocol) || "https".equals(protocol);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 从下载地址中获取文件名
     */
    public static String getFileNameFromUrl(String url) {
        try {
            String path = new URL(url).getPath();
            return path.substring(path.lastIndexOf('/') + 1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 目录的可用空间是否足够
     */
    public static boolean isSpaceEnough(String dir, long fileSize) {
        // getUsableSpace returns 0 for a path that does not exist, so a missing directory fails
        // any positive size.
        return new File(dir).getUsableSpace() >= fileSize;
    }
}
