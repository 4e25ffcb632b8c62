/*
 * Shows a paged list of apps loaded from a remote endpoint in a RecyclerView and keeps it in step
 * with download status. initView resets the state, then either starts getData or shows the failure
 * panel when offline. Each response either builds the adapter over floor_dates or appends to it.
 * Scrolling to the end asks for the next page only after the last request has finished. The retry
 * link reloads the list and hands a search keyword to the host through FragmentCallBack, so
 * setCallBack must be called before any click.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarano.FileDownloader;
import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.CrackReAdapter;
import com.quatalio.gamehelp.bean.FloorInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.interf.FragmentCallBack;
import com.quatalio.gamehelp.utils.JsonUtil;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.OnRecycleViewScrollListener;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CrackFragment extends BaseFragment implements View.OnClickListener {
	private RecyclerView recomment_list;
	/**
	 * Backing list handed to the adapter on the first successful page; later pages go through the
	 * adapter's appendToList.
	 */
	private List<FloorInfo> floor_dates;
	private CrackReAdapter crackAdapter;
	/**
	 * Number of the next page to request; it advances only when a response brings at least one
	 * item.
	 */
	private int page = 1;
	private FragmentCallBack callBack;
	/**
	 * Starts false and becomes true when a request ends in either callback, so onLoadMore fires
	 * getData at most once per finished request.
	 */
	private boolean isCallback;
	private LinearLayout loading, load_failure;
	private TextView search_update_again;

	public void setCallBack(FragmentCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root layout parameters are not applied
		// against the container.
		View view = inflater.inflate(R.layout.fragment_crack, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		floor_dates = new ArrayList<FloorInfo>();
		// a recreated view starts a new list: drop the old adapter and its listener, load from page 1
		FileDownloader.unregisterDownloadStatusListener(crackAdapter);
		crackAdapter = null;
		page = 1;
		recomment_list = (RecyclerView) view.findViewById(R.id.recomment_list);
		recomment_list.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		recomment_list.setLayoutManager(layoutManager);

		loading = (LinearLayout) view.findViewById(R.id.loading);
		load_failure = (LinearLayout) view.findViewById(R.id.faile);
		search_update_again = (TextView) view.findViewById(R.id.search_update_again);
		search_update_again.setOnClickListener(this);
		if (NetUtils.isConnected(getActivity())) {
			getData();
		} else {
			loading.setVisibility(View.GONE);
			load_failure.setVisibility(View.VISIBLE);
		}
		recomment_list.addOnScrollListener(new OnRecycleViewScrollListener() {
			@Override
			public void onLoadMore() {
				// Shows the footer row and scrolls onto it even when no new request is sent.
				crackAdapter.setHasFooter(true);
				recomment_list.scrollToPosition(crackAdapter.getItemCount() - 1);
				// only request the next page once the previous request has finished
				if (isCallback) {
					getData();
					isCallback = false;
				}
			}

		});
	}

	public void getData() {

		OkHttpClientManager.ResultCallback<String> callback = new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				// Cleared here as well as on success, so a failed page can be asked for again by
				// scrolling.
				isCallback = true;
				loading.setVisibility(View.GONE);
				// Once rows are shown, a failure keeps them and only hides the panel; the full
				// failure panel appears only when nothing has been loaded yet.
				if (floor_dates != null && floor_dates.size() > 0) {
					load_failure.setVisibility(View.INVISIBLE);
				} else {
					load_failure.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onResponse(String str) {
				MyLog.e("carckstr", "" + str);
				isCallback = true;
				loading.setVisibility(View.GONE);
				load_failure.setVisibility(View.GONE);
				if (str != null) {
					List<FloorInfo> apps = JsonUtil.getCrackApps(str);
					MyLog.e("apps", "" + apps);
					if (apps != null && apps.size() > 0) {
						// Example: page 1 returns ten items, so page becomes 2 and the next
						// request asks for p=2; an empty reply leaves page unchanged.
						page++;
						// A null adapter means this is the first page since initView, so the
						// adapter is created over floor_dates and registered for download status
						// here.
						if (crackAdapter == null) {
							floor_dates.addAll(apps);
							crackAdapter = new CrackReAdapter(getActivity(), floor_dates);
							recomment_list.setAdapter(crackAdapter);
							crackAdapter.setHasMoreData(true);
							FileDownloader.registerDownloadStatusListener(crackAdapter);
						} else {
							crackAdapter.appendToList(apps);
							crackAdapter.setHasMoreDataAndFooter(true, true);
							crackAdapter.notifyDataSetChanged();
						}

					} else {
						// An empty page after earlier pages means the end of the list: the footer
						// stays but with no more data; with no rows at all it is shown as a
						// failure.
						if (floor_dates != null && floor_dates.size() > 0) {
							if (crackAdapter != null) {
								crackAdapter.setHasMoreDataAndFooter(false, true);
							}
						} else {
							load_failure.setVisibility(View.VISIBLE);
						}
					}
				} else {
					load_failure.setVisibility(View.VISIBLE);
				}
			}
		};
		OkHttpClientManager.getAsyn("http://api.apphost.example/recommend/crack?p=" + page, callback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_update_again:
			// Cancels calls tagged with this class name before the list is fetched again.
			OkHttpClientManager.cancel(getClass().getName());
			getData();
			callBack.callbackFun2();
			// Uses the cached keyword when one exists; otherwise fetches the default one, caches
			// it and passes its game name to the host only if the reply is not null.
			if (MyApplication.getInstance().getKeyword() == null) {
				OkHttpClientManager.getAsyn("http://api.apphost.example/search/default",
						new OkHttpClientManager.ResultCallback<NameGame>() {
					@Override
					public void onError(Request request, Exception e) {
						MyLog.e("SearchKeyworderror", "" + request.toString());
					}

					@Override
					public void onResponse(NameGame nameGame) {
						if (nameGame != null) {
							MyApplication.getInstance().setKeyword(nameGame);
							MyLog.e("key", MyApplication.getInstance().getKeyword().getGame_name());
							callBack.callbackFun(MyApplication.getInstance().getKeyword().getGame_name());
						}
					}
				});
			} else {
				callBack.callbackFun(MyApplication.getInstance().getKeyword().getGame_name());
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Redraws the current rows, for use when state held outside the list, such as download
	 * progress, changes.
	 */
	public void updateAdapter() {
		if (crackAdapter != null) {
			crackAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		// The page start here and the page end in onPause must stay paired under the same page
		// name.
		MobclickAgent.onPageStart("破解");
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("破解");
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		try {
			// Any exception from unregistering is ignored so super.onDestroy still runs.
			FileDownloader.unregisterDownloadStatusListener(crackAdapter);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
