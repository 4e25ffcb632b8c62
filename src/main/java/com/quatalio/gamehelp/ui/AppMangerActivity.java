/*
 * Builds a three-page ViewPager with a tab strip. The fragments are added in the same order as
 * titles, so page i carries titles[i].
 */
package com.quatalio.gamehelp.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.SortViewPagerAdapter;
import com.quatalio.gamehelp.ui.fragment.ApkFileManagerFragment;
import com.quatalio.gamehelp.ui.fragment.DownManagerFragment;
import com.quatalio.gamehelp.ui.fragment.UpdateManagerFragment;
import com.quatalio.gamehelp.weight.PagerSlidingTabStrip;

/**
 * 应用管理:下载管理、可安装和可升级三个tab。
 */
public class AppMangerActivity extends BaseActivity implements View.OnClickListener {

    protected static final String TAG = "AppMangerActivity";
    private ViewPager viewpager;
    private PagerSlidingTabStrip tabLayout;
    private String[] titles = {"下载管理", "可安装", "可升级"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manger);
        initView();
    }

    private void initView() {
        findViewById(R.id.app_manger_back).setOnClickListener(this);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        SortViewPagerAdapter adapter = new SortViewPagerAdapter(getSupportFragmentManager(), titles);
        // Reordering these three calls changes which title each page gets.
        adapter.addFragment(new DownManagerFragment());
        adapter.addFragment(new ApkFileManagerFragment());
        adapter.addFragment(new UpdateManagerFragment());
        // A limit of 3 reaches every other page from any position, so all three fragments stay
        // created while switching tabs instead of being rebuilt.
        viewpager.setOffscreenPageLimit(3);
        viewpager.setAdapter(adapter);
        tabLayout.setViewPager(viewpager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_manger_back:
                back();
                break;
            default:
                break;
        }
    }

    @Override
    protected String getMobclickAgentDesc() {
        return "下载管理";
    }
}
