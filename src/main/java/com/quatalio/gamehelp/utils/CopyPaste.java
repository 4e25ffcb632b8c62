/*
 * Puts a string on the system clipboard as plain text, with no label.
 */
package com.quatalio.gamehelp.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 复制到剪贴板
 */
public class CopyPaste {

    private CopyPaste() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void copy(String content, Context context) {
        ClipboardManager cmb = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText(null, content));
    }
}
