/*
 * Read-only holder of update data. Every field is a string, including the version code, so any
 * numeric comparison has to parse it first.
 */
package com.quatalio.gamehelp.bean;

/**
 * 版本更新信息
 */
public class VersionInfo {

    private String version_code;//最新版本号
    private String log;//更新日志（html）
    private String download_url;//下载地址
    private String filename;//保存的文件名

    public String getVersion_code() {
        return version_code;
    }

    public String getLog() {
        return log;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getFilename() {
        return filename;
    }

}
