/*
 * Shows a ranked game list (type=3 on the rank endpoint), whose RankAppInfo holds a head banner
 * and an item list. getData replaces date with the response, builds a new adapter and sets the
 * pull mode from the first page's size, while pull-up appends later pages to date.getList() and
 * notifies that adapter. Item clicks open the album or game detail screen: the head row is chosen
 * by its action type, and the other rows by list index. Each successful load registers the adapter
 * for FileDownloader status events, and onDestroy unregisters it. The retry button reloads and
 * also hands a search keyword to the callback.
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

public class ClassicGameFragment extends BaseFragment implements View.OnClickListener {
    private LinearLayout loading, load_failure;
    private PullToRefreshListView listView;
    /**
     * Holds the whole last getData response, so it may be null; pull-up grows its list, and the
     * click handler reads it for both the head and the items.
     */
    private RankAppInfo date;
    private RankNewGameAdapter rankNewGameAdapter;
    private View view;
    /**
     * Next page for pull-up, starting at 2 after page 1; only a full pull-up page advances it, and
     * getData does not reset it.
     */
    private int page = 2;
    /**
     * Set through setCallBack; onClick calls it without a null check, so it must be set before the
     * retry button is pressed.
     */
    private FragmentCallBack callBack;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_rank_classicgame, container,false);
        initView(view);
        return view;
    }
    public void setCallBack(FragmentCallBack callBack){
        this.callBack=callBack;
    }
    public void initView(View view){
        loading=(LinearLayout)view.findViewById(R.id.loading);
        load_failure=(LinearLayout)view.findViewById(R.id.faile);
        view.findViewById(R.id.search_update_again).setOnClickListener(this);
        listView=(PullToRefreshListView)view.findViewById(R.id.rank_classicgame_list);
        setPullToRefreshLabel();
        // Connected: the spinner shows and page 1 is requested. Offline: the failure panel with
        // its retry button shows instead.
        if(NetUtils.isConnected(getActivity())) {
            loading.setVisibility(View.VISIBLE);
            load_failure.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            getData(1);
        } else{
            loading.setVisibility(View.GONE);
            load_failure.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        // Position 1 is handled as the head row. Any other position p is read as list index p - 2,
        // e.g. position 2 opens index 0, so the adapter's rows after the head must follow list
        // order.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(getActivity(), GameDetailActivity.class);
                if (position == 1) {
                    if (date.getHead() == null) {
                        // A reply without a head leaves the banner row with nothing to open.
                    } else if (date.getHead().getAction_type().equals("1")) {
                        AlbumInfo info = new AlbumInfo();
                        info.setId(date.getHead().getAction_target());
                        MyLog.e("dddddddddddddd",date.getHead().getAction_target()+"");
                        Intent intent1 = new Intent(getActivity(), AlbumDetailActivity.class);
                        bundle.putSerializable("albuminfo", info);
                        intent1.putExtras(bundle);
                        intent1.putExtra("sourcepage","2");
                         getActivity().startActivity(intent1);
                    } else {
                        AppDetailInfo info = new AppDetailInfo();
                        info.setId(date.getHead().getAction_target());
                        bundle.putSerializable("appinfo", info);
                        intent.putExtras(bundle);
                        intent.putExtra("source","2");
                         getActivity().startActivity(intent);
                    }
                } else {
                    // The list item itself is put into the bundle as the serialized appinfo, not a
                    // copy built from its id.
                    AppDetailInfo info = date.getList().get(position - 2);
                    bundle.putSerializable("appinfo", info);
                    intent.putExtras(bundle);
                    intent.putExtra("source","2");
                     getActivity().startActivity(intent);
                }
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getData(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Each pull-up requests the current page value; the request runs asynchronously
                // and the result arrives in the callbacks below.
                OkHttpClientManager.getAsyn("http://api.gamehelper.example/rank?type=3&p=" + page, new OkHttpClientManager.ResultCallback<RankAppInfo>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // Already loaded rows stay visible and the refresh ends; page is
                        // unchanged, so a later pull retries the same page.
                        MyLog.e("ClassicGameerror", request.toString() + "");
                        loading.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        load_failure.setVisibility(View.GONE);
                        listView.onRefreshComplete();
                    }

                    @Override
                    public void onResponse(RankAppInfo refresh) {
                        MyLog.e("NewGameFragment", "http://api.gamehelper.example/rank?type=3&p=" + page);
                        loading.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        load_failure.setVisibility(View.GONE);
                        // 10 or more items counts as a full page, so page advances. Anything
                        // shorter is appended, the footer loading drawable is cleared, the
                        // refresh ends and pull-up is switched off, as this was the last page.
                        if (refresh != null && refresh.getList() != null && refresh.getList().size() > 9) {
                            page = page + 1;
                            // date was set by getData and its list must be non-null here, since
                            // pull-up appends into the list the adapter already shows.
                            date.getList().addAll(refresh.getList());
                            rankNewGameAdapter.notifyDataSetChanged();
                            listView.onRefreshComplete();
                        } else {
                            if (refresh != null && refresh.getList() != null && refresh.getList().size() > 0) {
                                date.getList().addAll(refresh.getList());
                                rankNewGameAdapter.notifyDataSetChanged();
                            }
                            MyLog.e("size", "" + refresh);
                            listView.getLoadingLayoutProxy(false, true).setLoadingDrawable(null);
                            listView.onRefreshComplete();
                            // After a short page no more pull-ups happen; the next getData sets
                            // the mode again from its own page size.
                            listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        }
                    }
                }
                );
            }
        });
    }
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
     * Fetches page i and stores the response in date even when it is null. More than 4 items turn
     * on pull-up (the 10+ and 5–9 branches do the same), so 5 items enable it and 4 disable it.
     * PULL_FROM_END does not allow pulling from the start, so after a response arrives,
     * onPullDownToRefresh cannot fire.
     */
    public void getData(int i) {
        OkHttpClientManager.getAsyn("http://api.gamehelper.example/rank?type=3&p=" + i, new OkHttpClientManager.ResultCallback<RankAppInfo>() {

            @Override
            public void onError(Request request, Exception e) {
                MyLog.e("error", request.toString());
                loading.setVisibility(View.GONE);
                // The failure panel replaces the list; its retry button calls getData(1) again.
                listView.setVisibility(View.GONE);
                load_failure.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(RankAppInfo response) {
                MyLog.e("response3", "" + response);
                date = response;
                if (date != null && date.getList() != null && date.getList().size() > 9) {
                    MyLog.e("size", date.getList().size() + "");
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    setPullToRefreshLabel();
                } else if (response != null && response.getList() != null && response.getList().size() > 4) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    setPullToRefreshLabel();
                } else {
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    setPullToRefreshLabel();
                }
                loading.setVisibility(View.GONE);
                load_failure.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // A new adapter is built on each success, and pull-up later notifies this one
                // through the field.
                rankNewGameAdapter = new RankNewGameAdapter(getActivity(), date);
                listView.setAdapter(rankNewGameAdapter);
                // The adapter receives download status events from FileDownloader from now until
                // onDestroy unregisters it.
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
                if (MyApplication.getInstance().getKeyword() == null) {
                    OkHttpClientManager.getAsyn("http://api.gamehelper.example/search/default", new OkHttpClientManager.ResultCallback<NameGame>() {
                        @Override
                        public void onError(Request request, Exception e) {
                            MyLog.e("SearchKeyworderror", request.toString() + "");
                        }

                        @Override
                        public void onResponse(final NameGame nameGame) {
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

        }
    }

    @Override
    public void onResume() {
        if (this.rankNewGameAdapter != null) {
            this.rankNewGameAdapter.notifyDataSetChanged();
        }
        MobclickAgent.onPageStart("经典榜"); //统计页面
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("经典榜");
        super.onPause();
    }
    @Override
    public void onDestroy() {
        // Any exception from unregistering is swallowed so super.onDestroy still runs; the adapter
        // is still null here if no load ever succeeded.
        try {
            FileDownloader.unregisterDownloadStatusListener(rankNewGameAdapter);
        } catch(Exception e){
        }
        super.onDestroy();
    }
}
