/*
 * Builds one equal-width text tab per ViewPager page and keeps the tabs in step with the pager.
 * Tapping a tab sets the pager's item, page scrolls move an underline between tabs, and page
 * selection recolours the titles. setViewPager must come before notifyDataSetChanged, since both
 * that method and the tab styling read the pager. Scroll-state changes are passed on to an
 * optional ViewPagerStateListener.
 */
package com.quatalio.gamehelp.weight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalio.gamehelp.interf.ViewPagerStateListener;

/**
 * 与 ViewPager 联动的标签栏：标题取自 adapter.getPageTitle，点击标签切换页面，下方画指示条
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private LinearLayout tabsContainer;
	private ViewPager pager;
	private ViewPagerStateListener viewPagerStateListener;
	/**
	 * currentPosition is the page being scrolled from and currentPositionOffset is the fraction (0
	 * to 1) toward the next page, both as last reported by onPageScrolled. onDraw uses them to
	 * place the underline.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	private Paint indicatorPaint;
	private int indicatorHeight;
	private int selectedColor = Color.parseColor("#139cea");
	private int normalColor = Color.parseColor("#666666");

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Filling the viewport stretches the container to the strip's width, so weight-1 tabs
		// share it. setWillNotDraw(false) is needed for onDraw to run, because the indicator is
		// drawn by this view itself.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
		indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
				getResources().getDisplayMetrics());
		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setColor(selectedColor);
	}

	public void setViewPagerStateListener(ViewPagerStateListener viewPagerStateListener) {
		this.viewPagerStateListener = viewPagerStateListener;
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Adds a new listener on every call, then rebuilds the tabs from the pager's current
		// adapter.
		pager.addOnPageChangeListener(new PageListener());
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		// With no adapter the tabs are simply cleared.
		int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = pager.getAdapter().getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// A width of 0 with weight 1 gives each tab the same share of the container.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		}
		currentPosition = pager.getCurrentItem();
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// Colours tabs by the pager's current item rather than currentPosition, which during a
			// drag holds the page to the left of the scroll.
			tab.setTextColor(i == pager.getCurrentItem() ? selectedColor : normalColor);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tabsContainer.getChildCount() == 0) {
			return;
		}
		int height = getHeight();
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Moves the underline toward the next tab by the scroll fraction. For example, at offset
		// 0.25 between a tab at 0-100 and one at 100-200, the line spans 25-125. The last tab has
		// no next tab and keeps its own bounds.
		if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, indicatorPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			invalidate();
		}

		@Override
		public void onPageSelected(int position) {
			updateTabStyles();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (viewPagerStateListener != null) {
				viewPagerStateListener.onPageScrollStateChanged(state);
			}
		}
	}
}
