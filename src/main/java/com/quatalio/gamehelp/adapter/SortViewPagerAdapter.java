/*
 * Pages fragments registered one by one through addFragment, with tab titles taken from the array
 * given at construction.
 */
package com.quatalio.gamehelp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签页 ViewPager 适配器
 */
public class SortViewPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private String[] titles;

    public SortViewPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null array gives empty titles. Otherwise the array needs at least as many entries as
        // added fragments, or the lookup throws.
        if (titles == null) {
            return "";
        }
        return titles[position];
    }
}
