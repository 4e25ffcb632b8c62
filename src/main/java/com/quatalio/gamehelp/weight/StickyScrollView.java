package com.quatalio.gamehelp.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.quatalio.gamehelp.interf.StickyScrollCallBack;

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
		if (scrollCallBack != null) {
			scrollCallBack.onScrollChanged(-t);
		}
	}

	public void invalidScroll() {

	}
}
