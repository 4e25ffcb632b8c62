/*
 * Holds the downloader's settings, built once through the nested Builder. Callers create a Builder
 * from a Context, chain the config methods, then call build(). build() copies the values and
 * creates four thread pools. Afterwards only getters exist, so the settings and pools cannot be
 * changed on an existing configuration.
 */
package com.brarano.contans;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载器的配置
 */
public class FileDownloadConfiguration {

    /**
     * 配置的构建者
     */
    public static class Builder {

        private Context mContext;
        private String mFileDownloadDir;
        /**
         * The defaults are two concurrent downloads and a 15 second (15 * 1000 ms) timeout.
         * Non-positive values passed to the config methods are ignored, so these defaults stay in
         * place.
         */
        private int mDownloadTaskSize = 2;
        private int mConnectTimeout = 15 * 1000;

        public Builder(Context context) {
            // 保存应用的上下文
            mContext = context.getApplicationContext();
            // The default save directory is a FileDownloader folder under the external storage
            // root. configFileDownloadDir replaces it without any check, so the stored value is
            // exactly what the caller passes.
            mFileDownloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FileDownloader";
        }

        /**
         * 配置下载文件的保存目录
         */
        public Builder configFileDownloadDir(String fileDownloadDir) {
            mFileDownloadDir = fileDownloadDir;
            return this;
        }

        /**
         * 配置同时下载的任务数
         */
        public Builder configDownloadTaskSize(int downloadTaskSize) {
            if (downloadTaskSize > 0) {
                mDownloadTaskSize = downloadTaskSize;
            }
            return this;
        }

        /**
         * 配置连接超时时间，单位毫秒
         */
        public Builder configConnectTimeout(int connectTimeout) {
            if (connectTimeout > 0) {
                mConnectTimeout = connectTimeout;
            }
            return this;
        }

        public FileDownloadConfiguration build() {
            return new FileDownloadConfiguration(this);
        }
    }

    private Context mContext;
    private String mFileDownloadDir;
    private int mDownloadTaskSize;
    private int mConnectTimeout;
    /**
     * 下载任务的线程池，大小为同时下载的任务数
     */
    private ExecutorService mFileDownloadEngine;
    /**
     * 探测下载地址的线程池
     */
    private ExecutorService mFileDetectEngine;
    /**
     * 文件操作（删除）的线程池
     */
    private ExecutorService mFileOperationEngine;
    /**
     * 关闭连接的线程池
     */
    private ExecutorService mCloseConnectionEngine;

    private FileDownloadConfiguration(Builder builder) {
        mContext = builder.mContext;
        mFileDownloadDir = builder.mFileDownloadDir;
        mDownloadTaskSize = builder.mDownloadTaskSize;
        mConnectTimeout = builder.mConnectTimeout;
        // This pool has a fixed size of mDownloadTaskSize. With the default of 2, a third
        // submitted task waits in the pool's queue until one of the first two returns.
        mFileDownloadEngine = Executors.newFixedThreadPool(mDownloadTaskSize);
        // Cached pools create threads as needed, so probes and connection closing never wait
        // behind each other.
        mFileDetectEngine = Executors.newCachedThreadPool();
        // One thread runs file operations one at a time, in the order they were submitted.
        mFileOperationEngine = Executors.newSingleThreadExecutor();
        mCloseConnectionEngine = Executors.newCachedThreadPool();
    }

    public Context getContext() {
        return mContext;
    }

    public String getFileDownloadDir() {
        return mFileDownloadDir;
    }

    public int getDownloadTaskSize() {
        return mDownloadTaskSize;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public ExecutorService getFileDownloadEngine() {
        return mFileDownloadEngine;
    }

    public ExecutorService getFileDetectEngine() {
        return mFileDetectEngine;
    }

    public ExecutorService getFileOperationEngine() {
        return mFileOperationEngine;
    }

    public ExecutorService getCloseConnectionEngine() {
        return mCloseConnectionEngine;
    }
}
