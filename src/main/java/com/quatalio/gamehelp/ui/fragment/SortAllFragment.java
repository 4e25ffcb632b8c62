/*
 * Shows one category's games as a paged list that grows as the user pulls up at its end. The
 * category id and an eager-load flag come from the fragment arguments. initView wires the list,
 * adapter and listeners, then either fetches page 1 at once or leaves that to setUserVisibleHint
 * when the tab becomes visible. getData requests one page, appends it to the dates list that backs
 * the adapter, and uses the page size to decide whether more pages may follow. The loading,
 * failure and list panels are switched so only one shows at a time, and the retry button restarts
 * from page 1.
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
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

public class SortAllFragment extends BaseFragment implements View.OnClickListener{
    private View view;
    private PullToRefreshListView listView;
    private GameAdapter gameAdapter;
    /**
     * Backing list shared with GameAdapter; it only grows by appending pages, and a size of zero
     * is what marks "nothing loaded yet" for the lazy load and the error path.
     */
    private List<AppDetailInfo> dates=new ArrayList<>();
    private LinearLayout loading;
    private LinearLayout load_failure;
    /**
     * Category id taken from the arguments and used to build every page request URL.
     */
    private int id;
    /**
     * Next page number to request; it starts at 1 and advances only after a full page arrives.
     */
    private int page=1;
    /**
     * Set once initView has bound the views; setUserVisibleHint checks it because visibility can
     * be reported before the views exist.
     */
    private boolean isPrepared;
    /**
     * Argument that asks for loading right away in initView instead of waiting for the tab to
     * become visible.
     */
    private boolean flag;
    /**
     * True while a page request is unanswered, so becoming visible again does not repeat it.
     */
    private boolean isLoading;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sort_all, container, false);
        initView(view);
        return view;
    }
    public void initView(View view){
        // An id of 0 or a missing id leaves everything unbound: isPrepared stays false, so neither
        // the eager nor the lazy load ever runs and gameAdapter stays null.
        if (getArguments().getInt("id", 0)!=0){
            id = getArguments().getInt("id");
            flag = getArguments().getBoolean("flag");
            view.findViewById(R.id.search_update_again).setOnClickListener(this);
            listView = (PullToRefreshListView)view.findViewById(R.id.game_list);
            // The adapter holds the same dates instance, so appending to dates and calling
            // notifyDataSetChanged is enough to show new rows; it is also registered as a download
            // status listener here and unregistered in onDestroy.
            gameAdapter = new GameAdapter(getActivity(), dates);
            listView.setAdapter(gameAdapter);
            //添加下载监听
            FileDownloader.registerDownloadStatusListener(gameAdapter);
            setPullToRefreshLabel();
            loading = (LinearLayout)view.findViewById(R.id.loading);
            load_failure = (LinearLayout)view.findViewById(R.id.faile);
            //上拉加载下一页
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Requests the next page; page already points one past the last full page
                    // received.
                    getData(page);
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(getActivity(), GameDetailActivity.class);
                    if (dates != null && dates.size() > 0) {
                        // List positions are offset by one against dates, so position 1 opens
                        // dates.get(0); the item is passed serialized under "appinfo" with a
                        // source extra of "3".
                        AppDetailInfo appDetailInfo = dates.get(position - 1);
                        bundle.putSerializable("appinfo", appDetailInfo);
                        intent.putExtras(bundle);
                        intent.putExtra("source","3");
                    }
                    getActivity().startActivity(intent);
                }
            });
            // Marked before the eager load so a later visibility change sees prepared views;
            // isLoading then keeps it from requesting the same page a second time.
            isPrepared = true;
            if (flag) {
                // With no connection no request is made and the failure panel is shown; its retry
                // button is the way back.
                if (NetUtils.isConnected(getActivity())) {
                    loading.setVisibility(View.VISIBLE);
                    load_failure.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    getData(page);
                } else {
                    loading.setVisibility(View.GONE);
                    load_failure.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
            }
        }
    }




    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Lazy load. It runs only once the views exist and nothing has been loaded or is being
        // loaded yet, so becoming visible again does not load twice.
        if (isVisibleToUser&&isPrepared&&dates.size()==0&&!isLoading){
            MyLog.e("可视加载","没填充各控件的数据");
            // Same panel switching as the eager path in initView: spinner while online, failure
            // panel when offline.
            if (NetUtils.isConnected(getActivity())) {
                loading.setVisibility(View.VISIBLE);
                load_failure.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                getData(page);
            } else {
                loading.setVisibility(View.GONE);
                load_failure.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * 设置下拉刷新和上拉加载的提示文字
     */
    private void setPullToRefreshLabel() {
        // The start proxy labels the pull-down header and the end proxy the pull-up footer;
        // onResponse calls this again after each setMode change.
        ILoadingLayout startLabels = listView
                .getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel(getResources().getString(R.string.pull_to_refresh));// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel(getActivity().getResources().getString(R.string.refreshing));// 刷新时
        startLabels.setReleaseLabel(getActivity().getResources().getString(R.string.release_to_refresh));// 下拉达到一定距离时，显示的提示
        ILoadingLayout endLabels = listView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel(getActivity().getResources().getString(R.string.push_to_load));// 刚上拉时，显示的提示
        endLabels.setRefreshingLabel(getActivity().getResources().getString(R.string.loading));// 加载时
        endLabels.setReleaseLabel(getActivity().getResources().getString(R.string.release_to_load));// 上拉达到一定距离时，显示的提示
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    public void getData(final int mpage){
        // Set before the call and cleared in both callbacks, so a lazy load triggered while this
        // request is in flight is skipped.
        isLoading = true;
        // The page number is appended as the p query parameter to the category URL; for example
        // page 2 adds "&p=2".
        OkHttpClientManager.getAsyn(RequestUrl.getSortUrl(id)+"&p="+mpage, new OkHttpClientManager.ResultCallback<List<AppDetailInfo>>() {
            @Override
            public void onError(Request request, Exception e) {
                isLoading = false;

                // The failure panel only replaces an empty list; if earlier pages are showing they
                // stay visible and only the pull-up indicator is stopped.
                if (dates == null || dates.size() <= 0) {
                    //显示加载失败
                    loading.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    load_failure.setVisibility(View.VISIBLE);
                }
                listView.onRefreshComplete();
            }

            @Override
            public void onResponse(List<AppDetailInfo> appDetailInfos) {
                isLoading = false;
                MyLog.e("ssssssssss",RequestUrl.getSortUrl(id)+"&p="+mpage);
                loading.setVisibility(View.GONE);
                load_failure.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // An empty page disables pulling altogether, so no further pages are requested.
                if (appDetailInfos == null || appDetailInfos.size() == 0) {
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    setPullToRefreshLabel();
                } else {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                    setPullToRefreshLabel();
                    // More than 9 items counts as a full page: it is appended, page advances and
                    // pull-up stays enabled. For example 10 items on page 1 make the next pull
                    // request page 2, while 7 items are appended, the footer loading icon is
                    // removed and pulling is disabled because that was the last page.
                    if (appDetailInfos != null && appDetailInfos.size() > 9) {
                        dates.addAll(appDetailInfos);
                        page++;
                        gameAdapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                    } else if (appDetailInfos != null && appDetailInfos.size() <= 9) {
                        dates.addAll(appDetailInfos);
                        gameAdapter.notifyDataSetChanged();
                        listView.getLoadingLayoutProxy(false, true).setLoadingDrawable(null);
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                        setPullToRefreshLabel();
                    }
                }
            }
        });
    }
   @Override
   public void onResume() {
       // gameAdapter is null when the id argument was 0; otherwise the rows are rebound on return
       // to the screen.
       if (gameAdapter!=null){
           gameAdapter.notifyDataSetChanged();
       }
       super.onResume();
   }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception thrown while unregistering, for instance with the null adapter left by an
        // id of 0, is ignored so destruction completes.
        try {
            FileDownloader.unregisterDownloadStatusListener(gameAdapter);
        }catch (Exception e){

        }
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.search_update_again:
                // Retry restarts from the first page; the failure panel stays visible until a
                // response switches the panels.
                page = 1;
                getData(page);
                break;
        }
    }
}
