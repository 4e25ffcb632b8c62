/*
 * Builds a dialog with the UpdateDialog style from a layout that holds a message and two buttons.
 * The Builder stores the message, the button texts and their DialogInterface listeners. create()
 * inflates layoutId, copies the texts in and forwards each button click to its listener together
 * with the dialog and its button constant. Builder subclasses change layoutId to reuse the same
 * wiring with another layout.
 */
package com.quatalio.gamehelp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quatalio.gamehelp.R;

/**
 * 版本更新提示框
 */
public class UpdateDialog extends Dialog {

    public UpdateDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each setter returns the builder for chaining. Because create() is defined here, a subclass
     * builder built through these chained calls still produces an UpdateDialog.
     */
    public static class Builder {
        private Context context;
        // 确认对话框(OkCancleDialog)换成没有标题的布局，控件相同
        protected int layoutId = R.layout.dialog_update;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * 按钮的监听收到的是这个对话框，由监听自己关闭对话框
         */
        public UpdateDialog create() {
            final UpdateDialog dialog = new UpdateDialog(context, R.style.UpdateDialog);
            // Any layout swapped in through layoutId must contain update_message, update_positive
            // and update_negative; otherwise a lookup below returns null and the setText call on
            // it throws.
            View layout = LayoutInflater.from(context).inflate(layoutId, null);
            ((TextView) layout.findViewById(R.id.update_message)).setText(message);
            Button positive = (Button) layout.findViewById(R.id.update_positive);
            positive.setText(positiveButtonText);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called directly, so setPositiveButton and setNegativeButton
                    // must both be called before the dialog is shown. The listener is also
                    // responsible for closing the dialog.
                    positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            Button negative = (Button) layout.findViewById(R.id.update_negative);
            negative.setText(negativeButtonText);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
