/*
 * Shows a paged list of recommended games in a RecyclerView and loads further pages when the
 * scroll listener reports the end of the list. Each reply comes back as a JSON string and is
 * parsed into HFloorInfo. The first reply that has games creates the adapter along with the header
 * data. Later pages are appended and switch the footer between "more" and "end". The isCallback
 * flag and page counter are shared by the scroll listener, getData and the retry button, so at
 * most one load-more request runs at a time. Retry also asks the host to reset through callBack
 * and passes it a search keyword.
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
import com.quatalio.gamehelp.adapter.HotRecomendReAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.HFloorInfo;
import com.quatalio.gamehelp.bean.HRecommendInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.interf.FragmentCallBack;
import com.quatalio.gamehelp.interf.StickyScrollCallBack;
import com.quatalio.gamehelp.utils.JsonUtil;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.OnRecycleViewScrollListener;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HotRecommendFragment extends BaseFragment implements
        View.OnClickListener {
    private HotRecomendReAdapter recommendAdapter;
    private RecyclerView recomment_list;
    private LinearLayout loading;
    private LinearLayout load_failure;
    private HRecommendInfo hRecommendInfo;
    /**
     * Holds the games passed to the adapter when it is built, and the emptiness checks read it to
     * tell a first load from a later one.
     */
    private List<AppDetailInfo> floor_dates;
    /**
     * Page number for the next request; it advances only after a reply that contains games.
     */
    private int page = 1;
    private FragmentCallBack callBack;
    private TextView search_update_again;
    private StickyScrollCallBack scrollListener;

    /**
     * False until the first reply or error arrives, and cleared again when load-more starts a
     * request, so scrolling to the end sends no second request while one is pending.
     */
    private boolean isCallback;

    public void setCallBack(FragmentCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hot_recommend, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Built before any request so the callbacks can always test its size.
        floor_dates = new ArrayList<>();
        recomment_list = (RecyclerView) view.findViewById(R.id.recomment_list);
        recomment_list.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recomment_list.setLayoutManager(layoutManager);

        loading = (LinearLayout) view.findViewById(R.id.loading);
        load_failure = (LinearLayout) view.findViewById(R.id.faile);
        search_update_again = (TextView) view.findViewById(R.id.search_update_again);
        search_update_again.setOnClickListener(this);
        // Without a connection the failure panel is shown and nothing is requested until retry is
        // tapped.
        if (NetUtils.isConnected(getActivity())) {
            getData();
        } else {
            loading.setVisibility(View.GONE);
            load_failure.setVisibility(View.VISIBLE);
        }

        recomment_list.addOnScrollListener(new OnRecycleViewScrollListener() {
            @Override
            public void onLoadMore() {
                //获取数据并添加
                recommendAdapter.setHasFooter(true);
                // The footer is turned on and the list scrolls to its last item so the loading
                // footer comes into view.
                recomment_list.scrollToPosition(recommendAdapter.getItemCount()-1);
                // Example: two end-of-list events in a row before the reply arrives send only one
                // request, because the first one clears isCallback.
                if (isCallback) {
                    getData();
                    isCallback = false;
                }
            }

        });

    }

    /**
     * 获取精品推荐的数据
     */
    public void getData() {
        // Requests the current page as a raw string; the same method serves the first load,
        // load-more and retry.
        OkHttpClientManager
                .getAsyn("http://api.appstore.example/recommend/index?p=" + page,
                        new OkHttpClientManager.ResultCallback<String>() {

                            @Override
                            public void onError(Request request, Exception e) {
                                // Reopens load-more after a failure, so the same page can be asked
                                // for again.
                                isCallback = true;
                                loading.setVisibility(View.GONE);
                                // If games are already shown, the failure panel is made INVISIBLE
                                // rather than shown, so the list stays usable.
                                if (floor_dates != null&& floor_dates.size() >0) {
                                    load_failure.setVisibility(View.INVISIBLE);
                                }else {
                                    load_failure.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onResponse(String response) {
                                MyLog.e("remmendstr", response + "");
                                // Set before parsing so every reply, even an empty one, allows the
                                // next load-more.
                                isCallback = true;
                                loading.setVisibility(View.GONE);
                                load_failure.setVisibility(View.GONE);
                                if (response != null) {
                                    // JsonUtil.getApps parses the string; a null result or an
                                    // empty game list is treated as the end of the data.
                                    HFloorInfo hFloorInfo = JsonUtil
                                            .getApps(response);
                                    MyLog.e("hFloorInfo", hFloorInfo + "");
                                    if (hFloorInfo != null && hFloorInfo.getGame() != null && hFloorInfo.getGame().size() > 0) {
                                        // Header data is taken only from the first reply with
                                        // games, and later pages do not replace it.
                                        if (hRecommendInfo == null) {
                                            hRecommendInfo = hFloorInfo.gethRecommendInfo();
                                        }
                                        List<AppDetailInfo> reqdates = hFloorInfo.getGame();
                                        if (reqdates != null&&reqdates.size()>0) {
                                            page++;
                                            // The first page of games creates and registers the
                                            // adapter. Later pages are appended to the existing
                                            // adapter, which is told more may follow.
                                            if (recommendAdapter == null) {
                                                floor_dates.addAll(reqdates);
                                                recommendAdapter = new HotRecomendReAdapter(
                                                        getActivity(), floor_dates,
                                                        hRecommendInfo);
                                                recomment_list.setAdapter(recommendAdapter);
                                                recommendAdapter.setHasMoreData(true);
                                                FileDownloader.registerDownloadStatusListener(recommendAdapter);

                                            } else {
                                                recommendAdapter.appendToList(reqdates);
                                                recommendAdapter.setHasMoreDataAndFooter(true, true);
                                                recommendAdapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            load_failure.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        // An empty page after games have been shown marks the
                                        // footer as the end; with nothing shown yet, the failure
                                        // panel appears instead.
                                        if (floor_dates != null&& floor_dates.size() >0) {
                                            if (recommendAdapter != null) {
                                                recommendAdapter.setHasMoreDataAndFooter(false, true);
                                            }
                                        } else {
                                            load_failure.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else {
                                    load_failure.setVisibility(View.VISIBLE);
                                }
                            }

                        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_update_again:
                // Asks OkHttpClientManager to cancel using this class's name before reloading.
                OkHttpClientManager.cancel(this.getClass().getName());
                // Page is not reset here, and since it only moves on success, a retry after a
                // failed first load asks for page 1 again.
                getData();
                // Lets the host react to the retry before the keyword is delivered.
                callBack.callbackFun2();
                // The keyword is handled the same way as in the hot list: fetch and cache it if
                // missing, otherwise reuse the cached one.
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
                                                MyLog.e(
                                                        "key",
                                                        MyApplication
                                                                .getInstance()
                                                                .getKeyword()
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

    /**
     * Lets callers outside this fragment redraw the rows, and does nothing before the first page
     * has built the adapter.
     */
    public void updateAdapter() {
        if (recommendAdapter != null) {
            recommendAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Page tracking for the recommended tab, which is closed in onPause.
        MobclickAgent.onPageStart("精品");
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("精品");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Removes the adapter from download status events when the fragment is destroyed.
        FileDownloader.unregisterDownloadStatusListener(recommendAdapter);
        super.onDestroy();
    }
}
