/*
 * A static screen: the layout holds all the content, and only the back view gets a click listener.
 */
package com.quatalio.gamehelp.ui;

import android.os.Bundle;
import android.view.View;

import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;

/**
 * 标签说明：解释游戏详情页上各标签的含义
 */
public class DivisionActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "DivisionActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_division);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back view is the only one registered, so any other id falls to default and does
        // nothing.
        switch (v.getId()) {
            case R.id.back:
                back();
                break;
            default:
                break;
        }
    }

    @Override
    protected String getMobclickAgentDesc() {
        return "标签说明";
    }
}
