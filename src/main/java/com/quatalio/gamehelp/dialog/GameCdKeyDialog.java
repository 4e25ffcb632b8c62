/*
 * Builds an untitled dialog from a fixed layout. The Builder collects the texts and two
 * DialogInterface listeners, and create() inflates the layout, fills in the texts and wires each
 * button to its listener, passing this dialog and the matching button constant. The Builder keeps
 * no reference to the dialogs it makes, so each create() call yields a fresh dialog from the
 * values set so far.
 */
package com.quatalio.gamehelp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quatalio.gamehelp.R;

/**
 * 礼包激活码弹框:标题、激活码(可选中)和"确认并复制"/"取消"两个按钮。
 */
public class GameCdKeyDialog extends Dialog {

    public GameCdKeyDialog(Context context) {
        super(context);
    }

    /**
     * Each setter returns the builder itself so calls can be chained. A value that is never set
     * stays null, and the matching TextView then shows empty text.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public GameCdKeyDialog create() {
            final GameCdKeyDialog dialog = new GameCdKeyDialog(context);
            // The title feature has to be switched off before setContentView is called further
            // down; the layout supplies its own title view instead.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The view is inflated with a null parent because setContentView below attaches it to
            // the dialog window.
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_game_cdkey, null);
            ((TextView) layout.findViewById(R.id.cdkey_title)).setText(title);
            ((TextView) layout.findViewById(R.id.cdkey_message)).setText(message);
            TextView positive = (TextView) layout.findViewById(R.id.cdkey_positive);
            positive.setText(positiveButtonText);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing listener makes the button do nothing. A click never dismisses the
                    // dialog by itself, so the listener has to call dismiss on the dialog it
                    // receives.
                    if (positiveButtonClickListener != null) {
                        positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
            TextView negative = (TextView) layout.findViewById(R.id.cdkey_negative);
            negative.setText(negativeButtonText);
            negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rule as the positive button: with no listener set, the click is ignored
                    // and the dialog stays open.
                    if (negativeButtonClickListener != null) {
                        negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
