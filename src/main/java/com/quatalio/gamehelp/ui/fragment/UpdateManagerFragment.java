/*
 * Shows a single list whose rows come from an UpdateManagerAdapter bound in initView, and reports
 * the page's visibility to analytics on resume and pause.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.UpdateManagerAdapter;
import com.umeng.analytics.MobclickAgent;

public class UpdateManagerFragment extends BaseFragment{
    private View view;
    private ListView data_list;
    private UpdateManagerAdapter updateManagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_update_manager, container, false);
        initView(view);
        return view;
    }
    public void initView(View view){
        data_list = (ListView)view.findViewById(R.id.data_list);
        // Only the application-wide context is passed in, so the adapter supplies its own rows
        // rather than receiving them from this fragment.
        updateManagerAdapter = new UpdateManagerAdapter(MyApplication.applicationContext);
        data_list.setAdapter(updateManagerAdapter);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onResume() {
        // Page start and end are reported under the same name in onResume and onPause so analytics
        // can pair them.
        MobclickAgent.onPageStart("可升级");
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("可升级");
        super.onPause();
    }

}
