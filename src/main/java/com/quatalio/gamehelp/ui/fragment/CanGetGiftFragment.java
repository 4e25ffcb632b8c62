/*
 * Shows a paged list of gifts from the gift list endpoint, loading page 1 through getData and
 * appending later pages through the pull-up listener, with both paths dropping items picked by
 * getDeleteDate before display. getData clears and refills the shared date list and builds a fresh
 * adapter around it, while pull-up and the broadcast receiver change that same list in place and
 * notify whichever adapter was built last. A broadcast with action "ACTION_NAME" writes a new used
 * value into items whose id matches; the receiver is registered in initView and unregistered in
 * onDestroy. The loading, failure and list views are toggled on each request outcome.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.CanGetGiftAdapter;
import com.quatalio.gamehelp.bean.GiftInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.TimeUtil;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CanGetGiftFragment extends BaseFragment implements View.OnClickListener {
    private View view;
    private LinearLayout loading, load_failure;
    private PullToRefreshListView listView;
    /**
     * Shared with the adapter by reference, so in-place changes show up after notifyDataSetChanged
     * without rebuilding the adapter.
     */
    private List<GiftInfo> date = new ArrayList<>();
    private CanGetGiftAdapter canGetGiftAdapter;
    /**
     * Next page for pull-up loading. It starts at 2 because getData(1) fetches the first page, and
     * it advances after each page that brought items.
     */
    private int page = 2;
    /**
     * The id and numb fields only hold the extras of the latest broadcast; onReceive reads them
     * right after setting them.
     */
    private String id = null;
    private String numb = null;

    /**
     * Registers on the hosting activity, so getActivity() must be non-null here; onDestroy undoes
     * it on the same activity.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("ACTION_NAME");
        //注册广播
        getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * An item matches when the "id" extra equals its id written as a decimal string, e.g. extra
     * "42" matches getId() 42; every matching item gets setUsed(numb), and numb is null if the
     * broadcast had no "numb" extra.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("ACTION_NAME")) {
                id = intent.getStringExtra("id");
                MyLog.e("id", id + "");
                numb = intent.getStringExtra("numb");
                MyLog.e("numb", numb + "");
                if (id != null && id.length() > 0) {
                    if (date != null && date.size() > 0) {
                        for (int i = 0; i < date.size(); i++) {
                            if (id.equals(String.format("%d", date.get(i).getId()))) {
                                date.get(i).setUsed(numb);
                            }
                        }
                    }
                    // The adapter is redrawn whether or not any item matched the id; before the first
                    // load has succeeded there is no adapter yet.
                    if (canGetGiftAdapter != null)
                        canGetGiftAdapter.notifyDataSetChanged();
                }
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_cangetgift, container, false);
        initView(view);
        return view;
    }

    public void initView(View view) {
        // The receiver is registered before the first request, so broadcasts that arrive before
        // the adapter exists still update date.
        registerBoradcastReceiver();
        view.findViewById(R.id.search_update_again).setOnClickListener(this);
        listView = (PullToRefreshListView) view.findViewById(R.id.rank_newgame_list);
        setPullToRefreshLabel();
        loading = (LinearLayout) view.findViewById(R.id.loading);
        load_failure = (LinearLayout) view.findViewById(R.id.faile);
        // Connected: the spinner shows and page 1 is fetched. Offline: the failure panel shows,
        // and its retry button is the way to load.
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
        // Which callback can fire depends on the mode that getData sets once a response arrives.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reloading page 1 replaces the list and resets page through getData.
                getData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                OkHttpClientManager.getAsyn("http://api.gamehelper.example/gift/list?p=" + page, new OkHttpClientManager.ResultCallback<List<GiftInfo>>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.e("NewGameFragmenterror", request.toString() + "");
                        loading.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        load_failure.setVisibility(View.GONE);
                        listView.onRefreshComplete();
                    }

                    @Override
                    public void onResponse(List<GiftInfo> refresh) {
                        MyLog.e("NewGameFragment", "http://api.gamehelper.example/gift/list?p=" + page);
                        loading.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        load_failure.setVisibility(View.GONE);
                        // A page of 10 or more items counts as full: page advances and the footer
                        // spinner is stopped. A shorter page is taken as the end: its items are
                        // appended, page advances only past a non-empty page (so a second pull does
                        // not append the same items again), the footer loading drawable is cleared
                        // and the refresh ends.
                        if (refresh != null && refresh.size() > 9) {
                            MyLog.e("size", refresh.size() + "");
                            // page advances on the raw size before filtering, so a full page whose
                            // items are all removed still moves on to the next page.
                            page = page + 1;
                            refresh.removeAll(getDeleteDate(refresh));
                            date.addAll(refresh);
                            canGetGiftAdapter.notifyDataSetChanged();
                            listView.onRefreshComplete();
                            MyLog.e("等于10", "10");
                        } else {
                            if (refresh != null && refresh.size() > 0) {
                                page = page + 1;
                                refresh.removeAll(getDeleteDate(refresh));
                                date.addAll(refresh);
                                canGetGiftAdapter.notifyDataSetChanged();
                            }
                            MyLog.e("size", "" + refresh);
                            listView.getLoadingLayoutProxy(false, true).setLoadingDrawable(null);
                            listView.onRefreshComplete();
                            MyLog.e("小于10", "十以下");
                        }
                    }
                }
                );
            }
        });
    }

    /**
     * Scratch value for getDeleteDate; it is reset on every item so a null end time does not reuse
     * the previous item's converted time.
     */
    private String timedate;

    /**
     * Returns the items to hide. An item is hidden when its used value is "0" or its converted end
     * time equals the expired label, and only if the local database has no gift with its id. For
     * example, used "0" with no stored row is hidden, while the same item with a stored row is
     * kept. An end time that is not a number makes Long.parseLong throw NumberFormatException, and
     * that exception leaves the response callback. The method runs one database query per item.
     */
    public List<GiftInfo> getDeleteDate(List<GiftInfo> refresh) {
        List<GiftInfo> data = new ArrayList<>();
        for (GiftInfo info : refresh) {
            timedate = null;
            if (info.getEndtime() != null) {
                timedate = TimeUtil.converTime(Long.parseLong(info.getEndtime()));
            }
            GiftInfo qury = DBOperate.getInstance().queryGift(info.getId());
            if (((info.getUsed() != null && info.getUsed().equals("0"))||(timedate != null && timedate.equals("已过期")))&&qury == null) {
                data.add(info);
            }
        }
        return data;
    }

    /**
     * The header proxy (start) gets the pull-to-refresh strings and the footer proxy (end) gets
     * the load-more strings; the fragment must be attached for getResources.
     */
    private void setPullToRefreshLabel() {
        //设置下拉刷新的标签
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getActivity().getResources().getString(R.string.pull_to_refresh));
        startLabels.setRefreshingLabel(getActivity().getResources().getString(R.string.refreshing));
        startLabels.setReleaseLabel(getActivity().getResources().getString(R.string.release_to_refresh));
        //设置上拉刷新的标签
        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getActivity().getResources().getString(R.string.push_to_load));
        endLabels.setRefreshingLabel(getActivity().getResources().getString(R.string.loading));
        endLabels.setReleaseLabel(getActivity().getResources().getString(R.string.release_to_load));
    }


    /**
     * Fetches page i. On success, more than 5 raw items enable pull-up (the 10+ and 6–9 branches
     * do the same) and fewer disable it. The count is taken before filtering, so 7 items with 3
     * removed still leave pull-up on. PULL_FROM_END does not allow pulling from the start, so once
     * a response has arrived, onPullDownToRefresh cannot fire.
     */
    public void getData(int i) {

        OkHttpClientManager.getAsyn("http://api.gamehelper.example/gift/list?p=" + i, new OkHttpClientManager.ResultCallback<List<GiftInfo>>() {

            @Override
            public void onError(Request request, Exception e) {
                MyLog.e("NewGameFragmenterror", request.toString() + "");
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                load_failure.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(List<GiftInfo> response) {
                // An empty body arrives as null and is taken as an empty page.
                if (response == null)
                    response = new ArrayList<>();
                MyLog.e("NewGameFragment", response.size() + "");
                if (response != null && response.size() > 9) {
                    MyLog.e("size", response.size() + "");
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    // Labels are applied again after each mode change so both loading layouts keep
                    // the fragment's strings.
                    setPullToRefreshLabel();
                } else if (response != null && response.size() > 5) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    setPullToRefreshLabel();
                } else {
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    setPullToRefreshLabel();
                }
                loading.setVisibility(View.GONE);
                load_failure.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // Same filter as pull-up, applied before the adapter is built. Page i replaces
                // whatever date held, and pull-up goes on from the page after it.
                response.removeAll(getDeleteDate(response));
                date.clear();
                page = i + 1;
                date.addAll(response);
                // A new adapter is built on every success; the receiver and pull-up notify this
                // latest one through the field.
                canGetGiftAdapter = new CanGetGiftAdapter(getActivity(), date);
                listView.setAdapter(canGetGiftAdapter);

            }
        });

    }

    @Override
    public void onClick(View v) {
        // The retry button reloads page 1 without showing the loading panel first.
        switch (v.getId()) {
            case R.id.search_update_again:
                getData(1);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistration goes through getActivity(), so the fragment must still be attached here.
        super.onDestroy();
        getActivity().unregisterReceiver(mBroadcastReceiver);//注销广播
    }

    @Override
    public void onResume() {
        // The page-view start here and the end in onPause use the same page name so the statistics
        // pair them.
        super.onResume();
        MobclickAgent.onPageStart("可领取礼包"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("可领取礼包");
    }
}
