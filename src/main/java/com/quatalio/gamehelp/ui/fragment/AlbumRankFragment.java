/*
 * Shows a paged list of games for one subject and opens a game's detail screen on tap, reading the
 * subject id, order and sourceRank from the fragment arguments. initView sets up a pull-to-refresh
 * list over a GameAdapter backed by the dates list, then fetches the first page if the device is
 * online. Pull-up and the retry view both call getData. Its callback appends the page to dates,
 * advances page and sets the list's pull mode from how many items came back. The adapter is
 * registered for download status in initView and unregistered in onDestroy.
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
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.GameAdapter;
import com.quatalio.gamehelp.bean.AlbumDetailInfo;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.ui.AlbumRankDetailActivity;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.StringUtils;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AlbumRankFragment extends BaseFragment implements View.OnClickListener {
	private View view;
	private GameAdapter albumDetailAdapter;
	/**
	 * The adapter is built over this list, and getData passes the same list back through setdate
	 * after each append; only the retry click clears it.
	 */
	private List<AppDetailInfo> dates = new ArrayList<AppDetailInfo>();
	private PullToRefreshListView game_list;
	/**
	 * One-based page number sent as the p parameter; a new fragment and the retry click both start
	 * from 1.
	 */
	private int page = 1;
	private LinearLayout loading;
	private LinearLayout load_failure;
	/**
	 * Stays true until a first page of 1 to 5 items has been handled; nothing in this class sets
	 * it back to true.
	 */
	private boolean flag = true;
	private int id;
	private String order;
	private String source;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_album_rank, container, false);
		initView(view);
		return view;
	}

	public void initView(View view) {
		// Setup runs only when the arguments carry a non-zero id; otherwise the list, adapter and
		// layouts stay unset. getArguments() must not be null here.
		if (getArguments().getInt("id", 0) != 0) {
			id = getArguments().getInt("id");
			order = getArguments().getString("order");
			source = getArguments().getString("sourceRank");
			MyLog.e("id:", id + "   order:" + order);

			view.findViewById(R.id.search_update_again)
					.setOnClickListener(this);
			game_list = (PullToRefreshListView) view
					.findViewById(R.id.game_list);
			setPullToRefreshLabel();
			albumDetailAdapter = new GameAdapter(getActivity(), dates);
			// Lets the adapter follow download progress; onDestroy removes it again.
			FileDownloader.registerDownloadStatusListener(albumDetailAdapter);
			game_list.setAdapter(albumDetailAdapter);
			loading = (LinearLayout) view.findViewById(R.id.loading);
			load_failure = (LinearLayout) view.findViewById(R.id.faile);
			// When offline, no request is made and the failure layout is shown, whose retry view
			// leads to onClick.
			if (NetUtils.isConnected(getActivity())) {
				getData();
			} else {
				loading.setVisibility(View.GONE);
				load_failure.setVisibility(View.VISIBLE);
			}

			game_list
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

						// Pull-down does nothing; getData only ever switches the mode to
						// PULL_FROM_END or DISABLED.
						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {

						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// Asks for the page number left in page, which the previous response
							// already advanced.
							getData();

						}
					});

			game_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Bundle bundle = new Bundle();// 创建Bundle对象
					Intent intent = new Intent(getActivity(),
							GameDetailActivity.class);
					if (dates != null && dates.size() > 0) {
						// Position is shifted by one, so position 1 maps to dates[0]; this relies
						// on the list reporting one row ahead of the data.
						AppDetailInfo info = dates.get(position - 1);
						// source must not be null; only "1", "2" and "3" are passed on, and any
						// other value starts the detail screen without a source extra.
						if (source.equals("1")) {
							intent.putExtra("source", "1");
						} else if (source.equals("2")) {
							intent.putExtra("source", "2");
						} else if (source.equals("3")) {
							intent.putExtra("source", "3");
						}
						bundle.putSerializable("appinfo", info);
						intent.putExtras(bundle);
					}
					// Started even when dates is empty, in which case the intent carries no
					// appinfo.
					getActivity().startActivity(intent);
				}

			});

		}
	}

	/**
	 * Sets the labels of the top loading layout (pull-down) and the bottom one (pull-up) from
	 * string resources; getData calls it again around each mode change.
	 */
	private void setPullToRefreshLabel() {
		ILoadingLayout startLabelsproxy = game_list.getLoadingLayoutProxy(
				true, false);
		startLabelsproxy.setPullLabel(getActivity().getResources().getString(
				R.string.pull_to_refresh));
		startLabelsproxy.setRefreshingLabel(getActivity().getResources()
				.getString(R.string.refreshing));
		startLabelsproxy.setReleaseLabel(getActivity().getResources()
				.getString(R.string.release_to_refresh));

		ILoadingLayout endLabelsproxy = game_list.getLoadingLayoutProxy(false,
				true);
		endLabelsproxy.setPullLabel(getActivity().getResources().getString(
				R.string.push_to_load));
		endLabelsproxy.setRefreshingLabel(getActivity().getResources()
				.getString(R.string.loading));
		endLabelsproxy.setReleaseLabel(getActivity().getResources().getString(
				R.string.release_to_load));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Requests page `page` for this id and order, and appends the result to dates. `page` advances
	 * after each page with items, except a first page of fewer than 6, which switches off pull-up.
	 */
	public void getData() {
		// The query carries the subject id, the order, the current page and the app's version
		// code.
		OkHttpClientManager
				.getAsyn(
						"http://api.gamehub.example/subject?id=" + id
								+ "&order=" + order + "&p=" + page
								+ "&version_code="
								+ AppUtils.getVersionCode(getActivity()),
						new OkHttpClientManager.ResultCallback<AlbumDetailInfo>() {
							@Override
							public void onError(Request request, Exception e) {
								// Makes the retry view clickable again after onClick disabled it.
								view.findViewById(R.id.search_update_again)
										.setClickable(true);
								game_list.onRefreshComplete();
								loading.setVisibility(View.GONE);
								// The failure layout is shown only while nothing is listed; if
								// earlier pages are on screen, it is hidden and they stay.
								if (dates != null && dates.size() > 0) {
									load_failure.setVisibility(View.INVISIBLE);
								} else {
									load_failure.setVisibility(View.VISIBLE);

								}

							}

							@Override
							public void onResponse(AlbumDetailInfo response) {
								view.findViewById(R.id.search_update_again)
										.setClickable(true);
								loading.setVisibility(View.GONE);
								load_failure.setVisibility(View.GONE);

								if (response != null) {

									// The name is pushed to the host, so this cast needs the
									// fragment to sit in AlbumRankDetailActivity.
									if (!StringUtils.isEmpty(response.getName())
											&& getActivity() != null) {
										((AlbumRankDetailActivity) getActivity())
												.setAlbumName(response
														.getName());
									}
									List<AppDetailInfo> mdates = response
											.getGame();
									MyLog.e("downloadInfoList.size()", ""
											+ (mdates != null ? mdates.size() : 0));
									// An empty page adds nothing, disables pulling and leaves page
									// unchanged.
									if (mdates != null && mdates.size() == 0) {
										setPullToRefreshLabel();
										game_list
												.setMode(PullToRefreshBase.Mode.DISABLED);
										MyLog.e("deng0", "" + mdates.size());

									} else if (mdates != null
											&& mdates.size() < 6) {
										// Example: page 1 returns 4 items, so the 4 are shown,
										// pulling is disabled, page stays 1 and flag becomes
										// false.
										if (flag && page == 1) {
											dates.addAll(mdates);
											albumDetailAdapter
													.setdate(dates);
											setPullToRefreshLabel();
											game_list
													.setMode(PullToRefreshBase.Mode.DISABLED);
											flag = false;
											MyLog.e("diyicixiao5", ""
													+ mdates.size());

										} else {
											// Example: page 3 returns 5 items, so they are
											// appended and page becomes 4, with the pull mode as
											// it was.
											dates.addAll(mdates);
											albumDetailAdapter
													.setdate(dates);
											setPullToRefreshLabel();
											// Clears the loading drawable of the end layout, moves
											// on a page and ends the refresh, so another pull asks
											// for the next page. Pull mode is left unchanged here.
											ILoadingLayout endLabelsproxy = game_list
													.getLoadingLayoutProxy(
															false, true);
											endLabelsproxy
													.setLoadingDrawable(null);
											page++;
											game_list.onRefreshComplete();
											MyLog.e("zuihouxiao5", ""
													+ mdates.size());

										}

									} else if (mdates != null
											&& mdates.size() < 10) {
										// Example: 7 items on page 2 are appended and page becomes
										// 3.
										dates.addAll(mdates);
										albumDetailAdapter.setdate(dates);
										setPullToRefreshLabel();
										ILoadingLayout endLabelsproxy = game_list
												.getLoadingLayoutProxy(false,
														true);
										endLabelsproxy.setLoadingDrawable(null);
										// As above: moves on a page and ends the refresh.
										page++;
										game_list.onRefreshComplete();
										MyLog.e("zuihouxiao9", ""
												+ mdates.size());

									} else if (mdates != null
											&& mdates.size() > 9) {
										// Example: 10 items on page 1 are appended, page becomes 2
										// and pull-up stays available for page 2.
										dates.addAll(mdates);
										albumDetailAdapter.setdate(dates);
										// A page of more than 9 items moves to the next page and
										// re-enables pull from the end.
										page++;
										game_list.onRefreshComplete();
										setPullToRefreshLabel();
										game_list
												.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
										setPullToRefreshLabel();
										MyLog.e("dayu9", "" + mdates.size());

									}

								} else {
									// A null response disables pulling without touching dates or
									// page.
									setPullToRefreshLabel();
									game_list.setMode(PullToRefreshBase.Mode.DISABLED);
									MyLog.e("null", " null");

								}

							}
						});

	}

	@Override
	public void onResume() {
		// Redraws the rows when the fragment returns, for example after download state changed
		// elsewhere.
		if (albumDetailAdapter != null) {
			albumDetailAdapter.notifyDataSetChanged();
		}
		super.onResume();
		// An order of "1" is tracked under one page name and any other non-empty order under the
		// other; onPause ends a page by the same test.
		if (null != order && order.length() > 0) {
			if (order.equals("1")) {
				MobclickAgent.onPageStart("排序专题_最新");
			} else {
				MobclickAgent.onPageStart("排序专题_最热");
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if ("1".equals(order)) {
			MobclickAgent.onPageEnd("排序专题_最新");
		} else {
			MobclickAgent.onPageEnd("排序专题_最热");
		}
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception while unregistering is ignored so that destruction carries on.
		try {
			FileDownloader
					.unregisterDownloadStatusListener(albumDetailAdapter);
		} catch (Exception e) {

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_update_again:
			// Retry starts again from page 1 with an empty list; the view stays unclickable until
			// onResponse or onError re-enables it.
			dates.clear();
			page = 1;
			view.findViewById(R.id.search_update_again).setClickable(false);
			getData();
			break;
		}
	}
}
