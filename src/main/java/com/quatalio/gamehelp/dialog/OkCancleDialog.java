/*
 * Reuses UpdateDialog.Builder, swapping in a different layout before create() and presetting a
 * message that a later setMessage call replaces.
 */
package com.quatalio.gamehelp.dialog;

import android.content.Context;

import com.quatalio.gamehelp.R;

/**
 * 确认对话框:与版本更新提示框相同的消息和两个按钮，没有标题，默认询问是否取消下载
 */
public class OkCancleDialog {

    public static class Builder extends UpdateDialog.Builder {

        public Builder(Context context) {
            super(context);
            layoutId = R.layout.dialog_ok_cancle;
            setMessage("确定要取消下载吗？");
        }
    }
}
