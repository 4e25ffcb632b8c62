/*
 * A ListView that reports, on every scroll event, the top offset of its first row to a registered
 * callback, clamped so the value never drops below a fixed floor. The floor is the negated
 * HomeFragment.STICKY_HEIGHT1 plus the sticky bar height, which lets a header track the list and
 * then stop. getFirstViewScrollTop gives the same offset, unclamped and negated.
 */
package com.quatalio.gamehelp.weight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.interf.StickyScrollCallBack;
import com.quatalio.gamehelp.ui.fragment.HomeFragment;

@SuppressLint({"NewApi", "HandlerLeak"})
public class HomeStickyListView extends ListView {
	// Resolved once at construction and used only to compute the clamp floor.
	int stickyBarHeight = (int) getResources().getDimension(R.dimen.y150);

	private StickyScrollCallBack scrollCallBack;

	public HomeStickyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		// The listener field's initializer runs right after super(), before this body, so it is
		// non-null here.
		setOnScrollListener(mOnScrollListener);
	}

	private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {
			if (scrollCallBack != null) {
				if (firstVisibleItem == 0) {
					View firstView = getChildAt(0);
					if (firstView != null) {
						int firstTop = firstView.getTop();
						// With an illustrative STICKY_HEIGHT1 of 300 and a bar height of 150, the
						// floor is -150. A top of -200 is reported as -150.
						if (firstTop < -HomeFragment.STICKY_HEIGHT1 + stickyBarHeight) {
							firstTop = -HomeFragment.STICKY_HEIGHT1 + stickyBarHeight;
						}
						scrollCallBack.onScrollChanged(firstTop);
					}
				} else {
					// Once row 0 is off screen, its top can't be read, so the floor is sent
					// directly.
					scrollCallBack.onScrollChanged(-HomeFragment.STICKY_HEIGHT1 + stickyBarHeight);
				}
			}
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {

		}
	};

	public HomeStickyListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HomeStickyListView(Context context) {
		this(context, null);
	}

	public void setScrollCallBack(StickyScrollCallBack scrollCallBack) {
		this.scrollCallBack = scrollCallBack;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	public void invalidScroll() {

	}

	/**
	 * 得到ListView的第一个位置的Y值
	 * 
	 * @return 如果可以返回，否则返回Integer.MAX_VALUE
	 */
	public int getFirstViewScrollTop() {
		// Integer.MAX_VALUE is returned when row 0 is not visible or has no child view.
		int top = Integer.MAX_VALUE;
		if (getFirstVisiblePosition() == 0) {
			View view = getChildAt(0);
			if (view != null) {
				// Negated so that scrolling 40 pixels down, which gives a top of -40, returns 40.
				top = -view.getTop();
			}
		}
		return top;
	}
}
