/*
 * Shows the full details of one game, fetched by the id of the AppDetailInfo passed to the
 * constructor. A successful reply fills the text fields and the screenshot strip, and for a game
 * with a developer it also loads that developer's other games into a grid. The host must be
 * GameDetailActivity, because the code casts to it to report load success, load failure and the
 * loaded data. The scroll offset of the StickyScrollView is exposed and can be set, so the host
 * can keep its sticky header aligned across pages.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.CustomArrayAdapter;
import com.quatalio.gamehelp.adapter.FirmOtherGameAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.CustomData;
import com.quatalio.gamehelp.interf.StickyScrollCallBack;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.ui.GameIconDescActivity;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.TimeUtil;
import com.quatalio.gamehelp.weight.GrapeGridview;
import com.quatalio.gamehelp.weight.HorizontalListView;
import com.quatalio.gamehelp.weight.StickyScrollView;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏详情
 */
@SuppressLint("ValidFragment")
public class GameDetailFragment extends BaseFragment implements View.OnClickListener {
	private TextView game_intro, game_language, game_nature, game_isnet, game_ispay, game_update_time, game_company,
			game_source, game_permission, game_test, game_more;

	private AppDetailInfo appDetailInfo;
	private StickyScrollView scrollView;
	private StickyScrollCallBack scrollListener;
	private HorizontalListView mHlvCustomList;
	private LinearLayout ll_game_company, ll_game_more;

	private CustomArrayAdapter adapter;
	/**
	 * Passed to CustomArrayAdapter together with the screenshot URLs each time the strip is built.
	 */
	private CustomData[] mCustomData = { new CustomData(Color.RED, "Red"), new CustomData(Color.DKGRAY, "Dark Gray"),
			new CustomData(Color.GREEN, "Green"), new CustomData(Color.LTGRAY, "Light Gray") };
	private List<AppDetailInfo> dates;
	private FirmOtherGameAdapter firmOtherGameAdapter;
	private GrapeGridview game_gv;

	/**
	 * Leaves appDetailInfo null, so getData only shows the failure toast.
	 */
	public GameDetailFragment() {

	}

	public GameDetailFragment(AppDetailInfo appDetailInfo) {
		this.appDetailInfo = appDetailInfo;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_game_detail, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		game_intro = (TextView) view.findViewById(R.id.game_intro);
		game_language = (TextView) view.findViewById(R.id.game_language);
		game_nature = (TextView) view.findViewById(R.id.game_nature);
		game_isnet = (TextView) view.findViewById(R.id.game_isnet);
		game_ispay = (TextView) view.findViewById(R.id.game_ispay);
		game_update_time = (TextView) view.findViewById(R.id.game_update_time);
		game_source = (TextView) view.findViewById(R.id.game_source);
		game_company = (TextView) view.findViewById(R.id.game_company);
		game_permission = (TextView) view.findViewById(R.id.game_permission);
		game_test = (TextView) view.findViewById(R.id.game_test);

		game_more = (TextView) view.findViewById(R.id.game_more);
		game_more.setOnClickListener(this);
		View placeHolder = view.findViewById(R.id.placeHolder);
		android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) placeHolder
				.getLayoutParams();
		// The field is changed before the first layout pass, so the new height is used without
		// calling setLayoutParams.
		lp.height = GameDetailActivity.STICKY_HEIGHT2;
		scrollView = (StickyScrollView) view.findViewById(R.id.game_scrollview);
		// scrollListener may still be null here; setScrollCallBack applies a listener later if the
		// view already exists.
		scrollView.setScrollCallBack(scrollListener);
		mHlvCustomList = (HorizontalListView) view.findViewById(R.id.hlvCustomList);
		ll_game_company = (LinearLayout) view.findViewById(R.id.ll_game_company);
		ll_game_more = (LinearLayout) view.findViewById(R.id.ll_game_more);
		game_gv = (GrapeGridview) view.findViewById(R.id.game_gv);
		getData();
	}

	/**
	 * Retry entry for the host; it reruns the same request as the first load.
	 */
	public void againConnect() {
		getData();
	}

	public void getData() {
		// An id of 0 counts as no game, the same as a null info object.
		if (appDetailInfo != null && appDetailInfo.getId() != 0) {
			OkHttpClientManager.ResultCallback<AppDetailInfo> callback = new OkHttpClientManager.ResultCallback<AppDetailInfo>() {
				@Override
				public void onError(Request request, Exception e) {
					Log.e("error", "" + request.toString());
					if (getActivity() != null) {
						((GameDetailActivity) getActivity()).loadFailure();
					}
				}

				@Override
				public void onResponse(AppDetailInfo appDetailInfo) {
					if (getActivity() != null) {
						((GameDetailActivity) getActivity()).loadSuccess();
					}
					// Any exception while filling the views is dropped, which leaves the remaining
					// views as they were.
					try {
						if (appDetailInfo != null && appDetailInfo.getId() != 0) {
							GameDetailFragment.this.appDetailInfo = appDetailInfo;
							initDate(GameDetailFragment.this.appDetailInfo);
						}
					} catch (Exception e) {
					}
				}
			};
			OkHttpClientManager.getAsyn("http://api.apphost.example/game/info?id=" + appDetailInfo.getId(), callback);
		} else {
			Toast.makeText(getActivity(), "获取游戏信息失败!", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Screenshot setup runs in its own try block, so a failure there still lets the text fields
	 * below be filled.
	 */
	private void initDate(final AppDetailInfo appDetailInfo) {
		game_intro.setText(Html.fromHtml(appDetailInfo.getGame_intro()));
		try {
			// screenshot strip height depends on landscape ("1") or portrait screenshots
			ViewGroup.LayoutParams params = mHlvCustomList.getLayoutParams();
			if (appDetailInfo.getHorizontal().equals("1")) {
				params.height = (int) getResources().getDimension(R.dimen.y450);
			} else {
				params.height = (int) getResources().getDimension(R.dimen.y697);
			}
			mHlvCustomList.setLayoutParams(params);
			adapter = new CustomArrayAdapter(getActivity(), mCustomData, appDetailInfo.getScreenshot(),
					appDetailInfo.getHorizontal());
			mHlvCustomList.setAdapter(adapter);
			mHlvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						Intent it = new Intent();
						it.setClass(getActivity(), GameIconDescActivity.class);
						// The cast needs getScreenshot to return an ArrayList; otherwise the
						// exception is caught and nothing opens.
						it.putStringArrayListExtra("urls", (ArrayList<String>) appDetailInfo.getScreenshot());
						it.putExtra("horizontal", appDetailInfo.getHorizontal());
						it.putExtra("position", position);
						MyLog.e("position", "" + position);
						startActivity(it);
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}

		game_language.setText(appDetailInfo.getLanguage() + "");
		game_nature.setText(appDetailInfo.getGame_type() + "");
		game_isnet.setText(appDetailInfo.getGame_network() + "");

		// update_time must be a decimal number string; if parseLong throws, the caller's catch
		// skips the developer section and the host's initDate.
		game_update_time.setText(TimeUtil.getStandardTime(Long.parseLong(appDetailInfo.getUpdate_time())) + "");
		// Only a non-empty developer name triggers the request for other games; otherwise both the
		// developer row and the more-games row are hidden.
		if (!StringUtils.isEmpty(appDetailInfo.getDeveloper())) {
			game_company.setText(appDetailInfo.getDeveloper() + "");
			getOthergame();
		} else {
			ll_game_company.setVisibility(View.GONE);
			ll_game_more.setVisibility(View.GONE);
		}
		((GameDetailActivity) getActivity()).initDate(appDetailInfo);

	}

	/**
	 * Every failure path, whether an error, an empty or null list, or an exception, hides the
	 * developer row and the more-games row.
	 */
	private void getOthergame() {
		OkHttpClientManager.ResultCallback<List<AppDetailInfo>> callback = new OkHttpClientManager.ResultCallback<List<AppDetailInfo>>() {
			@Override
			public void onError(Request request, Exception e) {
				ll_game_company.setVisibility(View.GONE);
				ll_game_more.setVisibility(View.GONE);
			}

			@Override
			public void onResponse(List<AppDetailInfo> datas) {
				try {
					if (datas != null && datas.size() > 0) {
						dates = datas;
						firmOtherGameAdapter = new FirmOtherGameAdapter(getActivity(), dates);
						game_gv.setAdapter(firmOtherGameAdapter);
						game_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								Intent it = new Intent();
								// Opens another detail page for the tapped game, with "7" as the
								// source value.
								it.putExtra("appinfo", dates.get(position));
								it.putExtra("source", "7");
								it.setClass(getActivity(), GameDetailActivity.class);
								startActivity(it);
							}
						});
					} else {
						ll_game_company.setVisibility(View.GONE);
						ll_game_more.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					ll_game_company.setVisibility(View.GONE);
					ll_game_more.setVisibility(View.GONE);
				}
			}
		};
		OkHttpClientManager.getAsyn("http://api.apphost.example/game/extra?id=" + appDetailInfo.getDeveloper_id(), callback);
	}

	public void setScrollCallBack(StickyScrollCallBack scrollListener) {
		this.scrollListener = scrollListener;
		if (scrollView != null) {
			scrollView.setScrollCallBack(scrollListener);
		}
	}

	/**
	 * Returns the current vertical scroll offset, or 0 before the scroll view exists.
	 */
	public int getStickyHeight() {
		int scrollHeight = 0;
		if (scrollView != null) {
			scrollHeight = scrollView.getScrollY();
		}
		return scrollHeight;
	}

	public void invalidScroll() {
		if (scrollView != null) {
			scrollView.invalidScroll();
		}
	}

	/**
	 * Skips small moves: at offset 100, a request for 105 is ignored, while 120 scrolls to 120.
	 */
	public void setStickyH(int stickyH) {
		if (Math.abs(stickyH - getStickyHeight()) >= 10) {
			scrollView.scrollTo(0, stickyH);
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
		MobclickAgent.onPageStart("详情");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("详情");
	}
}
