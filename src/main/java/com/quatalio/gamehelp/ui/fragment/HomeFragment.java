/*
 * Runs the home screen: a banner pager that rotates on its own, a search bar that suggests a
 * popular game, a badge counting active downloads, and four tabbed child fragments. onCreateView
 * calls initView, which wires the views, loads the search keyword from the application cache or
 * the network, registers for download events, builds the tabs and, when online, fetches the banner
 * list. getData pads the banner list at both ends so paging can wrap, and then starts a scheduled
 * executor whose ticks are handed to a main-thread Handler that advances the pager. Download
 * callbacks keep the badge in step with the database, remove tasks that have no database record,
 * report statistics and may auto-install finished files. onDestroy unregisters the listener and
 * stops the executor.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.contans.FileDownloadStatus;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.ImageAdapter;
import com.quatalio.gamehelp.adapter.SortViewPagerAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.FloorInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.defines.TaskSource;
import com.quatalio.gamehelp.interf.FragmentCallBack;
import com.quatalio.gamehelp.interf.StickyScrollCallBack;
import com.quatalio.gamehelp.ui.AppMangerActivity;
import com.quatalio.gamehelp.ui.DownLoadGameActivity;
import com.quatalio.gamehelp.ui.SearchActivity;
import com.quatalio.gamehelp.ui.SortDetailActivity;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.SPUtils;
import com.quatalio.gamehelp.utils.StatUtils;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.ViewManager;
import com.quatalio.gamehelp.utils.ZipManager;
import com.quatalio.gamehelp.weight.PagerSlidingTabStrip;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HomeFragment extends BaseFragment implements View.OnClickListener, OnFileDownloadStatusListener, FragmentCallBack {
    public static int STICKY_HEIGHT1;
    public static int STICKY_HEIGHT2;
    public static int navh;
    private ViewPager home_top_pg;
    private List<ImageView> imageViewsList;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Index into imageViewsList, which holds a padding copy at each end; once banners load, the
     * real pages sit at 1..size-2.
     */
    private int currentItem = 0;
    /**
     * Cleared by startPlay, so a later successful getData does not start a second rotation
     * executor.
     */
    private boolean isAutoPlay = true;
    private ImageAdapter imageAdapter;
    private TextView home_search;
    private LinearLayout search;
    private CoordinatorLayout root_layout;
    private ViewPager viewpager;
    private PagerSlidingTabStrip tabLayout;
    /**
     * Tab titles are matched to pages by position, so this order must follow the addFragment calls
     * in initView.
     */
    private String[] titles = {"精品", "破解", "礼包", "专辑"};
    private HotRecommendFragment hotRecommendFragment;
    private CrackFragment crackFragment;

    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    private StickyScrollCallBack scrollListener;
    private NewestGiftFragment newestGiftFragment;
    private AlbumHotFragment albumHotFragment;
    private TextView down_number;
    private LinearLayout home_download;

    private FragmentManager fragmentManager;
    private View view;

    private LinearLayout layout;
    private ImageView home_head;
    private LinearLayout ll_search;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        initView(view);
        return view;
    }

    /**
     * Finds and wires every view once per inflated layout. The banner and keyword requests it may
     * start finish asynchronously and write back into fields set here.
     */
    public void initView(View view) {

        home_top_pg = (ViewPager) view.findViewById(R.id.home_top_pg);
        home_top_pg.setOnClickListener(this);
        imageViewsList = new ArrayList<ImageView>();
        home_download = (LinearLayout) view.findViewById(R.id.home_download);
        home_download.setOnClickListener(this);
        // Alpha 40 out of 255 leaves the download button background mostly see-through.
        home_download.getBackground().setAlpha(40);
        down_number = (TextView) view.findViewById(R.id.down_number);
        updateNumber();
        home_search = (TextView) view.findViewById(R.id.home_search);
        search = (LinearLayout) view.findViewById(R.id.ranking_search);
        search.setOnClickListener(this);
        // A keyword already cached on the application singleton is reused, so a recreated fragment
        // needs no request; otherwise getKey fetches one and caches it.
        if (MyApplication.getInstance().getKeyword() != null) {
            home_search.setHint("大家都在玩  “" + MyApplication.getInstance().getKeyword().getGame_name() + "”");
            keyWord = MyApplication.getInstance().getKeyword().getGame_name();
        } else {
            getKey();
        }
        // Paired with unregisterDownloadStatusListener in onDestroy; until then every download
        // event reaches the callbacks below.
        FileDownloader.registerDownloadStatusListener(this);
        ll_search = (LinearLayout) view.findViewById(R.id.ll_search);
        // The leading 00 is the ARGB alpha byte, so the bar starts as a fully transparent version
        // of the same blue.
        ll_search.setBackgroundColor(Color.parseColor("#00139cea"));
        tabLayout = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
        home_head = (ImageView) view.findViewById(R.id.home_head);
        home_head.setOnClickListener(this);
        AppBarLayout app_bar_layout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
        layout = (LinearLayout) view.findViewById(R.id.ll_search);
        layout.setBackgroundColor(Color.parseColor("#00139cea"));
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar_layout);
        app_bar_layout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when expanded and grows negative while collapsing, so alpha
                // runs from 0 to 255 across the scroll range. Example: toolbar 600 px and bar 120
                // px give a range of 480; offset -240 gives 240*255/480 = 127, and offset -480
                // gives 255.
                int alpha = -verticalOffset * 255 / (mCollapsingToolbarLayout.getHeight() - layout.getHeight());
                // The opaque colour is set again on each offset change and then faded with the
                // computed alpha.
                layout.setBackgroundColor(Color.parseColor("#139cea"));
                layout.getBackground().setAlpha(alpha);

            }
        });
        viewpager = (ViewPager) view.findViewById(R.id.viewpager);
        hotRecommendFragment = new HotRecommendFragment();
        crackFragment = new CrackFragment();
        newestGiftFragment = new NewestGiftFragment();
        albumHotFragment = new AlbumHotFragment();
        hotRecommendFragment.setCallBack(this);
        crackFragment.setCallBack(this);
        newestGiftFragment.setCallBack(this);
        albumHotFragment.setCallBack(this);
        fragmentManager = getChildFragmentManager();
        SortViewPagerAdapter adapter = new SortViewPagerAdapter(fragmentManager, titles);
        adapter.addFragment(hotRecommendFragment);
        adapter.addFragment(crackFragment);
        adapter.addFragment(newestGiftFragment);
        adapter.addFragment(albumHotFragment);
        // With four pages, a limit of 4 keeps every child fragment alive while the user switches
        // tabs.
        viewpager.setOffscreenPageLimit(4);
        viewpager.setAdapter(adapter);
        tabLayout.setViewPager(viewpager);
        // The banner is only requested when a connection exists; callbackFun2 lets a child
        // fragment trigger it later while the list is still empty.
        if (NetUtils.isConnected(getActivity())) {
            getData();
        }
    }

    /**
     * The first tick comes 2 seconds after the call, then one every 5 seconds, on the executor's
     * own thread.
     */
    private void startPlay() {
        isAutoPlay = false;
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 2, 5, TimeUnit.SECONDS);
    }

    private class SlideShowTask implements Runnable {
        @Override
        public void run() {
            // The task only posts an empty message; the page change itself happens in
            // handleMessage, because the ViewPager must be touched on the thread that owns the
            // Handler.
            synchronized (home_top_pg) {
                handler.obtainMessage().sendToTarget();

            }
        }

    }

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the fragment
     * and runs handleMessage there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Ticks that arrive before any banners exist are ignored.
            if (imageViewsList == null || imageViewsList.size() == 0) {
                return;
            } else {
                // Advances one page with animation. Example: banners A,B,C give 5 views; from 3
                // the next tick selects 4, the copy of A, and onPageSelected then resets
                // currentItem to 1.
                currentItem = (currentItem + 1) % imageViewsList.size();
                home_top_pg.setCurrentItem(currentItem, true);

            }
        }

    };
    private String keyWord = "";

    /**
     * Requests a default search keyword and, on success, caches it on the application and shows it
     * in the search bar; errors are only logged.
     */
    public void getKey() {
        String key_url = "http://api.gamehelper.example/search/default";
        OkHttpClientManager.getAsyn(key_url, new OkHttpClientManager.ResultCallback<NameGame>() {
            @Override
            public void onError(Request request, Exception error) {
                MyLog.e("error", "" + request.toString());
            }

            @Override
            public void onResponse(NameGame nameGame) {
                MyLog.e("ranking", "" + nameGame);
                if (nameGame != null) {
                    MyApplication.getInstance().setKeyword(nameGame);
                    home_search.setText("大家都在玩  “" + nameGame.getGame_name() + "”");
                    keyWord = nameGame.getGame_name();
                }
            }
        });

    }

    /**
     * Fetches the banner list and builds one ImageView per entry, tagged with its image URL for
     * the adapter to load.
     */
    public void getData() {
        String url = "http://api.gamehelper.example/recommend/slider";
        OkHttpClientManager.getAsyn(url, new OkHttpClientManager.ResultCallback<List<FloorInfo>>() {
            @Override
            public void onError(Request request, Exception error) {
            }

            @Override
            public void onResponse(final List<FloorInfo> response) {
                if (response != null && response.size() > 0) {
                    int size = response.size();
                    for (int i = 0; i < size; i++) {
                        // Views are only built while the fragment is attached to an activity.
                        if (getActivity() != null) {
                            ImageView view = new ImageView(getActivity());
                            view.setScaleType(ImageView.ScaleType.FIT_XY);
                            view.setTag(response.get(i).getRes_url());
                            imageViewsList.add(view);
                        }
                    }
                    // Padding for wrap-around: a copy of the last banner goes in front and a copy
                    // of the first goes at the end, so A,B,C become views C',A,B,C,A'.
                    ImageView fristview = new ImageView(getActivity());
                    fristview.setScaleType(ImageView.ScaleType.FIT_XY);
                    fristview.setTag(response.get(response.size() - 1).getRes_url());
                    imageViewsList.add(0, fristview);
                    ImageView endview = new ImageView(getActivity());
                    endview.setScaleType(ImageView.ScaleType.FIT_XY);
                    endview.setTag(response.get(0).getRes_url());
                    imageViewsList.add(endview);
                    // The data list is padded the same way so adapter positions line up with the
                    // views: A,B,C becomes A,B,C,A, and inserting get(size-2) at the front gives
                    // C,A,B,C,A.
                    response.add(response.get(0));
                    response.add(0, response.get(response.size() - 2));
                    imageAdapter = new ImageAdapter(getActivity(), imageViewsList, response);
                    home_top_pg.setAdapter(imageAdapter);
                    // Starts on the first real banner, index 1, so there is a padding page to
                    // scroll back to.
                    currentItem = 1;
                    //设置跳转指定条目滑动效果
                    home_top_pg.setCurrentItem(currentItem, false);
                    if (isAutoPlay) {
                        startPlay();
                    }
                    home_top_pg.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            //矫正图片数量
                            if (currentItem != position) {
                                // When a padding page has been mapped to its real twin in
                                // onPageSelected, the pager jumps there without animation once the
                                // scroll reports the settled position.
                                if (position == home_top_pg.getCurrentItem()) {
                                    home_top_pg.setCurrentItem(currentItem, false);
                                }

                            }
                        }

                        @Override
                        public void onPageSelected(int position) {
                            // Maps the padding pages to their real twins: with 5 views, index 4
                            // (copy of A) maps to 1 and index 0 (copy of C) maps to 3.
                            if (position == imageViewsList.size() - 1) {
                                currentItem = 1;
                            } else if (position == 0) {
                                currentItem = imageViewsList.size() - 2;
                            } else {
                                currentItem = position;
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                }
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        Intent it = new Intent();
        switch (v.getId()) {
            case R.id.home_head:
                // 分类详情页要带 "tile" 才有内容，这里切到分类页
                getActivity().findViewById(R.id.ll_sort).performClick();
                break;
            case R.id.home_download:
                it.setClass(getActivity(), AppMangerActivity.class);
                startActivity(it);
                break;
            case R.id.ranking_search:
                it.setClass(getActivity(), SearchActivity.class);
                // Passes the current keyword, which is still an empty string if no keyword has
                // arrived yet.
                it.putExtra("keyword", keyWord);
                startActivity(it);
                break;
        }
    }

    /**
     * Refreshes only the first two tabs' lists.
     */
    public void updateAdapter() {
        hotRecommendFragment.updateAdapter();
        crackFragment.updateAdapter();
    }

    @Override
    public void onDestroy() {
        // Stops download events reaching this fragment after it is gone.
        FileDownloader.unregisterDownloadStatusListener(this);
        // 轮播线程随页面结束
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Lets a child fragment replace the search suggestion and the keyword passed to
     * SearchActivity.
     */
    @Override
    public void callbackFun(String arg) {
        home_search.setText("大家都在玩  “" + arg + "”");
        keyWord = arg;
    }

    @Override
    public void callbackFun2() {
        MyLog.e("callbackFun2", "callbackFun2");
        if (imageViewsList == null || imageViewsList.size() == 0) {
            getData();
        }
    }

    @Override
    public void onFileDownloadStatusWaiting(int appId) {
        updateNumber();
    }

    @Override
    public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {
        // A task that has no matching app record in the database is deleted from the downloader,
        // keeping the two stores in sync.
        if (DBOperate.getInstance().queryInfoById(downFileInfo.getmId()) == null) {
            FileDownloader.delete(downFileInfo.getmId(), null);
        }
        updateNumber();
    }

    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, int downloadSpeed, long remainingTime) {
        // The same orphan check runs on every progress update, so a record removed mid-download
        // also ends its task.
        if (DBOperate.getInstance().queryInfoById(downloadFileInfo.getmId()) == null) {
            FileDownloader.delete(downloadFileInfo.getmId(), null);
        }
    }

    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        updateNumber();
    }

    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
        // Refreshes the badge, then marks the database record with status "2" and reports
        // completion with an average speed computed from file size and elapsed time.
        updateNumber();
        String pagtype = StringUtils.getapktype(downloadFileInfo);
        AppDetailInfo app = DBOperate.getInstance().queryInfoById(downloadFileInfo.getmId());
        if (app != null) {
            DBOperate.getInstance().updateDownInfo(app, "2");
            updateNumber();
            String avgspeed = StringUtils.getFormatSpeedOfS(downloadFileInfo.getmFileSize(), downloadFileInfo.getmPastTime());
            MyLog.e("全局平均速度为", "" + avgspeed);
            StatUtils.sendComplete(app.getId() + "", pagtype, "0", avgspeed);
        }

        // Auto-install follows the SET_AUTO preference, which is on when it has never been set.
        if ((boolean) SPUtils.get(MyApplication.getInstance(), SPUtils.DataKey.SET_AUTO, true)) {
            //自动安装
            if (downloadFileInfo.getmTaskSource() == TaskSource.TASK_SOURCE_GAME_CHANNEL && ViewManager.INSTANCE.getCurActivity() instanceof DownLoadGameActivity) {
                return;
            }
            //判断是否是apk文件
            if (downloadFileInfo.getmFileName().endsWith(".apk")) {
                if (app != null) {
                    StatUtils.sendInstall(1, app.getId() + "", pagtype);
                }
                AppUtils.installApk(getActivity(), downloadFileInfo.getmFileDir());
            } else if (downloadFileInfo.getmFileName().endsWith(".zip")) {
                //解压缩zip
                try {
                    ZipManager.getInstance().startZip(downloadFileInfo, getActivity());

                } catch (Exception e) {


                }
            }
        }
    }

    @Override
    public void onFileDownloadStatusFailed(int appId, DownloadFileInfo downloadFileInfo, FileDownloadFailStatus failStatus) {
        // The database record is removed when no file info exists or the task ended in the
        // detect-error state; other failures keep it.
        if (downloadFileInfo == null || downloadFileInfo.getmStatus() == FileDownloadStatus.DOWNLOAD_DETECT_ERROR) {
            DBOperate.getInstance().deleteDownDataById("" + appId);
        }
        updateNumber();
        if (failStatus != null) {
            MyLog.e("error", "----" + failStatus.erroeCode);
            // Reports the error with the task's source, or the unknown source when there is no
            // file info.
            StatUtils.sendError(1, appId, failStatus.erroeCode, downloadFileInfo != null ? downloadFileInfo.getTaskSource() : TaskSource.TASK_SOURCE_UNKNOWN);
            String toastStr;
            // Maps each known failure code to a user message; any other code shows the generic
            // unknown-error text.
            switch (failStatus.erroeCode) {
                case FileDownloadFailStatus.TYPE_URL_ILLEGAL:
                    toastStr = "非法下载地址";
                    break;
                case FileDownloadFailStatus.TYPE_BAD_HTTP_RESPONSE_CODE:
                    toastStr = "连接错误";
                    break;
                case FileDownloadFailStatus.TYPE_STORAGE_SPACE_IS_FULL:
                    toastStr = "空间不足，请清理缓存垃圾";
                    break;
                case FileDownloadFailStatus.TYPE_NETWORK_DENIED:
                    toastStr = "网络连接失败，请稍后再试";
                    break;
                case FileDownloadFailStatus.TYPE_URL_OVER_REDIRECT_COUNT:
                    toastStr = "无法获取原始下载地址";
                    break;
                case FileDownloadFailStatus.TYPE_DOWN_FILE_NAME_ERROR:
                    toastStr = "下载文件不符合规则";
                    break;
                default:
                    toastStr = "未知异常";
                    break;
            }
            Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Shows the number of downloading records from the database on the badge and hides the badge
     * when the query returns null or an empty list.
     */
    private void updateNumber() {
        List<AppDetailInfo> appDetailInfos = DBOperate.getInstance().queryDowningDate();
        if (appDetailInfos != null && appDetailInfos.size() > 0) {
            down_number.setVisibility(View.VISIBLE);
            down_number.setText("" + appDetailInfos.size());
        } else {
            down_number.setVisibility(View.GONE);
        }
    }
}
