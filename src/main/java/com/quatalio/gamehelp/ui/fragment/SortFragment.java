/*
 * Shows the game category list together with a search bar and a download-manager entry carrying a
 * badge of unfinished downloads. initView binds the views, fills the search hint from the keyword
 * cached in MyApplication or fetches it with getkey, requests the categories with getSort when
 * online, and registers the fragment as a download status listener. getSort sets a fresh
 * SortAdapter built from each response, while getkey caches the first fetched keyword
 * application-wide and shows it. updateNumber reads the downloading rows from the database and
 * runs on creation, on resume and on every status callback except progress; the listener
 * registration is undone in onDestroy.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.SortAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.bean.Sort;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.ui.AppMangerActivity;
import com.quatalio.gamehelp.ui.MainActivity;
import com.quatalio.gamehelp.ui.SearchActivity;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class SortFragment extends BaseFragment implements View.OnClickListener, OnFileDownloadStatusListener {
    private View view;
    private ListView listView;
    private LinearLayout loading;
    private LinearLayout load_failure;
    private LinearLayout search;
    private LinearLayout download;
    private TextView load_again;
    private TextView search_text;
    private TextView down_number;
    /**
     * Search term handed to SearchActivity; it stays empty until a keyword is cached or fetched.
     */
    private String keyWord = "";
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_NAME")) {
            }

        }
    };
    /**
     * Message 100 shows the failure panel and 101 hides it; any other what value is ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                load_failure.setVisibility(View.VISIBLE);
            } else if (msg.what == 101) {
                load_failure.setVisibility(View.GONE);
            }

        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sort2, container, false);
        initView(view);

        return view;
    }

    /**
     * 初始化控件
     *
     * @param view
     */
    public void initView(View view) {
        loading = (LinearLayout) view.findViewById(R.id.loading);
        load_failure = (LinearLayout) view.findViewById(R.id.faile);
        load_again = (TextView) view.findViewById(R.id.search_update_again);
        load_again.setOnClickListener(this);
        search_text = (TextView) view.findViewById(R.id.rank_search);
        search = (LinearLayout) view.findViewById(R.id.ranking_search);
        download = (LinearLayout) view.findViewById(R.id.sort_download);
        down_number = (TextView) view.findViewById(R.id.down_number);
        search.setOnClickListener(this);
        download.setOnClickListener(this);
        // A keyword already held by MyApplication is reused, so getkey only goes to the network
        // when none is cached yet.
        if (MyApplication.getInstance().getKeyword() != null) {
            search_text.setText("大家都在玩  “" + MyApplication.getInstance().getKeyword().getGame_name() + "”");
            keyWord = MyApplication.getInstance().getKeyword().getGame_name();
        } else {
            getkey();
        }

        listView = (ListView) view.findViewById(R.id.sort_ListView);
        // Offline, nothing is requested and the failure panel with its retry button is shown.
        if (NetUtils.isConnected(getActivity())) {
            loading.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            load_failure.setVisibility(View.GONE);
            getSort();
        } else {
            loading.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            load_failure.setVisibility(View.VISIBLE);
            MyLog.e("webviewJS", "webviewJS");
        }
        //添加下载监听
        FileDownloader.registerDownloadStatusListener(this);
        // Sets the badge immediately; later changes arrive through the status callbacks at the end
        // of the class.
        updateNumber();
    }

    public void getSort() {
        OkHttpClientManager.getAsyn("http://api.gamestore.example/category", new OkHttpClientManager.ResultCallback<Sort>() {
            @Override
            public void onError(Request request, Exception e) {
                MyLog.e("NewGameFragmenterror", "" + request.toString());
                // A failure hides both the spinner and the list, leaving only the retry panel.
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                load_failure.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(Sort sort) {
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                load_failure.setVisibility(View.GONE);
                MyLog.e("sort", "" + sort);
                // A new adapter is built per response, so a retry replaces the list contents
                // rather than adding to them.
                SortAdapter sortAdapter = new SortAdapter(getActivity(), sort);
                listView.setAdapter(sortAdapter);
            }

        });
    }

    public void getkey() {
        OkHttpClientManager.getAsyn("http://api.gamestore.example/search/default", new OkHttpClientManager.ResultCallback<NameGame>() {
            @Override
            public void onError(Request request, Exception e) {
                // Errors are only logged; the hint text and keyWord keep their previous values.
                MyLog.e("SortFragment", "" + request.toString());
            }

            @Override
            public void onResponse(NameGame nameGame) {
                MyLog.e("ranking", "" + nameGame);
                if (nameGame != null){
                    // Only the first keyword fetched is stored application-wide; a later fetch
                    // still updates this fragment's hint and keyWord.
                    if(MyApplication.getInstance().getKeyword()==null){
                        MyApplication.getInstance().setKeyword(nameGame);
                    }
                    search_text.setText("大家都在玩  “" + nameGame.getGame_name() + "”");
                    keyWord = nameGame.getGame_name();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a MainActivity; attaching to any other activity throws
        // ClassCastException.
        MainActivity activity = (MainActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_update_again:
                // Retry reruns both requests, so a keyword that failed on the first attempt can
                // still arrive.
                if (NetUtils.isConnected(getActivity())) {
                    loading.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    load_failure.setVisibility(View.GONE);
                    getSort();
                    getkey();
                } else {
                    loading.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    load_failure.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.ranking_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("keyword", keyWord);
                getActivity().startActivity(intent);
                break;
            case R.id.sort_download:
                Intent intent1 = new Intent(getActivity(), AppMangerActivity.class);
                getActivity().startActivity(intent1);
                break;
        }
    }

    @Override
    public void onResume() {
        // Analytics page timing starts here and is ended in onPause under the same page name.
        MobclickAgent.onPageStart("分类webview");
        // Any exception from the database query or the badge view is swallowed so resuming always
        // continues.
        try {
            updateNumber();
        }catch (Exception e){

        }
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("分类webview");
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // Pairs with the registration in initView so the downloader stops calling back into this
        // fragment.
        FileDownloader.unregisterDownloadStatusListener(this);
        super.onDestroy();
    }
    private void updateNumber() {
        // The badge shows how many rows queryDowningDate returns, for example 3 rows show "3";
        // null or empty hides it.
        List<AppDetailInfo> info = DBOperate.getInstance().queryDowningDate();
        if (info != null && info.size() > 0) {
            down_number.setVisibility(View.VISIBLE);
            down_number.setText("" + info.size());
        } else {
            down_number.setVisibility(View.GONE);
        }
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
     * Progress updates leave the badge untouched; only the state changes around it recount.
     */
    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo,
                                                int downloadSpeed, long remainingTime) {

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
    public void onFileDownloadStatusFailed(int appId, DownloadFileInfo downloadFileInfo,
                                           FileDownloadFailStatus failStatus) {
        updateNumber();
    }
}
