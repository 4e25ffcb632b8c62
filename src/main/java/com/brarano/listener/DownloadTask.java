/*
 * A Runnable download job that can be stopped, reports when its run() ends, and takes a listener
 * for the stop.
 */
package com.brarano.listener;

/**
 * 下载任务
 */
public interface DownloadTask extends Runnable {

    public void setOnTaskRunFinishListener(OnTaskRunFinishListener onTaskRunFinishListener);

    public boolean isStopped();

    public void stop();

    public void setOnStopFileDownloadTaskListener(OnStopFileDownloadTaskListener onStopFileDownloadTaskListener);
}
