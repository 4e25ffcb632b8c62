/*
 * Shows a back button and the version name read from the package manager.
 */
package com.quatalio.gamehelp.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;

/**
 * About page: the app's name and its version.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
    }

    private void initView() {
        findViewById(R.id.about_back).setOnClickListener(this);
        TextView version = (TextView) findViewById(R.id.about_version);
        try {
            // Looks up this app's own package with no flags. If the lookup fails, the version view
            // keeps whatever text the layout gives it and only the stack trace is printed.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText("版本号：" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The back view is the only view registered with this listener, so only its id is matched.
        switch (v.getId()) {
            case R.id.about_back:
                back();
                break;
        }
    }

    @Override
    protected String getMobclickAgentDesc() {
        return "关于";
    }
}
