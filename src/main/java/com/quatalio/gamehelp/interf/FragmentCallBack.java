/*
 * Two callbacks: one passes a game name, the other takes no arguments.
 */
package com.quatalio.gamehelp.interf;

/**
 * 子页面回调：设置搜索关键字、重新加载轮播图
 */
public interface FragmentCallBack {
    void callbackFun(String gameName);

    void callbackFun2();
}
