/*
 * Lists the gift records kept in the local database and removes stale ones on first load. initView
 * reads all records and deletes each one whose end time TimeUtil reports as "30天". It rereads the
 * list after every delete, binds the result to the ListView and then sets isPrepared. When the tab
 * becomes visible after the view exists, setUserVisibleHint uses that flag to bind a fresh query.
 * Page start and end events go to Umeng analytics under one page name.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.MyGiftAdapter;
import com.quatalio.gamehelp.bean.GiftInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.TimeUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MyGiftFragment extends BaseFragment implements View.OnClickListener{

    private View view;
    private boolean isPrepared;

    private ListView listView;
    public List<GiftInfo> datas;
    private MyGiftAdapter myGiftAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_mygift, container,false);
        initView(view);
        return view;
    }

    public void initView(View view){
        listView = (ListView)view.findViewById(R.id.mygift_list);
        datas = DBOperate.getInstance().queryGiftDate();
        if(datas != null && datas.size() > 0){
            for(int i = 0;i < datas.size();i ++){
                // A null endtime skips the check; a non-numeric one makes Long.parseLong throw
                // NumberFormatException.
                if(datas.get(i).getEndtime() != null&&TimeUtil.beyoundTime(Long.parseLong(datas.get(i).getEndtime())).equals("30天")){
                    DBOperate.getInstance().deleteGiftDataByTime(""+datas.get(i).getId());
                    // The reloaded list has moved the next record into slot i, so i is checked again.
                    datas = DBOperate.getInstance().queryGiftDate();
                    i--;
                }
                // The adapter is rebuilt on each pass, so the list from the last pass is the one
                // that stays bound; with a null or empty result no adapter is set at all.
                myGiftAdapter = new MyGiftAdapter(getActivity(), datas);
                listView.setAdapter(myGiftAdapter);
            }
        }
        // This is the only place isPrepared is set, and it comes after listView is assigned, so
        // setUserVisibleHint never reaches a null listView.
        isPrepared = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            if(!isPrepared){
                MyLog.e("可视但没加载", "填充各控件的数据");
            }else{
                MyLog.e("可视已加载", "填充各控件的数据");
                // The adapter is replaced on every showing, so an empty result clears the rows.
                if(DBOperate.getInstance().queryGiftDate() != null){
                    datas = DBOperate.getInstance().queryGiftDate();
                    myGiftAdapter = new MyGiftAdapter(getActivity(), datas);
                    listView.setAdapter(myGiftAdapter);
                }
            }
        }else{
            MyLog.e("不可视", "填充各控件的数据");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default:
            break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The same page name as onPageEnd in onPause lets the analytics library pair the two
        // calls.
        MobclickAgent.onPageStart("tab我的礼包");
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("tab我的礼包");
    }
}
