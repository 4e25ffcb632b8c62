/*
 * Builds the "my" menu tab: six entries each open their own activity through one shared click
 * handler, and an update badge can be switched on. The badge state lives in isupdate, so
 * showUpdate works whether it is called before or after the view exists. Analytics page tracking
 * starts in onResume and ends in onPause.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.ui.AboutActivity;
import com.quatalio.gamehelp.ui.AppMangerActivity;
import com.quatalio.gamehelp.ui.FeedbackActivity;
import com.quatalio.gamehelp.ui.MyGameActivity;
import com.quatalio.gamehelp.ui.MyGiftActivity;
import com.quatalio.gamehelp.ui.SettingActivity;
import com.umeng.analytics.MobclickAgent;

public class MyFragment extends BaseFragment implements View.OnClickListener{

    private View view;
    private LinearLayout my_update_tx;
    private TextView my_gm_img ;
    /**
     * Remembers a pending update badge; initView reads it so a call to showUpdate made before the
     * view existed still takes effect.
     */
    private boolean isupdate = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my, container,false);
        initView(view);
        return view;
    }

    public void initView(View view){
        //我的游戏
        view.findViewById(R.id.my_game).setOnClickListener(this);
        //app管理
        view.findViewById(R.id.my_manage).setOnClickListener(this);
        //设置
        view.findViewById(R.id.my_set).setOnClickListener(this);
        //意见反馈
        view.findViewById(R.id.my_suggest).setOnClickListener(this);
        //关于
        view.findViewById(R.id.my_about).setOnClickListener(this);
        //礼包管理
        view.findViewById(R.id.my_gift).setOnClickListener(this);
        my_update_tx = (LinearLayout) view.findViewById(R.id.my_update_tx);
        // Applies the remembered badge state each time the view is built.
        if(isupdate){
            my_update_tx.setVisibility(View.VISIBLE);
        }else{
            my_update_tx.setVisibility(View.GONE);
        }
        my_gm_img = (TextView) view.findViewById(R.id.my_gm_img);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Each menu id maps to one activity; any other id is ignored.
        switch (v.getId()) {
            case R.id.my_game:
                Intent intent_mygm = new Intent(getActivity(),MyGameActivity.class);
                startActivity(intent_mygm);
                break;
            case R.id.my_gift:
                Intent intent_my_gift = new Intent(getActivity(),MyGiftActivity.class);
                startActivity(intent_my_gift);
                break;
            case R.id.my_manage:
                Intent intent_my_manage = new Intent(getActivity(),AppMangerActivity.class);
                startActivity(intent_my_manage);
                break;
            case R.id.my_set:
                Intent intent_my_set = new Intent(getActivity(),SettingActivity.class);
                startActivity(intent_my_set);
                break;
            case R.id.my_suggest:
                Intent intent_my_suggest = new Intent(getActivity(),FeedbackActivity.class);
                startActivity(intent_my_suggest);
                break;
            case R.id.my_about:
                Intent intent_my_about = new Intent(getActivity(),AboutActivity.class);
                startActivity(intent_my_about);
                break;
            default:
                break;
        }
    }
    /**
     * Sets the flag first, then shows the badge at once if the view has been built, otherwise
     * initView shows it later.
     */
    public void showUpdate(){
        isupdate = true;
        if(my_update_tx!=null){
            my_update_tx.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onResume() {
        // Page tracking for the "my" list; onPause ends it.
        MobclickAgent.onPageStart("我的列表");
        super.onResume();
    }
    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("我的列表");
        super.onPause();
    }
}
