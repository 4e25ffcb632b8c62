/*
 * Hosts the three ranking tabs in a ViewPager with a tab strip, plus a search bar and a download
 * badge. It creates the new, hot and classic game fragments and hands itself to each one as its
 * FragmentCallBack. The search hint shows whichever default game name arrives, from the
 * MyApplication cache, from its own request or from a child's callback. Between initView and
 * onDestroy it listens to FileDownloader events, and on each status change it recounts in-progress
 * downloads from the database for the download badge.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.SortViewPagerAdapter;
import com.quatalio.gamehelp.adapter.TaskFragmentPagerAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.interf.FragmentCallBack;
import com.quatalio.gamehelp.ui.AppMangerActivity;
import com.quatalio.gamehelp.ui.SearchActivity;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.weight.PagerSlidingTabStrip;
import com.squareup.okhttp.Request;

import java.util.List;

public class RankingFragment extends BaseFragment implements View.OnClickListener,FragmentCallBack,OnFileDownloadStatusListener{

	private View view;
	private TextView xin;
	private PagerSlidingTabStrip tabLayout;
	private TextView hot;
	private TextView jing;
	private TaskFragmentPagerAdapter vPagerAdapter;
	private ViewPager viewpager;
	private LinearLayout search;
	private LinearLayout download;
	private ImageView imageView;
	private TextView search_text;
	/**
	 * The game name passed to SearchActivity; it stays empty until a default keyword is known.
	 */
	private String keyWord = "";
	private TextView down_number;

	/**
	 * Tab titles, in the same order as the fragments added in initView.
	 */
	private String[] titles = { "新游戏","热门榜","经典榜"};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_ranking, container, false);
		initView(view);
		return view;
	}

	public void initView(View view) {
		search_text = (TextView)view.findViewById(R.id.rank_search);
		search = (LinearLayout) view.findViewById(R.id.ranking_search);
		download = (LinearLayout) view.findViewById(R.id.ruanking_download);
		search.setOnClickListener(this);
		download.setOnClickListener(this);
		down_number = (TextView)view.findViewById(R.id.down_number);
		viewpager = (ViewPager) view.findViewById(R.id.viewpager);
		tabLayout = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
		SortViewPagerAdapter rankTabAdapter = new SortViewPagerAdapter(
				getChildFragmentManager(), titles);
		NewGameFragment newGameFragment = new NewGameFragment();
		// Each child gets this fragment as its callback before the pager creates the child's view,
		// which the child's keyword reporting needs.
		newGameFragment.setCallBack(this);
		HotGameFragment hotGameFragment = new HotGameFragment();
		hotGameFragment.setCallBack(this);
		ClassicGameFragment classicGameFragment = new ClassicGameFragment();
        classicGameFragment.setCallBack(this);
		rankTabAdapter.addFragment(newGameFragment);
		rankTabAdapter.addFragment(hotGameFragment);
		rankTabAdapter.addFragment(classicGameFragment);
		// With only three pages, a limit of 3 keeps every tab alive once it is created, so tabs
		// are not rebuilt and refetched on each swipe.
		viewpager.setOffscreenPageLimit(3);
		viewpager.setAdapter(rankTabAdapter);
		tabLayout.setViewPager(viewpager);
		// A cached keyword is shown at once; otherwise getData fetches it and caches it.
		if (MyApplication.getInstance().getKeyword() != null) {
			search_text.setText("大家都在玩  "+"“"+MyApplication.getInstance().getKeyword().getGame_name()+"”");
			keyWord = MyApplication.getInstance().getKeyword().getGame_name();
		}else{
			getData();
		}
		updateNumber();
		// Paired with the unregister call in onDestroy; status events keep the badge current.
		FileDownloader.registerDownloadStatusListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void getData(){
		String url = "http://api.gamecenter.example/search/default";
		OkHttpClientManager.getAsyn(url,
				new OkHttpClientManager.ResultCallback<NameGame>() {

					@Override
					public void onError(Request request, Exception e) {
						MyLog.e("error", ""+request.toString());
					}

					@Override
					public void onResponse(NameGame nameGame) {
						MyLog.e("ranking", ""+nameGame);
						if(nameGame != null){
						    MyApplication.getInstance().setKeyword(nameGame);
						    // Uses the same hint format as callbackFun, so whichever reply lands
						    // last sets the text.
						    search_text.setText("大家都在玩  "+"“"+nameGame.getGame_name()+"”");
						    keyWord = nameGame.getGame_name();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.ranking_search:
			intent = new Intent(getActivity(),SearchActivity.class);
			// An empty keyWord is sent as it is when no default name has arrived yet.
			intent.putExtra("keyword",keyWord);
			getActivity().startActivity(intent);
			break;
		case R.id.ruanking_download:
			intent = new Intent(getActivity(),AppMangerActivity.class);
			getActivity().startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		// Recounts downloads on return, e.g. after AppMangerActivity; any exception is ignored.
		try{
			updateNumber();
		} catch (Exception ex){
			
		}
		
		super.onResume();	
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Runs before super.onDestroy so FileDownloader stops calling back into this fragment.
		FileDownloader.unregisterDownloadStatusListener(this);
		super.onDestroy();
	}
	
	@Override
	public void callbackFun(String gameName) {
		MyLog.e("search_text", ""+gameName);
		search_text.setText("大家都在玩  "+"“"+gameName+"”");
		keyWord = gameName;
	}

	@Override
	public void callbackFun2() {
	}

	@Override
	public void onFileDownloadStatusWaiting(int appId) {
		updateNumber();
	}

	@Override
	public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {
		updateNumber();
	}

	/**
	 * Progress ticks leave the badge alone; the count is queried again only on waiting, prepared,
	 * paused, completed and failed events.
	 */
	@Override
	public void onFileDownloadStatusDownloading(
			DownloadFileInfo downloadFileInfo, int downloadSpeed,
			long remainingTime) {

	}

	@Override
	public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
		updateNumber();
	}

	@Override
	public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
		updateNumber();
	}

	@Override
	public void onFileDownloadStatusFailed(int appId,
			DownloadFileInfo downloadFileInfo,
			FileDownloadFailStatus failStatus) {
		updateNumber();
	}

	/**
	 * Shows how many records queryDowningDate returns, e.g. three rows display "3"; a null or
	 * empty result hides the badge.
	 */
	private void updateNumber() {
		List<AppDetailInfo> appDetailInfos = DBOperate.getInstance().queryDowningDate();
		if (appDetailInfos != null && appDetailInfos.size() > 0) {
			down_number.setVisibility(View.VISIBLE);
			down_number.setText(""+appDetailInfos.size());
		} else {
			down_number.setVisibility(View.GONE);
		}
	}
}
