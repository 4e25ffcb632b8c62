/*
 * Base class for the app's screens. Each instance registers with ViewManager in onCreate and is
 * removed from it in onDestroy. Resume and pause report a page name to MobclickAgent, and each
 * subclass supplies that name through getMobclickAgentDesc.
 */
package com.quatalio.gamehelp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quatalio.gamehelp.utils.ViewManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 所有页面的基类：入栈/出栈 ViewManager，按页面名统计
 */
public abstract class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewManager.INSTANCE.push(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getMobclickAgentDesc());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPageEnd must get the same name that onPageStart got in onResume, so
        // getMobclickAgentDesc should return a fixed value for a screen.
        MobclickAgent.onPageEnd(getMobclickAgentDesc());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Counterpart of the push in onCreate, so ViewManager drops this screen once it is
        // destroyed.
        ViewManager.INSTANCE.popupNoFinish(this);
    }

    /** 关闭当前页面 */
    protected void back() {
        ViewManager.INSTANCE.popup(this);
    }

    /** 统计用的页面名称 */
    protected abstract String getMobclickAgentDesc();
}
