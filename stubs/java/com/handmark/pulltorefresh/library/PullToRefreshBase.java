// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), which no registry serves; written from its callers.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical frame around the refreshable view. A drag of more than 48dp that starts and ends
 * while the view can scroll no further that way is a pull: down at the top reports
 * onPullDownToRefresh, up at the end reports onPullUpToRefresh, each only when the Mode allows it.
 * The refreshing state lasts until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Only three modes here; the library's Mode also has BOTH and MANUAL_REFRESH_ONLY, so in this
     * stub one view cannot pull both ways.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END;

        boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START;
        }

        boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    T mRefreshableView;
    LoadingLayout mHeaderLayout;
    LoadingLayout mFooterLayout;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener2;
    private boolean mRefreshing;
    private float mDownY;
    private final float mPullDistance;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // This is a fixed 48dp threshold; the library instead compares the pull, halved by its
        // friction, with the height of the loading row.
        mPullDistance = 48 * context.getResources().getDisplayMetrics().density;
        mHeaderLayout = new LoadingLayout(context, "下拉刷新", "正在刷新…", "松开刷新");
        mFooterLayout = new LoadingLayout(context, "上拉加载更多", "正在加载…", "松开加载");
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        updateLoadingLayouts();
    }

    /** Builds the wrapped view; the subclass also places the loading rows. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True while the wrapped view can scroll no further up. */
    protected abstract boolean isReadyForPullStart();

    /** True while the wrapped view can scroll no further down. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
        updateLoadingLayouts();
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        updateLoadingLayouts();
    }

    /** The loading rows of the start and/or the end, changed together. */
    public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setLoadingDrawable(Drawable drawable) {
                if (includeStart) mHeaderLayout.setLoadingDrawable(drawable);
                if (includeEnd) mFooterLayout.setLoadingDrawable(drawable);
            }

            @Override
            public void setPullLabel(CharSequence label) {
                if (includeStart) mHeaderLayout.setPullLabel(label);
                if (includeEnd) mFooterLayout.setPullLabel(label);
            }

            @Override
            public void setRefreshingLabel(CharSequence label) {
                if (includeStart) mHeaderLayout.setRefreshingLabel(label);
                if (includeEnd) mFooterLayout.setRefreshingLabel(label);
            }

            @Override
            public void setReleaseLabel(CharSequence label) {
                if (includeStart) mHeaderLayout.setReleaseLabel(label);
                if (includeEnd) mFooterLayout.setReleaseLabel(label);
            }
        };
    }

    /**
     * The library takes pulls through onInterceptTouchEvent and onTouchEvent and scrolls the
     * header in with the finger; here every event still reaches the children, and the rows only
     * change their label and visibility.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mRefreshing && mMode != Mode.DISABLED) {
            float dy = ev.getY() - mDownY;
            boolean start = mMode.showHeaderLoadingLayout() && dy > 0 && isReadyForPullStart();
            boolean end = mMode.showFooterLoadingLayout() && dy < 0 && isReadyForPullEnd();
            boolean far = Math.abs(dy) > mPullDistance;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (start) {
                        mHeaderLayout.setVisibility(View.VISIBLE);
                        mHeaderLayout.setState(far ? LoadingLayout.RELEASE : LoadingLayout.PULL);
                    } else if (end) {
                        mFooterLayout.setState(far ? LoadingLayout.RELEASE : LoadingLayout.PULL);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (far && (start || end)) {
                        mRefreshing = true;
                        LoadingLayout layout = start ? mHeaderLayout : mFooterLayout;
                        layout.setVisibility(View.VISIBLE);
                        layout.setState(LoadingLayout.REFRESHING);
                        if (mOnRefreshListener2 != null) {
                            if (start) {
                                mOnRefreshListener2.onPullDownToRefresh(this);
                            } else {
                                mOnRefreshListener2.onPullUpToRefresh(this);
                            }
                        }
                    } else {
                        updateLoadingLayouts();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    updateLoadingLayouts();
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Idle look: the header hidden, the footer row showing its pull label when pull-up is on. */
    void updateLoadingLayouts() {
        mHeaderLayout.setState(LoadingLayout.PULL);
        mHeaderLayout.setVisibility(View.GONE);
        mFooterLayout.setState(LoadingLayout.PULL);
        mFooterLayout.setVisibility(mMode.showFooterLoadingLayout() ? View.VISIBLE : View.GONE);
    }
}
