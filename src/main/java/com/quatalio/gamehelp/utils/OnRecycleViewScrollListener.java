/*
 * Scroll listener that calls onLoadMore when a downward scroll leaves the last adapter item
 * visible in a LinearLayoutManager.
 */
package com.quatalio.gamehelp.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView 滑到最后一项时加载更多
 */
public abstract class OnRecycleViewScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Only downward scrolls with a LinearLayoutManager, or a subclass such as
        // GridLayoutManager, are checked; other layout managers never trigger loading.
        if (dy > 0 && layoutManager instanceof LinearLayoutManager) {
            int itemCount = layoutManager.getItemCount();
            int lastPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            // 有数据且已滑到最后一项
            if (itemCount > 0 && lastPosition == itemCount - 1) {
                onLoadMore();
            }
        }
    }

    public abstract void onLoadMore();
}
