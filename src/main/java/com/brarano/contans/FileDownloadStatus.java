/*
 * Integer codes for a download's lifecycle: default, waiting, downloading, paused, completed and
 * failed, plus a separate code for a failed detection.
 */
package com.brarano.contans;

public class FileDownloadStatus {

    /**
     * 默认状态（下载）
     */
    public static final int DOWNLOAD_STATUS_DEGAULT = 0;
    /**
     * 等待下载
     */
    public static final int DOWNLOAD_STATUS_WAITING = 1;
    /**
     * 正在下载
     */
    public static final int DOWNLOAD_STATUS_DOWNLOADING = 2;
    /**
     * 暂停下载
     */
    public static final int DOWNLOAD_STATUS_PAUSED = 3;
    /**
     * 下载完成
     */
    public static final int DOWNLOAD_STATUS_COMPLETED = 4;
    /**
     * 下载失败
     */
    public static final int DOWNLOAD_STATUS_ERROR = 5;
    /**
     * 检测失败
     */
    public static final int DOWNLOAD_DETECT_ERROR = 10;
}
