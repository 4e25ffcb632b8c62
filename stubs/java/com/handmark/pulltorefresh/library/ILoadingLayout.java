// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), which no registry serves; written from its callers.
package com.handmark.pulltorefresh.library;

import android.graphics.drawable.Drawable;

/** The texts and icon of a pull-to-refresh loading row. */
public interface ILoadingLayout {

    void setLoadingDrawable(Drawable drawable);

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
