/*
 * Notified when a download task's run() has ended.
 */
package com.brarano.listener;

/**
 * 下载任务的run()结束时的监听
 */
public interface OnTaskRunFinishListener {

    public void onTaskRunFinish();
}
