/*
 * Shows or hides the soft keyboard for a given EditText through InputMethodManager.
 */
package com.quatalio.gamehelp.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 打开或关闭软键盘
 */
public class KeyBoardUtils {

    private KeyBoardUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /** 打开软键盘 */
    public static void openKeybord(EditText mEditText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view must hold focus, otherwise showSoftInput does not open the keyboard for it.
        mEditText.requestFocus();
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** 关闭软键盘 */
    public static void closeKeybord(EditText mEditText, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding works on the view's window token, so the EditText must be attached to a window.
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }
}
