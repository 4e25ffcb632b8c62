/*
 * Read-only pair of strings; the status is kept as text rather than as a boolean.
 */
package com.quatalio.gamehelp.bean;

/**
 * 意见反馈的返回结果
 */
public class ResponseFeedback {

    private String status;//"true"表示提交成功
    private String message;//提示信息

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

}
