/*
 * Reads an AlbumInfo and an optional source page from the Intent, then pages through the album's
 * games. getData requests page number page and appends each non-empty result to dates. It builds
 * the list adapter on the first success and afterwards only hands the grown list to it. Subclasses
 * override createAdapter, updateAdapter and headerRows to show a different list. The adapter is
 * registered with FileDownloader when it is created and unregistered in onDestroy. Tapping a game
 * opens GameDetailActivity with that game and the source.
 */
package com.quatalio.gamehelp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarano.FileDownloader;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.AlbumDetailAdapter;
import com.quatalio.gamehelp.bean.AlbumDetailInfo;
import com.quatalio.gamehelp.bean.AlbumInfo;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.StringUtils;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * 带图专辑详情：专辑图片、名称和游戏列表，上拉加载下一页（无图专辑详情只换掉列表的适配器）
 */
public class AlbumDetailActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "AlbumDetailActivity";
    private RelativeLayout back;
    private TextView album_title;
    private PullToRefreshListView game_list;
    private LinearLayout loading;
    private LinearLayout load_failure;
    private AlbumDetailAdapter albumDetailAdapter;
    private BaseAdapter gameListAdapter;
    /**
     * All games loaded so far, in page order; the adapter is given this same list.
     */
    private List<AppDetailInfo> dates = new ArrayList<AppDetailInfo>();
    private AlbumInfo albumInfo;
    private String source;
    /**
     * The next page to request. It starts at 1 and advances only after a page brings at least one
     * game.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);
        initView();
    }

    private void initView() {
        back = (RelativeLayout) findViewById(R.id.back);
        back.setOnClickListener(this);
        album_title = (TextView) findViewById(R.id.album_title);
        loading = (LinearLayout) findViewById(R.id.loading);
        load_failure = (LinearLayout) findViewById(R.id.faile);
        findViewById(R.id.search_update_again).setOnClickListener(this);
        // The Intent must carry albuminfo, because its name and id are read here and in every
        // request.
        albumInfo = (AlbumInfo) getIntent().getSerializableExtra("albuminfo");
        source = getIntent().getStringExtra("sourcepage");
        if (source == null) {
            source = "1";
        }
        if (!StringUtils.isEmpty(albumInfo.getName())) {
            album_title.setText(albumInfo.getName());
        }
        game_list = (PullToRefreshListView) findViewById(R.id.game_list);
        // Only pull-up from the end is enabled, so onPullDownToRefresh is left empty.
        game_list.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        game_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData();
            }
        });
        game_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 列表头部占第0项，带图时专辑图片占第1项
                if (position < headerRows()) {
                    return;
                }
                Intent intent = new Intent(AlbumDetailActivity.this, GameDetailActivity.class);
                // Rows before the games are skipped, so the game index is the position minus
                // headerRows(). With two header rows, position 2 opens dates.get(0).
                intent.putExtra("appinfo", dates.get(position - headerRows()));
                intent.putExtra("source", source);
                startActivity(intent);
            }
        });
        // The first page loads right away; later pages come from pulling up.
        getData();
    }

    public void getData() {
        // The query string is built by hand from the album id, the current page and this app's
        // version code, for example ?id=5&p=2&version_code=N.
        OkHttpClientManager.getAsyn(RequestUrl.URL_ALBUM_DETAIL + "?id=" + albumInfo.getId()
                        + "&p=" + page + "&version_code=" + AppUtils.getVersionCode(this),
                new OkHttpClientManager.ResultCallback<AlbumDetailInfo>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        game_list.onRefreshComplete();
                        loading.setVisibility(View.GONE);
                        // If games are already on screen, a failed later page leaves the list
                        // visible; only an empty list shows the failure view with its retry
                        // button.
                        if (dates.size() > 0) {
                            load_failure.setVisibility(View.GONE);
                        } else {
                            load_failure.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onResponse(AlbumDetailInfo response) {
                        game_list.onRefreshComplete();
                        loading.setVisibility(View.GONE);
                        load_failure.setVisibility(View.GONE);
                        // A null response only ends the refresh. The page does not advance and
                        // pull-up stays enabled, so the next pull asks for the same page again.
                        if (response != null) {
                            if (!StringUtils.isEmpty(response.getName())) {
                                // When the response has a name, it replaces the title passed in
                                // through the Intent.
                                album_title.setText(response.getName());
                            }
                            List<AppDetailInfo> mdates = response.getGame();
                            if (mdates != null && mdates.size() > 0) {
                                dates.addAll(mdates);
                                if (gameListAdapter == null) {
                                    gameListAdapter = createAdapter(response, dates);
                                    // The adapter must implement OnFileDownloadStatusListener,
                                    // because it is cast and registered here, once. onDestroy
                                    // unregisters the same object.
                                    FileDownloader.registerDownloadStatusListener((OnFileDownloadStatusListener) gameListAdapter);
                                    game_list.setAdapter(gameListAdapter);
                                } else {
                                    updateAdapter(dates);
                                }
                                // page grows only on a non-empty page. An empty or missing list
                                // leaves page unchanged and, through the check below, disables
                                // pull-up.
                                page++;
                            }
                            // 不足一页（10个）即没有更多
                            if (mdates == null || mdates.size() < 10) {
                                // Nothing in this class enables pull-up again, so no further pages
                                // are requested on this screen.
                                game_list.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                        }
                    }
                });
    }

    /**
     * 列表里游戏之前的行数：头部和专辑图片
     */
    protected int headerRows() {
        // Two rows come before the first game: the list header and the album picture row. The tap
        // handler subtracts this count.
        return 2;
    }

    protected BaseAdapter createAdapter(AlbumDetailInfo response, List<AppDetailInfo> dates) {
        // 专辑图片优先取详情接口的，其次取列表传入的
        String url = response.getRes_url();
        if (StringUtils.isEmpty(url)) {
            url = albumInfo.getRes_url();
        }
        // The adapter keeps the picture url and the shared dates list. updateAdapter relies on
        // albumDetailAdapter being set here.
        albumDetailAdapter = new AlbumDetailAdapter(this, dates, url);
        return albumDetailAdapter;
    }

    protected void updateAdapter(List<AppDetailInfo> dates) {
        albumDetailAdapter.setDate(dates);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                back();
                break;
            case R.id.search_update_again:
                // Retry replaces the failure view with the loading view and asks for the current
                // page again.
                load_failure.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                getData();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the visible rows from current data when the screen returns to the front.
        if (gameListAdapter != null) {
            gameListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // This is skipped when no page ever loaded, because no listener was registered in that
        // case.
        if (gameListAdapter != null) {
            FileDownloader.unregisterDownloadStatusListener((OnFileDownloadStatusListener) gameListAdapter);
        }
        super.onDestroy();
    }

    /**
     * 友盟进入的界面
     */
    @Override
    protected String getMobclickAgentDesc() {
        return "专题详情";
    }
}
