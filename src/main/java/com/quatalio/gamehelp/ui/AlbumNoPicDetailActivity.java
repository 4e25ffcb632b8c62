/*
 * Keeps the parent's loading, paging and download-listener handling, and swaps only the list: one
 * header row and a GameAdapter without the album picture.
 */
package com.quatalio.gamehelp.ui;

import android.widget.BaseAdapter;

import com.quatalio.gamehelp.adapter.GameAdapter;
import com.quatalio.gamehelp.bean.AlbumDetailInfo;
import com.quatalio.gamehelp.bean.AppDetailInfo;

import java.util.List;

/**
 * 无图专辑详情：专辑名称和游戏列表，上拉加载下一页
 */
public class AlbumNoPicDetailActivity extends AlbumDetailActivity {
    protected static final String TAG = "AlbumNoPicDetailActivity";
    private GameAdapter gameAdapter;

    /**
     * 列表头部占第0项
     */
    @Override
    protected int headerRows() {
        return 1;
    }

    @Override
    protected BaseAdapter createAdapter(AlbumDetailInfo response, List<AppDetailInfo> dates) {
        // GameAdapter must also implement OnFileDownloadStatusListener, since the parent casts
        // whatever this method returns and registers it.
        gameAdapter = new GameAdapter(this, dates);
        return gameAdapter;
    }

    @Override
    protected void updateAdapter(List<AppDetailInfo> dates) {
        gameAdapter.setdate(dates);
    }

    /**
     * 友盟进入的界面
     */
    @Override
    protected String getMobclickAgentDesc() {
        return "无图专题详情";
    }
}
