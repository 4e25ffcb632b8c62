/*
 * Lays out every adapter item side by side at the list's full height and shifts them left by a
 * scroll offset. A drag changes the offset directly, and a fling hands it to a Scroller; both then
 * only request a layout. onLayout reads the Scroller, clamps the offset to [0, mMaxX], places the
 * children and keeps reposting requestLayout until the fling ends. A data change or a new adapter
 * sets mDataChanged, so the next layout rebuilds every child. A tap hit-tests the children and
 * reports the one under the finger as an item click.
 */
package com.quatalio.gamehelp.weight;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * 横向列表(游戏详情截图)，可左右滑动，点击某一项回调OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private int mOffsetX = 0;//已滑动的距离
	/**
	 * Largest allowed offset: the total width of the children minus the view's width, or 0 when
	 * the items fit. It is computed in onLayout and bounds both clamping and flings.
	 */
	private int mMaxX = 0;
	/**
	 * Set by the observer and by setAdapter; onLayout then drops every child so they are created
	 * again from the adapter.
	 */
	private boolean mDataChanged = false;
	private Scroller mScroller;
	private GestureDetector mGesture;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	public HorizontalListView(Context context) {
		this(context, null);
	}

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// A new adapter starts at the left edge, with any running fling stopped.
		mOffsetX = 0;
		mScroller.forceFinished(true);
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mDataChanged) {
			removeAllViewsInLayout();
			mDataChanged = false;
		}
		if (mAdapter == null) {
			return;
		}
		if (mScroller.computeScrollOffset()) {
			mOffsetX = mScroller.getCurrX();
		}
		// Starts at the current child count, so only items without a view get one. After
		// mDataChanged has cleared the children this creates all of them; otherwise existing
		// children are kept as they are.
		for (int i = getChildCount(); i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, params, true);
		}
		int height = bottom - top;
		int total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getLayoutParams().width;
			// A fixed width in the layout params is used exactly; otherwise the child picks its
			// own width. Height is always the list's height. For example, three 200-px children in
			// a 480-px list give a total of 600 and mMaxX of 120.
			child.measure(width >= 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			total += child.getMeasuredWidth();
		}
		mMaxX = Math.max(0, total - (right - left));
		// Drags can push the offset past either end, so clamping here and stopping the scroller
		// keeps the items from sliding off.
		if (mOffsetX > mMaxX || mOffsetX < 0) {
			mOffsetX = Math.max(0, Math.min(mOffsetX, mMaxX));
			mScroller.forceFinished(true);
		}
		int x = -mOffsetX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), height);
			x += child.getMeasuredWidth();
		}
		// 惯性滑动未结束时继续刷新位置
		if (!mScroller.isFinished()) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return direction < 0 ? mOffsetX > 0 : mOffsetX < mMaxX;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown is what lets the detector go on to report the scroll,
			// fling and tap of the same gesture.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// 横向滑动时不让外层ScrollView/ViewPager拦截
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			mOffsetX += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mScroller.fling(mOffsetX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Rect rect = new Rect();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getHitRect(rect);
				if (rect.contains((int) e.getX(), (int) e.getY())) {
					performItemClick(child, i, mAdapter.getItemId(i));
					break;
				}
			}
			return true;
		}
	};
}
