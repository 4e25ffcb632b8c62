/*
 * Shows a settings screen with four on/off switches. Each switch is an ImageView whose background
 * image reflects a boolean saved through SPUtils. initView reads every key with a default of true,
 * so keys never saved show as on, and paints the images. onClick flips the tapped key, saves it
 * and repaints. The SET_STORAGE switch also enables or disables the push agent, both when the
 * screen opens and on each toggle.
 */
package com.quatalio.gamehelp.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.SPUtils;
import com.umeng.message.PushAgent;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    protected static final String TAG = "SettingActivity";

    private ImageView suggest_back;
    private ImageView wifi;
    private ImageView storage;
    private ImageView auto;
    private ImageView delect;
    private ImageView set_shotcut;


    /**
     * Push service handle set in initView; it must exist before the SET_STORAGE branches call
     * enable or disable.
     */
    private PushAgent mPushAgent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
    }

    private void initView() {
        // Fetched first so the SET_STORAGE check below can apply the saved state to push delivery.
        mPushAgent = PushAgent.getInstance(this);
        // The back view is only registered for clicks and is not kept in a field.
        findViewById(R.id.suggest_back).setOnClickListener(this);
        wifi = (ImageView) findViewById(R.id.set_WIFI);
        wifi.setOnClickListener(this);
        storage = (ImageView) findViewById(R.id.set_storage);
        storage.setOnClickListener(this);
        auto = (ImageView) findViewById(R.id.set_auto);
        auto.setOnClickListener(this);
        delect = (ImageView) findViewById(R.id.set_delected);
        delect.setOnClickListener(this);


        // Each lookup passes true as the default, so on a fresh install all four switches start
        // open. The cast assumes the value stored under the key is a Boolean.
        if ((Boolean) SPUtils.get(SettingActivity.this, SPUtils.DataKey.SET_WIFI, true)) {
            wifi.setBackgroundResource(R.mipmap.set_open);
        } else {
            wifi.setBackgroundResource(R.mipmap.set_close);
        }
        if ((Boolean) SPUtils.get(SettingActivity.this, SPUtils.DataKey.SET_STORAGE, true)) {
            storage.setBackgroundResource(R.mipmap.set_open);
            // Re-applying the saved choice every time the screen opens keeps the push agent in
            // line with what the switch shows.
            mPushAgent.enable();
        } else {
            storage.setBackgroundResource(R.mipmap.set_close);
            mPushAgent.disable();
        }
        if ((Boolean) SPUtils.get(SettingActivity.this, SPUtils.DataKey.SET_AUTO, true)) {
            auto.setBackgroundResource(R.mipmap.set_open);
        } else {
            auto.setBackgroundResource(R.mipmap.set_close);
        }
        if ((Boolean) SPUtils.get(SettingActivity.this, SPUtils.DataKey.SET_DELECT, true)) {
            delect.setBackgroundResource(R.mipmap.set_open);
        } else {
            delect.setBackgroundResource(R.mipmap.set_close);
        }

    }

    @Override
    public void onClick(View v) {
        // One handler serves all five views, dispatched by view id.
        switch (v.getId()) {
            case R.id.suggest_back:
                back();
                break;
            case R.id.set_WIFI:
                // Each toggle reads the current value with the same true default, writes the
                // opposite and swaps the image. For example, with SET_WIFI never saved, the read
                // gives true, so the tap shows set_close and stores false.
                if ((Boolean) SPUtils.get(SettingActivity.this, SPUtils.DataKey.SET_WIFI, true)) {
                    wifi.setBackgroundResource(R.mipmap.set_close);
                    SPUtils.put(SettingActivity.this, SPUtils.DataKey.SET_WIFI, false);
                    MyLog.e("SET_WIFI", "set_close");
                } else {
                    wifi.setBackgroundResource(R.mipmap.set_open);
                    SPUtils.put(SettingActivity.this, SPUtils.DataKey.SET_WIFI, true);
                    MyLog.e("SET_WIFI", "set_open");
                }
                break;
            case R.id.set_storage:
                if ((Boolean) SPUtils.get(SettingActivity.this, SPUtils.DataKey.SET_STORAGE, true)) {
                    storage.setBackgroundResource(R.mipmap.set_close);
                    SPUtils.put(SettingActivity.this, SPUtils.DataKey.SET_STORAGE, false);
                    // Unlike the other switches, this one also acts at once: turning it off stops
                    // the push agent, and turning it on restarts it.
                    mPushAgent.disable();
                } else {
                    storage.setBackgroundResource(R.mipmap.set_open);
                    SPUtils.put(SettingActivity.this, SPUtils.DataKey.SET_STORAGE, true);
                    mPushAgent.enable();
                }
                break;
            case R.id.set_auto:
                if ((Boolean) SPUtils.get(SettingActivity.this, SPUtils.DataKey.SET_AUTO, true)) {
                    auto.setBackgroundResource(R.mipmap.set_close);
                    SPUtils.put(SettingActivity.this, SPUtils.DataKey.SET_AUTO, false);
                } else {
                    auto.setBackgroundResource(R.mipmap.set_open);
                    SPUtils.put(SettingActivity.this, SPUtils.DataKey.SET_AUTO, true);
                }
                break;
            case R.id.set_delected:
                if ((Boolean) SPUtils.get(SettingActivity.this, SPUtils.DataKey.SET_DELECT, true)) {
                    delect.setBackgroundResource(R.mipmap.set_close);
                    SPUtils.put(SettingActivity.this, SPUtils.DataKey.SET_DELECT, false);
                } else {
                    delect.setBackgroundResource(R.mipmap.set_open);
                    SPUtils.put(SettingActivity.this, SPUtils.DataKey.SET_DELECT, true);
                }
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

    /**
     * 友盟进入的界面
     */
    @Override
    protected String getMobclickAgentDesc() {
        return "设置";
    }
}
