/*
 * Carries the outcome a child download thread reports when it ends: a status code, the bytes it
 * wrote in this run and, on failure, the reason. Each constructor fills only the fields it takes,
 * so the others stay at 0 or null.
 */
package com.brarano.bean;

import com.brarano.contans.FileDownloadFailStatus;

/**
 * 子线程结束时的状态
 */
public class FinishState {

    /**
     * 3 暂停, 4 完成, 5 异常, 10100 连接错误
     */
    public int status;
    /**
     * 本次下载的大小
     */
    public int downloadSize;
    /**
     * 失败原因
     */
    public FileDownloadFailStatus failReason;

    public FinishState(int status) {
        this.status = status;
    }

    public FinishState(int status, int downloadSize) {
        this.status = status;
        this.downloadSize = downloadSize;
    }

    public FinishState(int status, FileDownloadFailStatus failReason) {
        this.status = status;
        this.failReason = failReason;
    }

    public FinishState(int status, int downloadSize, FileDownloadFailStatus failReason) {
        this.status = status;
        this.downloadSize = downloadSize;
        this.failReason = failReason;
    }
}
