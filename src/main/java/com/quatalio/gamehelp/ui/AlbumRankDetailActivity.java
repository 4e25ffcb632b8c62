/*
 * Reads an AlbumInfo and an optional source page from the Intent, shows the album name and builds
 * a two-page ViewPager with tabs. Each page is an AlbumRankFragment that receives the album id,
 * one order value and the source as arguments, so both pages list the same album sorted
 * differently.
 */
package com.quatalio.gamehelp.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.SortViewPagerAdapter;
import com.quatalio.gamehelp.bean.AlbumInfo;
import com.quatalio.gamehelp.ui.fragment.AlbumRankFragment;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.weight.PagerSlidingTabStrip;

/**
 * 排序专辑详情：最新、最热两个tab，各一个 AlbumRankFragment
 */
public class AlbumRankDetailActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "AlbumRankDetailActivity";
    private RelativeLayout back;
    private TextView album_title;
    private ViewPager viewpager;
    private PagerSlidingTabStrip tabLayout;
    private String[] titles = {"最新", "最热"};
    /**
     * titles and orders are matched by index: page i shows titles[i] and is loaded with orders[i],
     * so both arrays must keep the same length and order.
     */
    private String[] orders = {"1", "2"};
    private AlbumInfo albumInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_rank_detail);
        initView();
    }

    private void initView() {
        back = (RelativeLayout) findViewById(R.id.back);
        back.setOnClickListener(this);
        album_title = (TextView) findViewById(R.id.album_title);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // albuminfo is required, because its name and id are read directly.
        albumInfo = (AlbumInfo) getIntent().getSerializableExtra("albuminfo");
        // 来源页面，未传时按首页计
        String source = getIntent().getStringExtra("sourcepage");
        if (source == null) {
            source = "1";
        }
        if (!StringUtils.isEmpty(albumInfo.getName())) {
            // setAlbumName is public, so code holding this activity can change the title after
            // creation as well.
            setAlbumName(albumInfo.getName());
        }
        SortViewPagerAdapter adapter = new SortViewPagerAdapter(getSupportFragmentManager(), titles);
        for (int i = 0; i < orders.length; i++) {
            AlbumRankFragment albumRankFragment = new AlbumRankFragment();
            Bundle bundle = new Bundle();
            // Both fragments get the same album id; only the order value differs between them.
            bundle.putInt("id", albumInfo.getId());
            bundle.putString("order", orders[i]);
            // The source is passed on under the key sourceRank, not under the Intent's key
            // sourcepage.
            bundle.putString("sourceRank", source);
            albumRankFragment.setArguments(bundle);
            adapter.addFragment(albumRankFragment);
        }
        // The adapter is set before the tab strip is bound, so the strip has pages to attach to.
        viewpager.setAdapter(adapter);
        tabLayout.setViewPager(viewpager);
    }

    public void setAlbumName(String name) {
        album_title.setText(name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                back();
                break;
        }
    }

    /**
     * 友盟进入的界面
     */
    @Override
    protected String getMobclickAgentDesc() {
        return "排序专题详情";
    }
}
