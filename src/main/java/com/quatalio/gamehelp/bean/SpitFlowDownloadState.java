/*
 * Collects the page, download, install and button states for one app id and reports them through
 * send, which logs the values with MyLog and then passes them to StatUtils.sendSpitFlowDownLoad.
 * The four state setters return this, so calls can be chained. newAction resets those four fields
 * to NULL between reports and keeps appId.
 */
package com.quatalio.gamehelp.bean;

import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.StatUtils;

public class SpitFlowDownloadState {
    /**
     * Marker for an unset state; each of the four state fields starts as this string "0".
     */
    public static final String NULL = "0";
    //下载状态
    private String download = NULL;
    //安装状态
    private String install = NULL;
    //按钮类型
    private String button = NULL;
    //页面
    private String page = NULL;
    private String appId;

    /**
     * appId is the only value set at construction, and neither newAction nor send clears it.
     */
    public SpitFlowDownloadState(String appId) {
        this.appId = appId;
    }

    public String getDownload() {
        return download;
    }

    public SpitFlowDownloadState setDownload(String download) {
        this.download = download;
        return this;
    }

    public String getInstall() {
        return install;
    }

    public SpitFlowDownloadState setInstall(String install) {
        this.install = install;
        return this;
    }

    public String getButton() {
        return button;
    }

    public SpitFlowDownloadState setButton(String button) {
        this.button = button;
        return this;
    }

    public String getPage() {
        return page;
    }

    public SpitFlowDownloadState setPage(String page) {
        this.page = page;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Sends the current values without resetting them, so calling send twice reports the same
     * state twice unless newAction runs in between.
     */
    public void send() {
        MyLog.e("分流下载统计：","页面："+page+"  下载状态："+download+"  安装状态"+install+"  按钮"+button);
        StatUtils.sendSpitFlowDownLoad(page, appId, download, install, button);
    }
    /**
     * Returns this rather than a new object, so every holder of the reference sees the reset
     * values.
     */
    public SpitFlowDownloadState newAction(){
        install = NULL;
        download = NULL;
        button = NULL;
        page = NULL;
        return this;
    }
}
