/*
 * Shows one game's details from an AppDetailInfo passed in the intent, and drives its download,
 * install and launch button. onCreate builds the views and a two-page ViewPager holding a
 * GameDetailFragment and a CDKeyGameFragment. The public methods initDate, loadSuccess and
 * loadFailure fill in game data and switch between the loading, failure and content layouts.
 * initDate also registers this activity as FileDownloader's status listener. Button clicks branch
 * on install state, mdownloadFileInfo and ZipManager's map, while the download callbacks keep
 * mdownloadFileInfo, the isclick guard, the label and the progress bar in step.
 */
package com.quatalio.gamehelp.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.contans.FileDownloadStatus;
import com.brarano.listener.OnDeleteDownloadFileListener;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.SortViewPagerAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.defines.TaskSource;
import com.quatalio.gamehelp.interf.StickyScrollCallBack;
import com.quatalio.gamehelp.interf.ViewPagerStateListener;
import com.quatalio.gamehelp.ui.fragment.CDKeyGameFragment;
import com.quatalio.gamehelp.ui.fragment.GameDetailFragment;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.SPUtils;
import com.quatalio.gamehelp.utils.StatUtils;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.ZipManager;
import com.quatalio.gamehelp.weight.PagerSlidingTabStrip;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 应用详情界面
 */

public class GameDetailActivity extends BaseActivity implements View.OnClickListener, OnFileDownloadStatusListener {
    protected static final String TAG = "GameDetailActivity";
    /**
     * The label and info views are all filled from appDetailInfo; most are looked up only when the
     * intent carries an "appinfo" extra.
     */
    private TextView game_down, title_name, game_down_number,
            game_name, game_type, game_detail_division, game_size, down_number, update_again;
    private ProgressBar progressBar;
    private ImageView game_icon, game_dowm_icon;
    private FragmentManager fragmentManager;
    /**
     * The ll_* tag views are shown selectively by initDate from the game_note bit mask; the
     * layouts at the end of the list switch between the loading, failure and content states.
     */
    private LinearLayout stickyView, back, down_layout, ll_vpn, ll_google, ll_crack, ll_dlc, ll_beta, ll_dax,
            tab_layout, failure_layout, load_layout, failorsuccess_layout, prefix_layout;
    private RelativeLayout rl_down;
    private PagerSlidingTabStrip tabLayout;
    /**
     * A single callback object is given to both fragments by initScroll, so scrolling in either
     * page moves the same sticky header.
     */
    private StickyScrollCallBack scrollListener;
    private GameDetailFragment gameDetailFragment;
    private CDKeyGameFragment cdKeyGameFragment;
    private ViewPager viewpager;
    /**
     * The tab titles are in the same order as the fragments added to the adapter: the details page
     * first, then the CD-key page.
     */
    private String[] titles = {"详情", "福利"};
    /**
     * The map is shared with ZipManager; a non-null entry for an app id is what makes this screen
     * show the installing label instead of the install label.
     */
    private SparseArray<DownloadFileInfo> ZipFiles;
    ImageLoader imageLoader;//加载图片
    DisplayImageOptions options;
    /**
     * Static and public so that other classes can read the header sizes; both values are set only
     * inside the "appinfo" branch of initView.
     */
    public static int STICKY_HEIGHT1;
    public static int STICKY_HEIGHT2;
    public boolean gamedetail_flag = false;
    private AppDetailInfo appDetailInfo;
    /**
     * This is null until a download record exists for this app, found in initDate or delivered by
     * a callback; the rl_down click treats null as "never downloaded" and starts a fresh download.
     */
    DownloadFileInfo mdownloadFileInfo = null;
    /**
     * Blocks repeated start requests: it is cleared when a start is issued and set again by the
     * prepared, downloading and failed callbacks.
     */
    private boolean isclick = true;
    private boolean floatwindow_flag = false;//是否来自悬浮窗
    /**
     * initDate makes no more than this many tags visible, even when more bits are set in
     * game_note.
     */
    public static final int GAME_NOTE_COUNT_MAX = 3;//游戏标签最大数量
    /**
     * The scroll threshold in pixels (dimension y430). It separates the header states in
     * processStickyTranslateY and caps the sticky-height syncing between pages.
     */
    public int navh;
    /**
     * Holds the page that was current when the last drag began, deciding which fragment's sticky
     * height is copied to the other.
     */
    private int downSelect = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLog.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamedetail);
        initView();
    }

    /**
     * Finds the views, sets up the image options and, when an AppDetailInfo is in the intent,
     * fills the header and builds the pager; download state is not read here but in initDate.
     */
    private void initView() {
        // Logs the back field before it is assigned below.
        MyLog.e("backbackbackback", back + "");
        back = (LinearLayout) findViewById(R.id.back);
        back.setOnClickListener(this);
        failure_layout = (LinearLayout) findViewById(R.id.failure);
        load_layout = (LinearLayout) findViewById(R.id.loading);
        update_again = (TextView) findViewById(R.id.search_update_again);
        update_again.setOnClickListener(this);
        down_layout = (LinearLayout) findViewById(R.id.gamedeitail_download);
        down_layout.setOnClickListener(this);
        down_number = (TextView) findViewById(R.id.down_number);
        // Must come after down_number is found on the previous line, since updateNumber writes to
        // that view.
        updateNumber();
        tab_layout = (LinearLayout) findViewById(R.id.tab_layout);
        failorsuccess_layout = (LinearLayout) findViewById(R.id.falure_or_loading);
        rl_down = (RelativeLayout) findViewById(R.id.rl_down);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        game_down = (TextView) findViewById(R.id.game_dowm);
        game_dowm_icon = (ImageView) findViewById(R.id.game_dowm_icon);
        game_dowm_icon.setVisibility(View.GONE);
        // Keeps a reference to ZipManager's map instead of a snapshot, so later lookups in
        // initDate and onClick see entries added after this point.
        ZipFiles = ZipManager.getInstance().getZipFiles();
        imageLoader = ImageLoader.getInstance();
        // Images are cached in memory and on disk and shown with the default game icon while
        // loading and on failure. RGB_565 uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                .showImageOnLoading(R.mipmap.default_game_icon)
                .showImageOnFail(R.mipmap.default_game_icon)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .build();

        // Both flags decide whether leaving this screen opens MainActivity first.
        gamedetail_flag = getIntent().getBooleanExtra("flag", false);
        floatwindow_flag = getIntent().getBooleanExtra("floatwindow", false);
        // Everything up to the end of this block runs only when the extra is present; without it
        // the tag views, pager, fragments and title stay unassigned.
        if (getIntent().getSerializableExtra("appinfo") != null) {
            appDetailInfo = (AppDetailInfo) getIntent().getSerializableExtra("appinfo");
            String source = getIntent().getStringExtra("source");
            // Reports one detail view for this app id, tagged with the caller-supplied "source"
            // string, which may be null if the extra is missing.
            StatUtils.sendDetail(1, appDetailInfo.getId() + "", source);
            title_name = (TextView) findViewById(R.id.title_name);
            game_icon = (ImageView) findViewById(R.id.game_icon);
            imageLoader.displayImage(appDetailInfo.getGame_icon(), game_icon, options);
            game_name = (TextView) findViewById(R.id.game_name);
            game_name.setText(appDetailInfo.getGame_name() + "");
            game_down_number = (TextView) findViewById(R.id.game_down_number);
            game_down_number.setText(String.format("%s次下载", appDetailInfo.getDownload_num()));

            game_type = (TextView) findViewById(R.id.game_type);
            game_type.setText(appDetailInfo.getGame_category());
            game_size = (TextView) findViewById(R.id.game_size);
            game_size.setText(appDetailInfo.getFormatFileSize());

            ll_vpn = (LinearLayout) findViewById(R.id.ll_vpn);
            ll_google = (LinearLayout) findViewById(R.id.ll_google);
            ll_crack = (LinearLayout) findViewById(R.id.ll_crack);
            ll_dlc = (LinearLayout) findViewById(R.id.ll_dlc);
            ll_beta = (LinearLayout) findViewById(R.id.ll_beta);
            ll_dax = (LinearLayout) findViewById(R.id.ll_dax);
            navh = (int) getResources().getDimension(R.dimen.y430);

            prefix_layout = (LinearLayout) findViewById(R.id.prefix_layout);
            game_detail_division = (TextView) findViewById(R.id.game_detail_division);
            game_detail_division.setOnClickListener(this);

            stickyView = (LinearLayout) findViewById(R.id.sticky_view);
            // measure(0, 0) passes an UNSPECIFIED spec of size 0 in both directions, so the header
            // reports its natural height even before layout has run.
            stickyView.measure(0, 0);
            STICKY_HEIGHT2 = stickyView.getMeasuredHeight();
            // STICKY_HEIGHT1 comes from a fixed dimension, while STICKY_HEIGHT2 is measured from
            // the actual header view.
            STICKY_HEIGHT1 = (int) (getResources().getDimension(R.dimen.y582));

            viewpager = (ViewPager) findViewById(R.id.viewpager);
            tabLayout = (PagerSlidingTabStrip) findViewById(R.id.tabs);

            // The tabs stay hidden until loadSuccess shows them.
            tab_layout.setVisibility(View.GONE);
            gameDetailFragment = new GameDetailFragment(appDetailInfo);
            cdKeyGameFragment = new CDKeyGameFragment(appDetailInfo);
            fragmentManager = this.getSupportFragmentManager();

            SortViewPagerAdapter adapter = new SortViewPagerAdapter(this.fragmentManager, titles);
            adapter.addFragment(gameDetailFragment);
            adapter.addFragment(cdKeyGameFragment);
            // With only two pages, a limit of 3 keeps both fragments alive while the user swipes,
            // so both can be called here during a drag.
            viewpager.setOffscreenPageLimit(3);
            viewpager.setAdapter(adapter);
            ViewPagerStateListener viewpagerStateListener = new ViewPagerStateListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    // 开始拖动时同步两个页面的吸顶高度
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        downSelect = viewpager.getCurrentItem();
                        gameDetailFragment.invalidScroll();
                        cdKeyGameFragment.invalidScroll();
                        // For example with navh 430: if the page being left reports 200, the other
                        // page is set to 200. If it reports 500 and the other page reports 100,
                        // the other page is raised to 432. If both exceed 430, neither changes.
                        if (downSelect == 0) {
                            int tempH1 = gameDetailFragment.getStickyHeight();
                            if (tempH1 <= navh)
                                cdKeyGameFragment.setStickyH(tempH1);
                            else if (cdKeyGameFragment.getStickyHeight() < navh)
                                cdKeyGameFragment.setStickyH(navh + 2);
                        } else {
                            int tempH2 = cdKeyGameFragment.getStickyHeight();
                            if (tempH2 <= navh)
                                gameDetailFragment.setStickyH(tempH2);
                            else if (gameDetailFragment.getStickyHeight() < navh)
                                gameDetailFragment.setStickyH(navh + 2);
                        }
                    }
                }
            };
            // The state listener is attached before the pager is bound to the tab strip.
            tabLayout.setViewPagerStateListener(viewpagerStateListener);
            tabLayout.setViewPager(viewpager);
        }
    }

    /**
     * Fills the header from freshly loaded data and works out the button state from install status
     * and any existing download record. It does nothing when appInfo is null, and it is the only
     * place this activity starts listening to FileDownloader.
     */
    public void initDate(AppDetailInfo appInfo) {
        if (appInfo != null) {
            appDetailInfo = appInfo;
            FileDownloader.registerDownloadStatusListener(this);
            ImageLoader.getInstance().displayImage(appInfo.getGame_icon(), game_icon, options);
            game_name.setText(appInfo.getGame_name() + "");
            game_down_number.setText(String.format("%s次下载", appDetailInfo.getDownload_num()));
            game_type.setText(appDetailInfo.getGame_category());
            game_size.setText(appDetailInfo.getFormatFileSize());
            // game_note is parsed as a decimal integer and used as a bit mask; a non-numeric
            // string makes parseInt throw NumberFormatException.
            if (!StringUtils.isEmpty(appInfo.getGame_note())) {

                // Holds the first tag made visible; its left margin is zeroed afterwards so the
                // row of tags starts flush.
                LinearLayout ll_marginLeft = null;
                int game_note = Integer.parseInt(appInfo.getGame_note());
                int game_note_num = 0;
                // Bits are checked in the fixed order 4, 8, 16, 32, 1, 2, so when more than three
                // are set the later ones are dropped. For example 63 shows ll_dlc, ll_crack and
                // ll_beta only, while 13 shows ll_dlc, ll_crack and ll_vpn.
                if ((game_note & 4) > 0 && game_note_num < GAME_NOTE_COUNT_MAX) {
                    ll_dlc.setVisibility(View.VISIBLE);
                    game_note_num++;
                    if (ll_marginLeft == null) ll_marginLeft = ll_dlc;
                }

                if ((game_note & 8) > 0 && game_note_num < GAME_NOTE_COUNT_MAX) {
                    ll_crack.setVisibility(View.VISIBLE);
                    game_note_num++;
                    if (ll_marginLeft == null) ll_marginLeft = ll_crack;
                }

                if ((game_note & 16) > 0 && game_note_num < GAME_NOTE_COUNT_MAX) {
                    ll_beta.setVisibility(View.VISIBLE);
                    game_note_num++;
                    if (ll_marginLeft == null) ll_marginLeft = ll_beta;
                }

                if ((game_note & 32) > 0 && game_note_num < GAME_NOTE_COUNT_MAX) {
                    ll_dax.setVisibility(View.VISIBLE);
                    game_note_num++;
                    if (ll_marginLeft == null) ll_marginLeft = ll_dax;
                }

                if ((game_note & 1) > 0 && game_note_num < GAME_NOTE_COUNT_MAX) {
                    ll_vpn.setVisibility(View.VISIBLE);
                    game_note_num++;
                    if (ll_marginLeft == null) ll_marginLeft = ll_vpn;
                }

                if ((game_note & 2) > 0 && game_note_num < GAME_NOTE_COUNT_MAX) {
                    ll_google.setVisibility(View.VISIBLE);
                    game_note_num++;
                    if (ll_marginLeft == null) ll_marginLeft = ll_google;
                }
                if (ll_marginLeft != null) {//修正隐藏标签后,标签最左侧的边距
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) ll_marginLeft.getLayoutParams();
                    p.leftMargin = 0;
                    ll_marginLeft.setLayoutParams(p);
                }
            } else {
                // An empty game_note still shows ll_vpn, flush left.
                ll_vpn.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) ll_vpn.getLayoutParams();
                p.leftMargin = 0;
                ll_vpn.setLayoutParams(p);
            }
            // 默认为下载状态
            game_down.setText("下载");
            // The click listener is attached only here, so the button does nothing until initDate
            // has run with non-null data.
            rl_down.setOnClickListener(this);
            mdownloadFileInfo = FileDownloader.getDownloadFile(appInfo.getId());
            // An installed app takes priority over any download record: the button becomes a
            // launch button whatever state the download is in.
            boolean isInstall = AppUtils.checkAppInstalled(this, appInfo.getPackage_name());
            if (isInstall) {
                if (game_down != null) {
                    game_down.setText("启动");
                    game_dowm_icon.setBackgroundResource(0);
                    progressBar.setVisibility(View.GONE);
                    rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
                }
            } else if (mdownloadFileInfo != null) {
                // Maps the stored download status to the label, icon, background and progress
                // drawable. Statuses not listed keep the default download label.
                switch (mdownloadFileInfo.getmStatus()) {
                    case FileDownloadStatus.DOWNLOAD_STATUS_WAITING:
                        game_down.setText("等待中");
                        game_dowm_icon.setBackgroundResource(R.mipmap.dwon_icon_detail);
                        rl_down.setBackgroundResource(0);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
                        break;
                    case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
                        game_down.setText("下载中");
                        game_dowm_icon.setBackgroundResource(R.mipmap.pause_icon_detail);
                        rl_down.setBackgroundResource(0);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
                        // The byte sizes are cast to int for the ProgressBar, which only accepts
                        // int bounds.
                        progressBar.setMax((int) mdownloadFileInfo.getmFileSize());
                        progressBar.setProgress((int) mdownloadFileInfo.getmDownloadedSize());
                        break;
                    case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
                        game_down.setText("继续");
                        game_dowm_icon.setBackgroundResource(R.mipmap.dwon_icon_detail);
                        rl_down.setBackgroundResource(0);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_pruse_big));
                        progressBar.setMax((int) mdownloadFileInfo.getmFileSize());
                        progressBar.setProgress((int) mdownloadFileInfo.getmDownloadedSize());
                        break;
                    case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
                        // A COMPLETED download with an entry in ZipManager's map shows the
                        // installing label; without one it shows the install label.
                        if ((ZipFiles.get(appDetailInfo.getId()) != null)) {
                            game_down.setText("安装中");
                            game_dowm_icon.setBackgroundResource(0);
                            progressBar.setVisibility(View.GONE);
                            rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
                        } else {
                            game_down.setText("安装");
                            game_dowm_icon.setBackgroundResource(0);
                            progressBar.setVisibility(View.GONE);
                            rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
                        }
                        break;
                    case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
                        game_down.setText("失败");
                        game_dowm_icon.setBackgroundResource(0);
                        rl_down.setBackgroundResource(R.drawable.gdetail_down_error_bg);
                        progressBar.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }


    /**
     * Caches the last offset so that repeated callbacks with the same value do no work.
     */
    private int lastProcessStickyTranslateY = 0;

    /**
     * Moves the sticky header by translateY and picks the title text from how far it has scrolled
     * up. Integer.MIN_VALUE is ignored as a no-value signal.
     */
    private void processStickyTranslateY(int translateY) {
        if (translateY == Integer.MIN_VALUE) return;
        if (translateY == lastProcessStickyTranslateY) return;
        lastProcessStickyTranslateY = translateY;
        stickyView.setTranslationY(translateY);
        // With navh 430: translateY -500 gives 500 > 430, so the title becomes the game name; -200
        // falls to the else branch and shows the fixed details title; a positive value leaves the
        // title unchanged.
        if (-translateY > navh) {
            title_name.setText(appDetailInfo.getGame_name() + "");
        } else {
            if (translateY <= 0) {
                int alpha = 255 * (-translateY) / navh;
                if (alpha < 255) {
                    if (alpha > 250)
                        alpha = 255;
                    if (alpha != 0) {
                        try {
                            Integer.toHexString(alpha);
                        } catch (Exception e) {
                        }
                    }
                }
                title_name.setText("详情");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the screen was opened with the "flag" or "floatwindow" extra, MainActivity is
        // started before back() and false is returned, so super.onKeyDown is skipped. Otherwise
        // back() runs and the key still reaches super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyLog.e(TAG + "_KEYCODE_BACK", "KEYCODE_BACK");
            if (gamedetail_flag || floatwindow_flag) {
                Intent intent = new Intent(GameDetailActivity.this, MainActivity.class);
                startActivity(intent);
                back();
                MyLog.e(TAG + "_KEYCODE_BACK", floatwindow_flag + "");
                return false;
            }
            back();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // The intent is created on every click but used only by the division and download-manager
        // branches.
        Intent it = new Intent();
        switch (v.getId()) {
            case R.id.back:
                if (gamedetail_flag || floatwindow_flag) {
                    Intent intent = new Intent(GameDetailActivity.this, MainActivity.class);
                    startActivity(intent);
                    back();
                } else {
                    back();
                }
                break;
            case R.id.game_detail_division:
                it.setClass(this, DivisionActivity.class);
                startActivity(it);
                break;
            // Decision order: launch if installed; otherwise toast when there is no download
            // address; start a fresh download when there is no record; show the installing state
            // when ZipManager has an entry; otherwise let setBackgroundOnClickListener act on the
            // record's status.
            case R.id.rl_down:
                boolean isInstall = AppUtils.checkAppInstalled(this, appDetailInfo.getPackage_name());
                if (isInstall) {
                    try {
                        AppUtils.openApk(this, appDetailInfo.getPackage_name());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    if (StringUtils.isEmpty(appDetailInfo.getDownload_address())) {
                        Toast.makeText(this, "下载地址为空!", Toast.LENGTH_SHORT).show();
                    } else {
                        MyLog.e("down", mdownloadFileInfo + "");
                        if (mdownloadFileInfo == null) {//未下载
                            // When offline, nothing happens and no message is shown.
                            if (NetUtils.isConnected(this)) {
                                if (isclick) {
                                    // Cleared before starting so that a second tap before
                                    // onFileDownloadPrepared or a failure callback cannot start
                                    // the same download twice.
                                    isclick = false;
                                    game_down.setText("等待中");
                                    game_dowm_icon.setBackgroundResource(0);
                                    rl_down.setBackgroundResource(0);
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
                                    // The download is keyed by the app id and tagged with the
                                    // detail-page task source; the row inserted next in the
                                    // database is what updateNumber counts.
                                    FileDownloader.start(appDetailInfo.getDownload_address(), appDetailInfo.getId(), TaskSource.TASK_SOURCE_DETAIL);
                                    DBOperate.getInstance().insertDownData(appDetailInfo);
                                    StatUtils.sendStart(1, appDetailInfo.getId() + "", TaskSource.TASK_SOURCE_DETAIL, "0", "0");
                                }
                            }
                        } else if ((ZipFiles.get(appDetailInfo.getId()) != null)) {
                            game_down.setText("安装中");
                            game_dowm_icon.setBackgroundResource(0);
                            rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
                            progressBar.setVisibility(View.GONE);
                        } else {//已下载
                            setBackgroundOnClickListener(mdownloadFileInfo, appDetailInfo);
                        }
                    }
                }
                break;
            case R.id.gamedeitail_download:
                it.setClass(this, AppMangerActivity.class);
                startActivity(it);
                break;
            case R.id.search_update_again:
                // Retry hides the content, shows the loading layout and asks the details fragment
                // to reload; loadSuccess or loadFailure then switches the layouts again.
                tab_layout.setVisibility(View.GONE);
                rl_down.setVisibility(View.GONE);
                failure_layout.setVisibility(View.GONE);
                load_layout.setVisibility(View.VISIBLE);
                failorsuccess_layout.setVisibility(View.VISIBLE);
                if (gameDetailFragment != null)
                    gameDetailFragment.againConnect();
                break;
        }
    }

    /**
     * Acts on the current status of an existing download record: default starts it, downloading
     * pauses it, paused resumes it, completed installs or unpacks it, and error deletes and
     * restarts it.
     */
    private void setBackgroundOnClickListener(final DownloadFileInfo curDownloadFileInfo, final AppDetailInfo appInfo) {
        MyLog.e("errorcode", curDownloadFileInfo.getmStatus() + "");
        if (curDownloadFileInfo != null) {
            // Computed once, before the switch, for the pause and install statistics.
            String pagtype = StringUtils.getapktype(curDownloadFileInfo);
            switch (curDownloadFileInfo.getmStatus()) {
                case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
                    FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_DETAIL);
                    DBOperate.getInstance().insertDownData(appInfo);
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING://暂停下载
                    // The statistic is sent before pausing, using the speed and elapsed time read
                    // from the record at this moment.
                    StatUtils.sendPause(appInfo.getId() + "", pagtype, curDownloadFileInfo.getmInstantSpeed(), TaskSource.TASK_SOURCE_DETAIL,
                            StringUtils.getFormatSpeedOfS(curDownloadFileInfo.getmDownloadedSize(), curDownloadFileInfo.getmPastTime()));
                    FileDownloader.pause(appInfo.getId());
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED://继续下载
                    // Resume updates the label at once instead of waiting for the waiting
                    // callback; when offline the tap is ignored.
                    if (NetUtils.isConnected(this)) {
                        game_down.setText("等待中");
                        game_dowm_icon.setBackgroundResource(0);
                        rl_down.setBackgroundResource(0);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
                        FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(), TaskSource.TASK_SOURCE_DETAIL);
                    }
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED://下载完成(安装)
                    // The file name's extension chooses between handing an .apk to the installer
                    // and unpacking a .zip through ZipManager; other extensions do nothing.
                    if (curDownloadFileInfo.getmFileName().endsWith(".apk")) {
                        StatUtils.sendInstall(3, appInfo.getId() + "", pagtype);
                        AppUtils.installApk(this, curDownloadFileInfo.getmFileDir());
                    } else if (curDownloadFileInfo.getmFileName().endsWith(".zip")) {
                        try {
                            // The installing label is set only if startZip returns without
                            // throwing; on an exception the button keeps its previous look.
                            ZipManager.getInstance().startZip(curDownloadFileInfo, this);
                            game_down.setText("安装中");
                            game_dowm_icon.setBackgroundResource(0);
                            rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
                            progressBar.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_ERROR://重试
                    if (NetUtils.isConnected(this)) {
                        if (isclick) {
                            isclick = false;
                            game_down.setText("等待中");
                            game_dowm_icon.setBackgroundResource(0);
                            rl_down.setBackgroundResource(0);
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
                            // Both delete outcomes restart the download and insert the database
                            // row, so a retry goes ahead even when the old file could not be
                            // removed.
                            FileDownloader.delete(curDownloadFileInfo.getmId(), new OnDeleteDownloadFileListener() {
                                @Override
                                public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted) {
                                    FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(), TaskSource.TASK_SOURCE_DETAIL);
                                    DBOperate.getInstance().insertDownData(appInfo);
                                }

                                @Override
                                public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo) {
                                    FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(), TaskSource.TASK_SOURCE_DETAIL);
                                    DBOperate.getInstance().insertDownData(appInfo);
                                }
                            });
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onRestart() {
        MyLog.e(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        MyLog.e(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        MyLog.e(TAG, "onDestroy");
        super.onDestroy();
        try {
            FileDownloader.unregisterDownloadStatusListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        MyLog.e(TAG, "onResume");
        super.onResume();
        try {
            boolean isInstall = AppUtils.checkAppInstalled(this, appDetailInfo.getPackage_name());
            if (isInstall) {
                if (game_down != null) {
                    game_down.setText("启动");
                    game_dowm_icon.setBackgroundResource(0);
                    progressBar.setVisibility(View.GONE);
                    rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected String getMobclickAgentDesc() {

        return "";
    }

    /**
     * Each status callback refreshes the download count badge where it calls updateNumber, then
     * changes the button only when the event's app id matches the shown app, because the listener
     * receives events for every download.
     */
    @Override
    public void onFileDownloadStatusWaiting(int appId) {
        updateNumber();
        if (appDetailInfo != null && appDetailInfo.getId() == appId) {
            game_down.setText("等待中");
            game_dowm_icon.setBackgroundResource(0);
            rl_down.setBackgroundResource(0);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {
        updateNumber();
        // Storing the record here means the next click goes through setBackgroundOnClickListener
        // instead of starting a new download; resetting isclick allows clicks again.
        if (appDetailInfo != null && downFileInfo != null && appDetailInfo.getId() == downFileInfo.getmId()) {
            isclick = true;
            DBOperate.getInstance().insertDownData(appDetailInfo);
            mdownloadFileInfo = downFileInfo;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, int downloadSpeed, long remainingTime) {
        // Progress is drawn only after a record has been stored by initDate or a callback. The
        // percentage is read from mdownloadFileInfo, not from the event's own object.
        if (mdownloadFileInfo != null && downloadFileInfo != null && appDetailInfo.getId() == downloadFileInfo.getmId()) {
            isclick = true;
            if (progressBar != null) {
                progressBar.setMax((int) downloadFileInfo.getmFileSize());
                progressBar.setProgress((int) downloadFileInfo.getmDownloadedSize());
            }
            rl_down.setBackgroundResource(0);
            game_dowm_icon.setBackgroundResource(R.mipmap.pause_icon_detail);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
            // The multiply happens before the divide on long values, so for example 25 MB of 100
            // MB gives 25, not 0.
            int percent = (int) (mdownloadFileInfo.getmDownloadedSize() * 100 / mdownloadFileInfo.getmFileSize());
            game_down.setText(percent + "%");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        updateNumber();
        if (appDetailInfo != null && downloadFileInfo != null && appDetailInfo.getId() == downloadFileInfo.getmId()) {
            mdownloadFileInfo = downloadFileInfo;
            game_down.setText("继续");
            rl_down.setBackgroundResource(0);
            game_dowm_icon.setBackgroundResource(R.mipmap.dwon_icon_detail);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_pruse_big));
            progressBar.setMax((int) mdownloadFileInfo.getmFileSize());
            progressBar.setProgress((int) mdownloadFileInfo.getmDownloadedSize());
        }
    }

    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
        updateNumber();
        if (appDetailInfo != null && downloadFileInfo != null && appDetailInfo.getId() == downloadFileInfo.getmId()) {
            mdownloadFileInfo = downloadFileInfo;
            // The auto setting defaults to true when it was never saved, which shows the
            // installing label; otherwise the install label is shown.
            if ((Boolean) SPUtils.get(MyApplication.getInstance(), SPUtils.DataKey.SET_AUTO, true)) {
                game_down.setText("安装中");
            } else {
                game_down.setText("安装");
            }
            game_dowm_icon.setBackgroundResource(0);
            rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
            progressBar.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onFileDownloadStatusFailed(int appId, DownloadFileInfo downloadFileInfo, FileDownloadFailStatus failStatus) {
        updateNumber();
        if (appDetailInfo != null && appDetailInfo.getId() == appId) {
            isclick = true;
            // A failure with a record is shown like a pause, with a resume label and the partial
            // progress; a failure without one shows the failed label and hides the bar.
            if (downloadFileInfo != null) {
                mdownloadFileInfo = downloadFileInfo;
                game_down.setText("继续");
                rl_down.setBackgroundResource(0);
                game_dowm_icon.setBackgroundResource(R.mipmap.dwon_icon_detail);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_pruse_big));
                progressBar.setMax((int) mdownloadFileInfo.getmFileSize());
                progressBar.setProgress((int) mdownloadFileInfo.getmDownloadedSize());
            } else {
                game_down.setText("失败");
                game_dowm_icon.setBackgroundResource(R.mipmap.dwon_icon_detail);
                rl_down.setBackgroundResource(R.drawable.gdetail_down_xiazai_bg);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts the rows returned by queryDowningDate and shows the number on the download-manager
     * badge, hiding the badge when the result is null or empty.
     */
    private void updateNumber() {
        List<AppDetailInfo> appDetailInfos = DBOperate.getInstance().queryDowningDate();
        if (appDetailInfos != null && appDetailInfos.size() > 0) {
            down_number.setVisibility(View.VISIBLE);
            down_number.setText(appDetailInfos.size() + "");
        } else {
            down_number.setVisibility(View.GONE);
        }
    }

    /**
     * Wires both fragments to processStickyTranslateY and lets them ask which page is current. It
     * needs the fragments created in initView, so it must not run before that.
     */
    private void initScroll() {
        scrollListener = new StickyScrollCallBack() {
            @Override
            public void onScrollChanged(int translateY) {
                processStickyTranslateY(translateY);
            }

            @Override
            public int getCurrentViewpagerItem() {
                return viewpager.getCurrentItem();
            }
        };
        gameDetailFragment.setScrollCallBack(scrollListener);
        cdKeyGameFragment.setScrollCallBack(scrollListener);
    }

    /**
     * Calls initScroll, so header scrolling is connected only once loading has succeeded; it then
     * reveals the tabs and the download button and hides the loading/failure container.
     */
    public void loadSuccess() {
        initScroll();
        tab_layout.setVisibility(View.VISIBLE);
        rl_down.setVisibility(View.VISIBLE);
        failorsuccess_layout.setVisibility(View.GONE);
    }

    /**
     * Hides the content and the download button and shows the failure layout with its retry
     * control, which onClick handles as search_update_again.
     */
    public void loadFailure() {
        tab_layout.setVisibility(View.GONE);
        rl_down.setVisibility(View.GONE);
        failure_layout.setVisibility(View.VISIBLE);
        load_layout.setVisibility(View.GONE);
        failorsuccess_layout.setVisibility(View.VISIBLE);
    }
}
