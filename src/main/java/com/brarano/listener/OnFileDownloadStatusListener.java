/*
 * Defines one callback for each download state: waiting, prepared, downloading, paused, completed
 * and failed. MainThreadHelper's static methods forward one event to one listener. Each helper
 * returns at once on a null listener. Otherwise it runs the callback directly if already on the
 * main looper, or posts it there, so listener code can touch the UI. When a callback is posted
 * from a worker thread, it runs after the helper has returned.
 */
package com.brarano.listener;

import android.os.Handler;
import android.os.Looper;

import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadFailStatus;

/**
 * 下载状态的监听
 */
public interface OnFileDownloadStatusListener {

    /**
     * 等待下载
     *
     * @param appId 应用ID
     */
    public void onFileDownloadStatusWaiting(int appId);

    /**
     * 准备下载
     *
     * @param downloadFileInfo 下载文件
     */
    public void onFileDownloadPrepared(DownloadFileInfo downloadFileInfo);

    /**
     * 正在下载
     *
     * @param downloadFileInfo 下载文件
     * @param downloadSpeed    下载速度，单位KB/s
     * @param remainingTime    剩余时间，单位秒，-1为未知
     */
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, int downloadSpeed, long remainingTime);

    /**
     * 暂停下载
     *
     * @param downloadFileInfo 下载文件
     */
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo);

    /**
     * 下载完成
     *
     * @param downloadFileInfo 下载文件
     */
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo);

    /**
     * 下载失败
     *
     * @param appId            应用ID
     * @param downloadFileInfo 下载文件，可能为null
     * @param failStatus       失败原因
     */
    public void onFileDownloadStatusFailed(int appId, DownloadFileInfo downloadFileInfo, FileDownloadFailStatus failStatus);

    /**
     * 在主线程中回调
     */
    class MainThreadHelper {

        /**
         * A thread without a looper gets null from myLooper, which never equals the main looper,
         * so such a thread takes the post path.
         */
        private static void runOnMainThread(Runnable runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                runnable.run();
            } else {
                // A new Handler is made for each call. It only queues the runnable, so the caller
                // does not wait for the listener.
                new Handler(Looper.getMainLooper()).post(runnable);
            }
        }

        public static void onFileDownloadStatusWaiting(final int appId, final OnFileDownloadStatusListener onFileDownloadStatusListener) {
            // With no listener, nothing is queued and no Runnable is allocated.
            if (onFileDownloadStatusListener == null) {
                return;
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onFileDownloadStatusListener.onFileDownloadStatusWaiting(appId);
                }
            });
        }

        public static void onFileDownloadStatusPrepared(final DownloadFileInfo downloadFileInfo, final OnFileDownloadStatusListener onFileDownloadStatusListener) {
            if (onFileDownloadStatusListener == null) {
                return;
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onFileDownloadStatusListener.onFileDownloadPrepared(downloadFileInfo);
                }
            });
        }

        /**
         * Speed and remaining time are captured as finals at call time. downloadFileInfo is
         * captured by reference, so a posted callback may see fields that changed since the call.
         */
        public static void onFileDownloadStatusDownloading(final DownloadFileInfo downloadFileInfo, final int downloadSpeed, final long remainingTime, final OnFileDownloadStatusListener onFileDownloadStatusListener) {
            if (onFileDownloadStatusListener == null) {
                return;
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onFileDownloadStatusListener.onFileDownloadStatusDownloading(downloadFileInfo, downloadSpeed, remainingTime);
                }
            });
        }

        public static void onFileDownloadStatusPaused(final DownloadFileInfo downloadFileInfo, final OnFileDownloadStatusListener onFileDownloadStatusListener) {
            if (onFileDownloadStatusListener == null) {
                return;
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onFileDownloadStatusListener.onFileDownloadStatusPaused(downloadFileInfo);
                }
            });
        }

        public static void onFileDownloadStatusCompleted(final DownloadFileInfo downloadFileInfo, final OnFileDownloadStatusListener onFileDownloadStatusListener) {
            if (onFileDownloadStatusListener == null) {
                return;
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onFileDownloadStatusListener.onFileDownloadStatusCompleted(downloadFileInfo);
                }
            });
        }

        /**
         * downloadFileInfo may be null here; it is passed through without a check.
         */
        public static void onFileDownloadStatusFailed(final int appId, final DownloadFileInfo downloadFileInfo, final FileDownloadFailStatus failStatus, final OnFileDownloadStatusListener onFileDownloadStatusListener) {
            if (onFileDownloadStatusListener == null) {
                return;
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onFileDownloadStatusListener.onFileDownloadStatusFailed(appId, downloadFileInfo, failStatus);
                }
            });
        }
    }
}
