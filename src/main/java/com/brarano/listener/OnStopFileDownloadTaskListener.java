/*
 * Callback that reports, per app id, whether stopping a running download task succeeded or failed.
 */
package com.brarano.listener;

public interface OnStopFileDownloadTaskListener {

    public void onStopFileDownloadTaskSucceed(int appId);

    public void onStopFileDownloadTaskFailed(int appId);
}
