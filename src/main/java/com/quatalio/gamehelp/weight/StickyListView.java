/*
 * While the host pager shows page 1, reports how far the first row has scrolled up to a
 * StickyScrollCallBack that moves the shared header. The distance is capped at
 * GameDetailActivity.STICKY_HEIGHT1. getFirstViewScrollTop gives the same distance as a positive
 * value.
 */
package com.quatalio.gamehelp.weight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quatalio.gamehelp.interf.StickyScrollCallBack;
import com.quatalio.gamehelp.ui.GameDetailActivity;

/**
 * 游戏详情"福利"页的列表，滚动时通知头部吸顶
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class StickyListView extends ListView {

	private StickyScrollCallBack scrollCallBack;

	public StickyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		// The list registers its own scroll listener, and it is the only source of header updates.
		setOnScrollListener(mOnScrollListener);
	}

	private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {
			// 只在"福利"页(第1页)可见时移动头部
			if (scrollCallBack != null && scrollCallBack.getCurrentViewpagerItem() == 1) {
				// Once the first row is off screen the header is pinned at -STICKY_HEIGHT1. While
				// row 0 is shown, its top is passed on, clamped to that value; for example, with a
				// height of 200 a top of -350 is sent as -200.
				if (firstVisibleItem == 0) {
					View firstView = getChildAt(0);
					if (firstView != null) {
						int firstTop = firstView.getTop();
						if (firstTop < -GameDetailActivity.STICKY_HEIGHT1) {
							firstTop = -GameDetailActivity.STICKY_HEIGHT1;
						}
						scrollCallBack.onScrollChanged(firstTop);
					}
				} else {
					scrollCallBack.onScrollChanged(-GameDetailActivity.STICKY_HEIGHT1);
				}
			}
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {

		}
	};

	public StickyListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StickyListView(Context context) {
		this(context, null);
	}

	public void setScrollCallBack(StickyScrollCallBack scrollCallBack) {
		this.scrollCallBack = scrollCallBack;
	}

	/**
	 * 得到ListView的第一个位置的Y值
	 * 
	 * @return 如果可以返回，否则返回Integer.MAX_VALUE
	 */
	public int getFirstViewScrollTop() {
		int top = Integer.MAX_VALUE;
		if (getFirstVisiblePosition() == 0) {
			View view = getChildAt(0);
			if (view != null) {
				top = -view.getTop();
			}
		}
		return top;
	}
}
