/*
 * Lists the downloads held in the local database as in progress, with each row driven by download
 * status events. The view is only inflated in onCreateView, and the list is built in onResume, so
 * it is read again every time the page is shown. Each rebuild swaps in a new adapter as the
 * download listener, and onDestroy removes the last one.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brarano.FileDownloader;
import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.DownManagerAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.utils.MyLog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DownManagerFragment extends BaseFragment {
	private ListView data_list;
	/**
	 * Replaced on every onResume by the result of queryDowningDate.
	 */
	public List<AppDetailInfo> datas;
	private DownManagerAdapter downManagerAdapter;
	/**
	 * Kept from onCreateView so onResume can rebuild the list; stays null until the view exists.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_down_manager, container, false);
		return view;
	}

	public void initView(View view) {
		data_list = (ListView) view.findViewById(R.id.data_list);
		datas = new ArrayList<AppDetailInfo>();
		// The result of this query replaces the empty list created just above.
		datas = DBOperate.getInstance().queryDowningDate();
		for (int i = 0; i < datas.size(); i++) {
			MyLog.e("name:", "" + datas.get(i).getGame_name());
		}
		// 每次onResume都新建适配器，先注销上一个的监听
		FileDownloader.unregisterDownloadStatusListener(downManagerAdapter);
		downManagerAdapter = new DownManagerAdapter(getActivity(), datas);
		data_list.setAdapter(downManagerAdapter);
		FileDownloader.registerDownloadStatusListener(downManagerAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes only the adapter created by the latest initView.
		FileDownloader.unregisterDownloadStatusListener(downManagerAdapter);
	}

	@Override
	public void onResume() {
		MobclickAgent.onPageStart("下载管理");
		// reload the download list each time the page is shown
		if (view != null) {
			initView(view);
		}
		super.onResume();

	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("下载管理");
		super.onPause();
	}
}
