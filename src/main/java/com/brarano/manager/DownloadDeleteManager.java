/*
 * Deletes the downloaded files for an app id after making sure its download is not running. delete
 * looks up the running task in DownloadTaskManager. With no active task, it pauses any queued
 * resume and submits a DeleteDownloadFileTask at once. Otherwise it stops the task first and
 * submits the deletion from the stop callback. Deletion runs on the shared ExecutorService and
 * reports to both the caller's listener and the status observer.
 */
package com.brarano.manager;

import com.brarano.cacher.DownloadCacher;
import com.brarano.cacher.DownloadStatusObserver;
import com.brarano.listener.DownloadTask;
import com.brarano.listener.OnDeleteDownloadFileListener;
import com.brarano.listener.OnStopFileDownloadTaskListener;
import com.brarano.task.DeleteDownloadFileTask;
import com.brarano.utils.MyLog;

import java.util.concurrent.ExecutorService;

public class DownloadDeleteManager {

    private ExecutorService mTaskEngine;
    private DownloadCacher mDownloadCacher;
    private DownloadTaskManager mDownloadManager;
    private DownloadStatusObserver mDownloadStatusObserver;

    public DownloadDeleteManager(ExecutorService taskEngine, DownloadCacher downloadCacher,
                                 DownloadTaskManager downloadManager,
                                 DownloadStatusObserver downloadStatusObserver) {
        mTaskEngine = taskEngine;
        mDownloadCacher = downloadCacher;
        mDownloadManager = downloadManager;
        mDownloadStatusObserver = downloadStatusObserver;
    }

    /**
     * Builds a new task for each call; both listeners are attached before execute because the task
     * may start on another thread right away.
     */
    private void singleDeleteInternal(int appId, OnDeleteDownloadFileListener onDeleteDownloadFileListener) {
        DeleteDownloadFileTask deleteDownloadFileTask = new DeleteDownloadFileTask(appId, mDownloadCacher);
        deleteDownloadFileTask.setOnDeleteDownloadFileListener(onDeleteDownloadFileListener);
        deleteDownloadFileTask.setOnDownloadFileListener(mDownloadStatusObserver);
        mTaskEngine.execute(deleteDownloadFileTask);
    }

    public void delete(final int appId, final OnDeleteDownloadFileListener onDeleteDownloadFileListener) {
        MyLog.e("删除：", "开始删除文件");
        DownloadTask task = mDownloadManager.getRunningDownloadTask(appId);
        // A task counts as running only when it exists and is not stopped, so a null or already
        // stopped task takes the direct path.
        boolean isrun = task == null
                ? false : !task.isStopped();
        MyLog.e("删除：", "看文件是否正在下载：" + isrun);
        if (!isrun) {
            MyLog.e("删除：", "没有在下载,直接删除");
            // 取消等待中的继续下载，免得删除后又开始
            mDownloadManager.pause(appId);
            singleDeleteInternal(appId, onDeleteDownloadFileListener);
        } else {
            MyLog.e("删除：", "正在下載,先暂停任务");
            // pauseInternal reports through a listener rather than returning, so deletion waits
            // until the stop attempt has finished.
            mDownloadManager.pauseInternal(appId, new OnStopFileDownloadTaskListener() {

                @Override
                public void onStopFileDownloadTaskSucceed(int appId) {
                    MyLog.e("删除：", "暂停任务成功");
                    singleDeleteInternal(appId, onDeleteDownloadFileListener);
                }

                // Deletion still goes ahead when the stop fails, so a failed stop does not block
                // the delete request.
                @Override
                public void onStopFileDownloadTaskFailed(int appId) {
                    MyLog.e("删除：", "暂停任务失败");
                    singleDeleteInternal(appId, onDeleteDownloadFileListener);
                }
            });

        }
    }

}
