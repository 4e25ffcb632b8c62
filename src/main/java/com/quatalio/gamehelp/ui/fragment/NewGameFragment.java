/*
 * Shows the new-game ranking fetched from the rank endpoint with type=1, pages it with pull-up and
 * opens a detail screen on tap. initView shows either a loading or an offline view. getData(1)
 * then loads page 1, replaces date and the adapter, and chooses the pull mode from the item count.
 * Each pull-up requests the page held in page and appends its items to date's list, advancing page
 * only on a full reply. The fragment also resolves the default search keyword, fetching it into
 * MyApplication when absent, and hands its game name to the callBack supplied by the parent.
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

public class NewGameFragment extends BaseFragment implements View.OnClickListener {

	private View view;
	private LinearLayout loading, load_failure;

	private PullToRefreshListView listView;
	private RankAppInfo date;
	private RankNewGameAdapter rankNewGameAdapter;

	/**
	 * Set by the hosting fragment through setCallBack; it must be in place before initView runs,
	 * or the keyword is not reported from there.
	 */
	private FragmentCallBack callBack;
	/**
	 * Next page number for pull-up; it starts at 2 because the first load requests page 1, and it
	 * grows by one for each full page appended.
	 */
	private int page = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_rank_newgame, container,
				false);
		initView(view);
		return view;
	}

	public void setCallBack(FragmentCallBack callBack) {
		this.callBack = callBack;
	}

	public void initView(View view) {
		view.findViewById(R.id.search_update_again).setOnClickListener(this);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.rank_newgame_list);
		setPullToRefreshLabel();
		loading = (LinearLayout) view.findViewById(R.id.loading);
		load_failure = (LinearLayout) view.findViewById(R.id.faile);
		// Without a connection no request is made and only the failure layout shows; its
		// search_update_again button leads to onClick.
		if (NetUtils.isConnected(getActivity())) {
			loading.setVisibility(View.VISIBLE);
			load_failure.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			getData(1);
		} else {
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
				// Position 1 maps to the head entry, and a position p of 2 or more maps to list
				// item p − 2, e.g. tapping position 5 opens date.getList().get(3). Every branch
				// reads date, which getData's onResponse fills.
				if (position == 1) {
					if (date.getHead() != null) {
						// Action type "1" treats the head target as an album and opens
						// AlbumDetailActivity; any other type treats the target as an app id for
						// GameDetailActivity. Both intents carry the value "2" under their source
						// key.
						if (date.getHead().getAction_type().equals("1")) {
							AlbumInfo info = new AlbumInfo();
							info.setId(date.getHead().getAction_target());
							MyLog.e("dddddddddddddd", date.getHead()
									.getAction_target() + "    " + position);
							Intent intent1 = new Intent(getActivity(),
									AlbumDetailActivity.class);
							bundle.putSerializable("albuminfo", info);
							intent1.putExtras(bundle);
							intent1.putExtra("sourcepage", "2");
							getActivity().startActivity(intent1);
						} else {
							AppDetailInfo info = new AppDetailInfo();
							info.setId(date.getHead().getAction_target());
							bundle.putSerializable("appinfo", info);
							intent.putExtras(bundle);
							intent.putExtra("source", "2");
							getActivity().startActivity(intent);
						}
					}
				} else {
					AppDetailInfo info = date.getList().get(position - 2);
					bundle.putSerializable("appinfo", info);
					intent.putExtras(bundle);
					intent.putExtra("source", "2");
					getActivity().startActivity(intent);
				}
			}
		});
		// OnRefreshListener2 keeps pull-down and pull-up apart; which of them can fire depends on
		// the mode that getData sets.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Reloads page 1, which replaces date and the adapter rather than appending to
				// them.
				getData(1);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String url = "http://api.gamecenter.example/rank?type=1&p="
						+ page;
				OkHttpClientManager.getAsyn(url,
						new OkHttpClientManager.ResultCallback<RankAppInfo>() {

							@Override
							public void onError(Request request, Exception e) {
								// On failure the list stays visible and page is unchanged, so the
								// next pull-up asks for the same page again.
								MyLog.e("NewGameFragmenterror", ""
										+ request.toString());
								loading.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
								load_failure.setVisibility(View.GONE);
								// onRefreshComplete returns the footer to its idle state so
								// another pull-up can start.
								listView.onRefreshComplete();
							}

							@Override
							public void onResponse(RankAppInfo refresh) {
								MyLog.e("NewGameFragment",
										"http://api.gamecenter.example/rank?type=3&p="
												+ page);
								loading.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
								load_failure.setVisibility(View.GONE);
								// More than 9 items, i.e. 10 or more, counts as a full page, and
								// page advances. A shorter reply still appends its items, but page
								// stays the same, the end loading drawable is cleared, the refresh
								// ends and pull-up is switched off, as this was the last page.
								if (refresh != null
										&& refresh.getList() != null
										&& refresh.getList().size() > 9) {
									MyLog.e("size",
											""
													+ refresh.getList().size());
									page++;
									date.getList().addAll(refresh.getList());
									rankNewGameAdapter
											.notifyDataSetChanged();
									listView.onRefreshComplete();
								} else {
									if (refresh != null
											&& refresh.getList() != null
											&& refresh.getList().size() > 0) {
										date.getList().addAll(
												refresh.getList());
										rankNewGameAdapter
												.notifyDataSetChanged();
									}
									MyLog.e("size", "" + refresh);
									listView.getLoadingLayoutProxy(false, true).setLoadingDrawable(null);
									listView.onRefreshComplete();
									listView.setMode(PullToRefreshBase.Mode.DISABLED);

								}
							}
						});
			}
		});
		// When MyApplication already holds a keyword, it is reported straight away; otherwise the
		// default is fetched, stored there for other screens, and then reported.
		if (MyApplication.getInstance().getKeyword() == null) {
			String url = "http://api.gamecenter.example/search/default";
			OkHttpClientManager.getAsyn(url,
					new OkHttpClientManager.ResultCallback<NameGame>() {

						@Override
						public void onError(Request request, Exception e) {
							MyLog.e("SearchKeyworderror",
									"" + request.toString());
						}

						@Override
						public void onResponse(NameGame nameGame) {
							if (nameGame != null) {
								MyApplication.getInstance().setKeyword(
										nameGame);
								// The name is passed on only when callBack is set and the stored
								// game name is non-null and non-empty.
								if (callBack != null
										&& MyApplication.getInstance()
												.getKeyword() != null
										&& MyApplication.getInstance()
												.getKeyword().getGame_name() != null
										&& MyApplication.getInstance()
												.getKeyword().getGame_name()
												.length() > 0) {
									MyLog.e("key",
											""
													+ MyApplication
															.getInstance()
															.getKeyword()
															.getGame_name());
									callBack.callbackFun(MyApplication
											.getInstance().getKeyword()
											.getGame_name());
								}
							}
						}
					});

		} else {
			if (callBack != null
					&& MyApplication.getInstance().getKeyword() != null
					&& MyApplication.getInstance().getKeyword().getGame_name() != null
					&& MyApplication.getInstance().getKeyword().getGame_name()
							.length() > 0) {
				callBack.callbackFun(MyApplication.getInstance().getKeyword()
						.getGame_name());
			}
		}
	}

	/**
	 * The start layout (pull-down) and the end layout (pull-up) each get pull, refreshing and
	 * release labels from string resources; getData calls this again after every setMode.
	 */
	private void setPullToRefreshLabel() {
		ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
		startLabels.setPullLabel(getActivity().getResources().getString(
				R.string.pull_to_refresh));// 刚下拉时，显示的提示
		startLabels.setRefreshingLabel(getActivity().getResources().getString(
				R.string.refreshing));// 刷新时
		startLabels.setReleaseLabel(getActivity().getResources().getString(
				R.string.release_to_refresh));// 下来达到一定距离时，显示的提示

		ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
		endLabels.setPullLabel(getActivity().getResources().getString(
				R.string.push_to_load));// 刚上拉时，显示的提示
		endLabels.setRefreshingLabel(getActivity().getResources().getString(
				R.string.loading));// 刷新时
		endLabels.setReleaseLabel(getActivity().getResources().getString(
				R.string.release_to_load));// 上拉达到一定距离时，显示的提示
	}

	/**
	 * pageIndex only builds the URL; the reply always replaces date rather than appending to it,
	 * and every caller shown passes 1.
	 */
	public void getData(int pageIndex) {
		String url = "http://api.gamecenter.example/rank?type=1&p="
				+ pageIndex;
		OkHttpClientManager.getAsyn(url,
				new OkHttpClientManager.ResultCallback<RankAppInfo>() {

					@Override
					public void onError(Request request, Exception e) {
						// A failed first load hides the list and shows the failure layout with its
						// retry button.
						MyLog.e("NewGameFragmenterror", "" + request.toString());
						loading.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
						load_failure.setVisibility(View.VISIBLE);
					}

					@Override
					public void onResponse(RankAppInfo response) {
						if (response != null && response.getList() != null && response.getHead() != null)
						MyLog.e("NewGameFragment", response.getList().size()
								+ "    " + response.getHead().getRes_url()
								+ "  " + response.getHead().getAction_target()
								+ "  " + response.getHead().getAction_type());
						// The reply becomes the shared data set that item clicks and pull-up
						// appends use.
						date = response;
						// Five or more items enable pull-up and fewer disable paging, e.g. 7 items
						// give PULL_FROM_END and 3 give DISABLED; the first two branches act the
						// same.
						if (date != null && date.getList() != null
								&& date.getList().size() > 9) {
							MyLog.e("size", "" + date.getList().size());
							listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
							setPullToRefreshLabel();
						} else if (response != null && response.getList() != null
								&& response.getList().size() > 4) {
							listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
							setPullToRefreshLabel();
						} else {
							listView.setMode(PullToRefreshBase.Mode.DISABLED);
							setPullToRefreshLabel();
						}

						loading.setVisibility(View.GONE);
						load_failure.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						rankNewGameAdapter = new RankNewGameAdapter(
								getActivity(), date);
						listView.setAdapter(rankNewGameAdapter);
						// The new adapter is registered for download status events; onDestroy
						// unregisters whichever adapter is current at that time.
						FileDownloader
								.registerDownloadStatusListener(rankNewGameAdapter);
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
		// Retry after a failed or offline start: reloads page 1 and resolves the keyword again, as
		// initView does.
		case R.id.search_update_again:
			getData(1);
			if (MyApplication.getInstance().getKeyword() == null) {
				String url = "http://api.gamecenter.example/search/default";
				OkHttpClientManager.getAsyn(url,
						new OkHttpClientManager.ResultCallback<NameGame>() {

							@Override
							public void onError(Request request, Exception e) {
								MyLog.e("SearchKeyworderror",
										"" + request.toString());
							}

							@Override
							public void onResponse(NameGame nameGame) {
								if (nameGame != null) {
									MyApplication.getInstance().setKeyword(
											nameGame);
									MyLog.e("key",
											MyApplication.getInstance()
													.getKeyword().getGame_name());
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
		// Redraws the existing rows on return without making a new request.
		if (rankNewGameAdapter != null) {
			rankNewGameAdapter.notifyDataSetChanged();
		}
		// The page name matches onPageEnd in onPause so Umeng can pair the two calls.
		MobclickAgent.onPageStart("新游戏");
		super.onResume();
	}

	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("新游戏");
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		try{
			// rankNewGameAdapter is null when no load has succeeded; any exception from
			// unregistering is ignored, so super.onDestroy still runs.
			FileDownloader.unregisterDownloadStatusListener(rankNewGameAdapter);
		} catch (Exception ex) {
			
		}
		super.onDestroy();
	}
}
