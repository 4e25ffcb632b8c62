/*
 * While the pager shows page 0, passes the scroll position to a StickyScrollCallBack as a header
 * translation, so the detail page's header moves with this scroll view.
 */
package com.quatalio.gamehelp.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.quatalio.gamehelp.interf.StickyScrollCallBack;
import com.quatalio.gamehelp.ui.GameDetailActivity;

/**
 * 滚动时把位置回调给吸顶栏的 ScrollView
 */
public class StickyScrollView extends ScrollView {

	private StickyScrollCallBack scrollCallBack;

	public StickyScrollView(Context context) {
		super(context);
	}

	public StickyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollCallBack(StickyScrollCallBack scrollCallBack) {
		this.scrollCallBack = scrollCallBack;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// 只在"详情"页(第0页)可见时移动头部，最多移到吸顶栏
		if (scrollCallBack != null && scrollCallBack.getCurrentViewpagerItem() == 0) {
			// Negated so that scrolling down moves the header up, and capped at -STICKY_HEIGHT1;
			// for example, a 500-px scroll with a 200-px height gives -200.
			int translateY = -t;
			if (translateY < -GameDetailActivity.STICKY_HEIGHT1) {
				translateY = -GameDetailActivity.STICKY_HEIGHT1;
			}
			scrollCallBack.onScrollChanged(translateY);
		}
	}

	public void invalidScroll() {

	}
}
