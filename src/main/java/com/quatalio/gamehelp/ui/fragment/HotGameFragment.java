/*
 * Shows a pull-to-refresh ranking list of hot games, fetched page by page over HTTP, and opens
 * album or game detail screens when a row is tapped. initView chooses between a loading panel and
 * a failure panel, and getData(1) builds a new adapter from the first page. Pull-up then appends
 * later pages into the same RankAppInfo held in date until a page comes back with fewer than ten
 * items. Any tap on the retry button reloads page one and passes a search keyword to the host
 * through callBack, which must be set with setCallBack first.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brarano.FileDownloader;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.RankNewGameAdapter;
import com.quatalio.gamehelp.bean.AlbumInfo;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.bean.RankAppInfo;
import com.quatalio.gamehelp.interf.FragmentCallBack;
import com.quatalio.gamehelp.ui.AlbumDetailActivity;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

public class HotGameFragment extends BaseFragment implements View.OnClickListener {

	private PullToRefreshListView listView;
	/**
	 * Latest first-page response; the adapter is built on it, pull-up pages are appended to its
	 * list, and row clicks read from it.
	 */
	private RankAppInfo date;
	private RankNewGameAdapter rankNewGameAdapter;
	private FragmentCallBack callBack;
	/**
	 * Next page for pull-up to request; it starts at 2 because getData(1) has already loaded page
	 * one, and it only advances after a full page.
	 */
	private int page = 2;
	private View view;
	private LinearLayout loading;
	private LinearLayout load_failure;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is not attached to container here, since the fragment system adds the returned
		// view itself.
		view = inflater.inflate(R.layout.fragment_rank_hotgame, container,false);
		initView(view);
		return view;
	}

	public void setCallBack(FragmentCallBack callBack) {
		this.callBack = callBack;
	}

	public void initView(View view) {
		loading = (LinearLayout) view.findViewById(R.id.loading);
		load_failure = (LinearLayout) view.findViewById(R.id.faile);
		// The retry button in the failure panel is handled by onClick below.
		view.findViewById(R.id.search_update_again).setOnClickListener(this);
		listView = (PullToRefreshListView) view.findViewById(R.id.rank_hotgame_list);
		setPullToRefreshLabel();
		// Without a connection no request is made and only the failure panel shows, so the list
		// stays hidden until a retry succeeds.
		if(NetUtils.isConnected(getActivity())){
		loading.setVisibility(View.VISIBLE);
		load_failure.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		getData(1);
		}else{
		loading.setVisibility(View.GONE);
		load_failure.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				Intent intent = new Intent(getActivity(),
						GameDetailActivity.class);
				// Row 1 is the banner built from the response head; rows from 2 up are games, so
				// the list index is position minus two.
				if (position == 1) {
					if (date.getHead() == null) {
						// A reply without a head leaves the banner row with nothing to open.
					} else if (date.getHead().getAction_type().equals("1")) {
						// Action type "1" points at an album, so its target id goes into an
						// AlbumInfo for the album screen, with source page "2".
						AlbumInfo info = new AlbumInfo();
						info.setId(date.getHead().getAction_target());
						MyLog.e("dddddddddddddd", date.getHead()
								.getAction_target()
								+ "   " + position);
						Intent intent1 = new Intent(getActivity(),
								AlbumDetailActivity.class);
						bundle.putSerializable("albuminfo", info);
						intent1.putExtras(bundle);
						intent1.putExtra("sourcepage", "2");
						getActivity().startActivity(intent1);
					} else {
						// Any other action type treats the target as a game id and opens the game
						// detail screen.
						AppDetailInfo img_info = new AppDetailInfo();
						img_info.setId(date.getHead().getAction_target());
						bundle.putSerializable("appinfo", img_info);
						intent.putExtras(bundle);
						intent.putExtra("source", "2");
						getActivity().startActivity(intent);
					}
				} else {
					// Example: a tap on position 4 opens date.getList().get(2), the third game in
					// the list.
					AppDetailInfo info = date.getList().get(position - 2);
					bundle.putSerializable("appinfo", info);
					intent.putExtras(bundle);
					intent.putExtra("source", "2");
					getActivity().startActivity(intent);
				}
			}
		});
		// Both pull directions are wired, but getData leaves the list in PULL_FROM_END or
		// DISABLED, so pull-up is the one used in practice.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getData(1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 上拉加载更多
				OkHttpClientManager
						.getAsyn("http://api.appstore.example/rank?type=2&p="
								+ page,
								new OkHttpClientManager.ResultCallback<RankAppInfo>() {

									// On a failed page the list stays as it was and page is
									// unchanged, so the next pull-up asks for the same page again.
									@Override
									public void onError(Request request,
											Exception e) {
										MyLog.e("HotGameFragmenterror",
												request.toString() + "");
										loading.setVisibility(View.GONE);
										listView.setVisibility(View.VISIBLE);
										load_failure.setVisibility(View.GONE);
										listView.onRefreshComplete();
									}

									@Override
									public void onResponse(
											RankAppInfo refresh) {
										MyLog.e(
												"NewGameFragment",
												"http://api.appstore.example/rank?type=3&p="
														+ page);
										loading.setVisibility(View.GONE);
										listView.setVisibility(View.VISIBLE);
										load_failure.setVisibility(View.GONE);
										// Ten or more items count as a full page, so more may
										// follow: page advances and the rows are appended.
										if (refresh != null
												&& refresh.getList() != null&&refresh.getList().size()>9) {
											page++;
											date.getList().addAll(
													refresh.getList());
											rankNewGameAdapter
													.notifyDataSetChanged();
											listView.onRefreshComplete();
										} else {
											// A short page of 1–9 items is still appended but does
											// not advance page. In both the short and the empty
											// case the footer's loading drawable is cleared, the
											// refresh ends and pull-up is switched off, as this was
											// the last page.
											if (refresh != null&&refresh.getList() != null&&refresh.getList().size()>0) {
												date.getList().addAll(
														refresh.getList());
												rankNewGameAdapter
														.notifyDataSetChanged();
											}
											MyLog.e("size",refresh+"");
											listView.getLoadingLayoutProxy(false,true).setLoadingDrawable(null);
											listView.onRefreshComplete();
											listView.setMode(PullToRefreshBase.Mode.DISABLED);
										}
									}
								});
			}

		});
	}

	/**
	 * Sets the texts for the top and bottom loading indicators; getData calls it again after each
	 * mode change.
	 */
	private void setPullToRefreshLabel(){
		ILoadingLayout header = listView.getLoadingLayoutProxy(true,false);
		header.setPullLabel(getActivity().getResources().getString(R.string.pull_to_refresh));
		header.setRefreshingLabel(getActivity().getResources().getString(R.string.refreshing));
		header.setReleaseLabel(getActivity().getResources().getString(R.string.release_to_refresh));

		ILoadingLayout footer = listView.getLoadingLayoutProxy(false,true);
		footer.setPullLabel(getActivity().getResources().getString(R.string.push_to_load));
		footer.setRefreshingLabel(getActivity().getResources().getString(R.string.loading));
		footer.setReleaseLabel(getActivity().getResources().getString(R.string.release_to_load));
	}

	/**
	 * Loads page i and resets the list with it; both the first load and the retry button pass 1.
	 */
	public void getData(int i) {
		OkHttpClientManager
				.getAsyn("http://api.appstore.example/rank?type=2&p=" + i,
						new OkHttpClientManager.ResultCallback<RankAppInfo>() {

							@Override
							public void onError(Request request, Exception e) {
								MyLog.e("HotGameFragmenterror",
										request.toString() + "");
								loading.setVisibility(View.GONE);
								listView.setVisibility(View.GONE);
								load_failure.setVisibility(View.VISIBLE);
							}

							@Override
							public void onResponse(RankAppInfo response) {
								MyLog.e("HotGameFragment", response + "");
								// The reply replaces date outright, so rows added by earlier
								// pull-ups are dropped.
								date = response;
								// Pull-up is allowed once more than four games arrive. For
								// example, 7 games give PULL_FROM_END, while 3 games, an empty
								// list or a null reply give DISABLED.
								if(date != null && date.getList() != null && date.getList().size() > 9){
									MyLog.e("size", date.getList().size()+"");
									listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									setPullToRefreshLabel();
								}else if(response!=null&&response.getList()!=null&&response.getList().size() > 4){
									listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									setPullToRefreshLabel();
								}else{
									listView.setMode(PullToRefreshBase.Mode.DISABLED);
									setPullToRefreshLabel();
								}
								loading.setVisibility(View.GONE);
								load_failure.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
								// A new adapter is built on every first-page reply, so the list is
								// redrawn from the new data.
								rankNewGameAdapter = new RankNewGameAdapter(getActivity(), date);
								listView.setAdapter(rankNewGameAdapter);
								// The adapter is registered for download status events, which lets
								// its rows follow downloads.
								FileDownloader.registerDownloadStatusListener(rankNewGameAdapter);
							}
					});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_update_again:
			getData(1);
			// A default search keyword is fetched once and cached in MyApplication; after that the
			// cached one is handed to the host directly.
			if (MyApplication.getInstance().getKeyword() == null) {
				OkHttpClientManager
						.getAsyn("http://api.appstore.example/search/default",
								new OkHttpClientManager.ResultCallback<NameGame>() {

									@Override
									public void onError(Request request,
											Exception e) {
										MyLog.e("SearchKeyworderror",
												request.toString() + "");
									}

									@Override
									public void onResponse(NameGame nameGame) {
										if (nameGame != null) {
											MyApplication.getInstance()
													.setKeyword(nameGame);
											MyLog.e("key", MyApplication
													.getInstance().getKeyword()
													.getGame_name());
											callBack.callbackFun(MyApplication
													.getInstance().getKeyword()
													.getGame_name());
										}
									}
								});
			} else {
				callBack.callbackFun(MyApplication.getInstance().getKeyword()
						.getGame_name());
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onResume() {
		// When the fragment comes back into view, its rows are redrawn so they show what changed
		// while it was hidden.
		if(rankNewGameAdapter!=null){
			rankNewGameAdapter.notifyDataSetChanged();
		}
			// Starts page tracking for the hot list, which is closed by onPageEnd in onPause.
			MobclickAgent.onPageStart("热门榜");
		super.onResume();
	}
	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("热门榜");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Any exception from unregistering, for example when no adapter was ever built, is caught,
		// so super.onDestroy still runs.
		try{
			FileDownloader.unregisterDownloadStatusListener(rankNewGameAdapter);
		}catch(Exception e){}
		super.onDestroy();
	}
}
