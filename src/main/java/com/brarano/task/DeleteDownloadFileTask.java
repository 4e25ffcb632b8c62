/*
 * Looks up a download record by appId, deletes its file, then deletes the record through the
 * cacher. The file and database work runs on whatever thread runs the task. Success or failure is
 * then posted to the main thread through the delete listener, when one is set.
 */
package com.brarano.task;

import android.os.Handler;
import android.os.Looper;

import com.brarano.bean.DownloadFileInfo;
import com.brarano.cacher.DownloadCacher;
import com.brarano.listener.OnDeleteDownloadFileListener;
import com.brarano.listener.OnFileDownloadStatusListener;

import java.io.File;

/**
 * 删除下载的文件及其数据库记录
 */
public class DeleteDownloadFileTask implements Runnable {

    private int mAppId;
    private DownloadCacher mDownloadCacher;
    private OnDeleteDownloadFileListener mOnDeleteDownloadFileListener;
    private OnFileDownloadStatusListener mOnFileDownloadStatusListener;

    public DeleteDownloadFileTask(int appId, DownloadCacher downloadCacher) {
        mAppId = appId;
        mDownloadCacher = downloadCacher;
    }

    public void setOnDeleteDownloadFileListener(OnDeleteDownloadFileListener onDeleteDownloadFileListener) {
        mOnDeleteDownloadFileListener = onDeleteDownloadFileListener;
    }

    public void setOnDownloadFileListener(OnFileDownloadStatusListener onFileDownloadStatusListener) {
        mOnFileDownloadStatusListener = onFileDownloadStatusListener;
    }

    @Override
    public void run() {
        DownloadFileInfo downloadFileInfo = mDownloadCacher.getDownloadFile(mAppId);
        if (downloadFileInfo == null) {
            // With no record, failure is reported with null info, and no file is touched.
            notifyDeleteResult(null, false);
            return;
        }
        // 删除文件
        File file = new File(downloadFileInfo.getmFileDir());
        if (file.exists()) {
            // The boolean from delete() is not checked. The reported outcome depends only on
            // deleting the record below.
            file.delete();
        }
        // 删除数据库记录
        boolean isSuccess = mDownloadCacher.deleteDownloadFile(downloadFileInfo);
        notifyDeleteResult(downloadFileInfo, isSuccess);
    }

    /**
     * 在主线程中回调删除结果
     */
    private void notifyDeleteResult(final DownloadFileInfo downloadFileInfo, final boolean isSuccess) {
        // Without a listener nothing is posted, though the deletion has already happened.
        if (mOnDeleteDownloadFileListener == null) {
            return;
        }
        // The result is always posted, even from the main thread, so the callback runs after run()
        // returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isSuccess) {
                    mOnDeleteDownloadFileListener.onDeleteDownloadFileSuccess(downloadFileInfo);
                } else {
                    mOnDeleteDownloadFileListener.onDeleteDownloadFileFailed(downloadFileInfo);
                }
            }
        });
    }
}
