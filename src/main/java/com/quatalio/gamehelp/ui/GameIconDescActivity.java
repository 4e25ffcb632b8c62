/*
 * Shows a swipeable pager of images whose URLs arrive in the intent, opening at a given position.
 * onCreate reads the orientation flag and the start position before initView builds one ImageView
 * per URL. The views and the flag are then handed to the adapter, and a click on the whole-screen
 * view goes back.
 */
package com.quatalio.gamehelp.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.GameImageDescAdapter;

import java.util.ArrayList;
import java.util.List;

public class GameIconDescActivity extends BaseActivity implements View.OnClickListener {

    protected static final String TAG = "GameIconDescActivity";

    private ViewPager viewPager;
    private List<ImageView> imageViews;
    GameImageDescAdapter gameImageDescAdapter;
    private ArrayList<String> urls;
    private int current_position;

    /**
     * Orientation flag for the adapter; it stays "2" unless the intent carries a "horizontal"
     * extra.
     */
    private String horizontal = "2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("horizontal") != null) {
            horizontal = getIntent().getStringExtra("horizontal");
        }
        // -1 marks a missing "position" extra, and in that case the pager stays on its first page.
        current_position = getIntent().getIntExtra("position", -1);

        setContentView(R.layout.activity_gameicon_desc);
        initView();
    }

    private void initView() {
        findViewById(R.id.all).setOnClickListener(this);
        // Without a "urls" extra nothing is built and the pager gets no adapter.
        if (getIntent().getStringArrayListExtra("urls") != null) {
            urls = getIntent().getStringArrayListExtra("urls");
            imageViews = new ArrayList<ImageView>();
            for (int i = 0; i < urls.size(); i++) {
                // Each URL gets its own inflated layout, and its ImageView is taken from it; the
                // URL is stored as the tag of the inflated root view.
                View view = LayoutInflater.from(this).inflate(R.layout.imageview, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv);
                view.setTag(urls.get(i));
                imageViews.add(imageView);
            }

            viewPager = (ViewPager) findViewById(R.id.viewpager);
            gameImageDescAdapter = new GameImageDescAdapter(this, imageViews, horizontal);
            viewPager.setAdapter(gameImageDescAdapter);
            // Up to six pages on each side of the current one are kept alive, so nearby images are
            // not rebuilt while swiping.
            viewPager.setOffscreenPageLimit(6);
            if (current_position != -1) {
                viewPager.setCurrentItem(current_position);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all:
                back();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected String getMobclickAgentDesc() {
        return "游戏介绍图";
    }
}
