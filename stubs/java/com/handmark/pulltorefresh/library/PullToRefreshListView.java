// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh.library), which no registry serves; written from its callers.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView with a loading frame as header view 0 (so adapter row i is at position i + 1, as in
 * the library) and a loading frame as the last footer. Neither frame is clickable as an item.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new ListView(context, attrs);
        lv.setId(android.R.id.list);
        FrameLayout headerFrame = new FrameLayout(context);
        headerFrame.addView(mHeaderLayout, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lv.addHeaderView(headerFrame, null, false);
        FrameLayout footerFrame = new FrameLayout(context);
        footerFrame.addView(mFooterLayout, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lv.addFooterView(footerFrame, null, false);
        return lv;
    }

    @Override
    protected boolean isReadyForPullStart() {
        return !mRefreshableView.canScrollList(-1);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return !mRefreshableView.canScrollList(1);
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }
}
