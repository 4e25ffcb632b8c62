/*
 * Reports a vertical translation and asks which ViewPager page is current.
 */
package com.quatalio.gamehelp.interf;

/**
 * 吸顶滚动回调
 */
public interface StickyScrollCallBack {
    void onScrollChanged(int translateY);

    int getCurrentViewpagerItem();
}
