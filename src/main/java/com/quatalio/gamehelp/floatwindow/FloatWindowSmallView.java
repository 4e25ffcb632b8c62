/*
 * Inflates the small floating window layout into itself. A click hands control to MyWindowManager,
 * which swaps the small window for the big one.
 */
package com.quatalio.gamehelp.floatwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.quatalio.gamehelp.R;

/**
 * 小悬浮窗，点击后打开大悬浮窗
 */
public class FloatWindowSmallView extends LinearLayout {

    private Context context;

    public FloatWindowSmallView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.float_window_small, this);
        View view = findViewById(R.id.small_window_layout);
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The small window is removed first, so its static reference is cleared before the
                // big window is added.
                MyWindowManager.removeSmallWindow(FloatWindowSmallView.this.context);
                MyWindowManager.createBigWindow(FloatWindowSmallView.this.context);
            }
        });
    }

}
