/*
 * Receives the result of deleting a download's file and record. The failure callback may receive
 * null.
 */
package com.brarano.listener;

import com.brarano.bean.DownloadFileInfo;

/**
 * 删除下载文件的监听，回调在主线程
 */
public interface OnDeleteDownloadFileListener {

    public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted);

    public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo);
}
