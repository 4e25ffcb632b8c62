/*
 * A single callback that receives a ViewPager scroll state integer.
 */
package com.quatalio.gamehelp.interf;

/**
 * ViewPager 滑动状态回调
 */
public interface ViewPagerStateListener {
    void onPageScrollStateChanged(int state);
}
