/*
 * Shows the gift-management screen as two swipeable tabs: gifts that can still be claimed and
 * gifts the user already holds. On creation it inflates the layout, fills a pager adapter with the
 * two fragments, and hands the pager to the tab strip, which draws the headers. The back button is
 * the only click it handles.
 */
package com.quatalio.gamehelp.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.SortViewPagerAdapter;
import com.quatalio.gamehelp.ui.fragment.CanGetGiftFragment;
import com.quatalio.gamehelp.ui.fragment.MyGiftFragment;
import com.quatalio.gamehelp.weight.PagerSlidingTabStrip;

/**
 * 礼包管理:可领取礼包和我的礼包两个tab。
 */
public class MyGiftActivity extends BaseActivity implements View.OnClickListener {

    protected static final String TAG = "MyGiftActivity";
    private ViewPager viewpager;
    private PagerSlidingTabStrip tabLayout;
    /**
     * Tab titles, passed to the adapter; their order must match the order in which the fragments
     * are added below.
     */
    private String[] titles = {"可领取礼包", "我的礼包"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mygift);
        initView();
    }

    private void initView() {
        findViewById(R.id.my_gift_back).setOnClickListener(this);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // Adapter positions follow the addFragment calls: position 0 is CanGetGiftFragment under
        // titles[0], and position 1 is MyGiftFragment under titles[1].
        SortViewPagerAdapter adapter = new SortViewPagerAdapter(getSupportFragmentManager(), titles);
        adapter.addFragment(new CanGetGiftFragment());
        adapter.addFragment(new MyGiftFragment());
        viewpager.setAdapter(adapter);
        // Must run after setAdapter, since the strip builds its tabs from the pager's adapter.
        tabLayout.setViewPager(viewpager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_gift_back:
                back();
                break;
            default:
                break;
        }
    }

    @Override
    protected String getMobclickAgentDesc() {
        return "礼包管理";
    }
}
