// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), which no registry serves; written from its callers.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

/** One loading row: shows the pull, release or refreshing label. */
class LoadingLayout extends TextView implements ILoadingLayout {
    static final int PULL = 0;
    static final int RELEASE = 1;
    static final int REFRESHING = 2;

    private CharSequence pullLabel;
    private CharSequence refreshingLabel;
    private CharSequence releaseLabel;
    private int state = PULL;

    /**
     * Unlike the library's LoadingLayout, an abstract FrameLayout with its own image and text
     * views, this row is a plain TextView, so the loading drawable sits beside the label.
     */
    LoadingLayout(Context context, CharSequence pull, CharSequence refreshing, CharSequence release) {
        super(context);
        pullLabel = pull;
        refreshingLabel = refreshing;
        releaseLabel = release;
        setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setState(PULL);
    }

    void setState(int state) {
        this.state = state;
        setText(state == REFRESHING ? refreshingLabel : state == RELEASE ? releaseLabel : pullLabel);
    }

    int getState() {
        return state;
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    @Override
    public void setPullLabel(CharSequence label) {
        pullLabel = label;
        setState(state);
    }

    @Override
    public void setRefreshingLabel(CharSequence label) {
        refreshingLabel = label;
        setState(state);
    }

    @Override
    public void setReleaseLabel(CharSequence label) {
        releaseLabel = label;
        setState(state);
    }
}
