/*
 * Checked exception that carries one of the integer failure codes declared below, so a download
 * failure can be thrown with its reason and, optionally, the underlying cause.
 */
package com.brarano.contans;

public class FileDownloadFailStatus extends Exception {

    /**
     * URL非法
     */
    public static final int TYPE_URL_ILLEGAL = 10001;
    /**
     * 错误的Http response code
     */
    public static final int TYPE_BAD_HTTP_RESPONSE_CODE = 10002;
    /**
     * 存储空间不足
     */
    public static final int TYPE_STORAGE_SPACE_IS_FULL = 10003;
    /**
     * 目标存储目录不存在
     */
    public static final int TYPE_SAVE_FILE_NOT_EXIST = 10004;
    /**
     * 网络被拒绝
     */
    public static final int TYPE_NETWORK_DENIED = 10005;
    /**
     * 连接超过最大的重定向次数
     */
    public static final int TYPE_URL_OVER_REDIRECT_COUNT = 10006;
    /**
     * 错误的文件命名
     */
    public static final int TYPE_DOWN_FILE_NAME_ERROR = 10007;
    /**
     * 未知错误
     */
    public static final int TYPE_URL_UNKNOW = 10100;

    /**
     * Defaults to TYPE_URL_UNKNOW, but both constructors overwrite it with the caller's code,
     * which is not checked against the constants.
     */
    public int erroeCode = TYPE_URL_UNKNOW;

    public FileDownloadFailStatus(int erroeCode) {
        this.erroeCode = erroeCode;
    }

    /**
     * Hands the cause to Exception so that its stack trace is chained to this one.
     */
    public FileDownloadFailStatus(int erroeCode, Throwable throwable) {
        super(throwable);
        this.erroeCode = erroeCode;
    }

}
