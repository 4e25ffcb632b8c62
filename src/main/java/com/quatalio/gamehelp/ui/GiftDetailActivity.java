/*
 * Shows one gift bag's details, lets the user claim or reuse its activation code, and drives the
 * download and install of the game the gift belongs to. onCreate calls initView, which fills the
 * header from the GiftInfo passed in the intent and then calls getInfo to fetch full details from
 * the server. The response fills the rest of the page, picks the claim button's label from the
 * local database, stores appDetailInfo, registers this activity as a download status listener, and
 * calls initDownState. The download button, onResume and the download callbacks all read
 * appDetailInfo, mdownloadFileInfo and isclick, so they act only after a successful response. The
 * claim button's current label decides what a tap on it does.
 */
package com.quatalio.gamehelp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.quatalio.gamehelp.adapter.GiftDetailAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.GiftInfo;
import com.quatalio.gamehelp.bean.GiftInfoList;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.defines.TaskSource;
import com.quatalio.gamehelp.dialog.GameCdKeyDialog;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.CopyPaste;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.SPUtils;
import com.quatalio.gamehelp.utils.StatUtils;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.TimeUtil;
import com.quatalio.gamehelp.utils.ViewManager;
import com.quatalio.gamehelp.utils.ZipManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.List;

/**
 * The activity is its own click handler for every clickable view and its own download status
 * listener. It receives download callbacks only between the register call in getInfo's response
 * and the unregister call in onDestroy.
 */
public class GiftDetailActivity extends BaseActivity implements View.OnClickListener, OnFileDownloadStatusListener {

    protected static final String TAG = "GiftDetailActivity";
    private TextView giftname;
    private TextView numb;
    private TextView starttime;
    private TextView time;
    private TextView get;
    private TextView endtime;
    private TextView intro;
    private TextView method;
    private TextView samegift;
    private ImageView game_img;
    private TextView game_name;
    private ListView listView;
    private LinearLayout down_layout;
    /**
     * Formatted end time taken from the intent's GiftInfo. getInfo compares it with "已过期" to
     * choose the claim label, and it stays null when the intent carries no end time.
     */
    private String dates;
    /**
     * Last server response. It is null until a getInfo call succeeds, which is why the click
     * handlers check it first.
     */
    private GiftInfoList giftinfo;
    /**
     * Code response from the latest claim request; the dialog buttons read its key.
     */
    private NameGame namegame;
    private GiftDetailAdapter giftDetailAdapter;
    private LinearLayout contnt_layout;
    private RelativeLayout failure_layout,load_layout;
    private TextView again_request;
    /**
     * Gift id from the intent, reused by the retry button and by the claim broadcast; it stays 0
     * when the intent has no GiftInfo.
     */
    private int giftId;
    private RelativeLayout prefix_layout,gift_detail_download;
    DisplayImageOptions options;
    private RelativeLayout rl_down;
    private ProgressBar progressBar;
    private TextView game_down;
    /**
     * Map from ZipManager keyed by app id; an entry for this app makes initDownState and onClick
     * show "安装中" instead of offering install.
     */
    private SparseArray<DownloadFileInfo> ZipFiles;
    private TextView down_number;
    /**
     * Key found in the local database by the "使用" branch of onClick and copied by its confirm
     * button; it is only ever assigned, never reset, here.
     */
    private String giftKey = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_detail);
        // initView wires the views and may start the network fetch, so the layout has to be set
        // before it runs.
        initView();
    }

    /**
     * Looks up views, attaches listeners, and, only when the intent carries a GiftInfo, fills the
     * header, sends the view statistic and starts getInfo. listView is assigned only inside that
     * branch.
     */
    private void initView() {
        again_request = (TextView) findViewById(R.id.search_update_again);
        again_request.setOnClickListener(this);
        contnt_layout = (LinearLayout) findViewById(R.id.content_layout);
        failure_layout = (RelativeLayout) findViewById(R.id.failure);
        load_layout = (RelativeLayout) findViewById(R.id.loading);

        gift_detail_download = (RelativeLayout) findViewById(R.id.gift_detail_download_layout);
        down_layout = (LinearLayout) findViewById(R.id.gamedeitail_download);
        down_layout.setOnClickListener(this);
        down_number = (TextView) findViewById(R.id.down_number);
        // Needs down_number from the line above; shows how many downloads the database lists as in
        // progress.
        updateNumber();
        findViewById(R.id.back_btn).setOnClickListener(this);
        rl_down = (RelativeLayout) findViewById(R.id.rl_down);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        game_down = (TextView) findViewById(R.id.game_dowm);
        ZipFiles = ZipManager.getInstance().getZipFiles();

        game_img = (ImageView) findViewById(R.id.img);
        game_name = (TextView) findViewById(R.id.game_detail_gn);
        giftname = (TextView) findViewById(R.id.game_detail_jieri);
        numb = (TextView) findViewById(R.id.game_detail_numb);
        time = (TextView) findViewById(R.id.game_detail_time);
        get = (TextView) findViewById(R.id.game_detail_get);
        get.setOnClickListener(this);
        starttime = (TextView) findViewById(R.id.game_detail_bt);
        endtime = (TextView) findViewById(R.id.game_detail_ot);
        intro = (TextView) findViewById(R.id.game_detail_js);
        method = (TextView) findViewById(R.id.game_detail_umethod);
        samegift = (TextView) findViewById(R.id.giftdetail_group_text);
        prefix_layout= (RelativeLayout) findViewById(R.id.gift_detail_bglayout);
        options = MyApplication.getInstance().getOptions();
        // The extra named "gift_id" holds a whole GiftInfo parcelable rather than a number; the
        // numeric id is read from it.
        if (getIntent().getParcelableExtra("gift_id") != null) {
            GiftInfo info = getIntent().getParcelableExtra("gift_id");
            giftId = info.getId();
            game_name.setText(info.getGame_name());
            giftname.setText(info.getGiftbag_name());
            // Shows the used share with a percent sign, for example 40 becomes "40%".
            numb.setText(info.getUsed() + "%");
            if (info.getGame_icon() != null) {
                ImageLoader.getInstance().displayImage(info.getGame_icon(), game_img);
            }
            if (info.getEndtime() != null) {
                // The end time string goes through Long.parseLong, so a non-numeric value throws
                // NumberFormatException here; the formatted result is kept in dates for getInfo.
                dates = TimeUtil.converTime(Long.parseLong(info.getEndtime()));
                time.setText(dates);
            }
            String source=getIntent().getStringExtra("source");
            // Sends a detail-view statistic with type 2, the gift id and the caller's "source"
            // extra, which is null when the caller set none.
            StatUtils.sendDetail(2,""+giftId,source);
            getInfo("" + giftId);
            listView = (ListView) findViewById(R.id.gift_detail_list);
            listView.setFocusable(false);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap on a related gift calls back() and then opens a new detail page for
                    // that entry with source "6". position indexes the same list that getInfo
                    // passed to the adapter.
                    if (giftinfo != null)
                        if (giftinfo.getList() != null) {
                            MyLog.e(TAG, "" + ViewManager.INSTANCE.getCurActivity());
                            back();
                            Intent i = new Intent(GiftDetailActivity.this, GiftDetailActivity.class);
                            i.putExtra("gift_id", giftinfo.getList().get(position));
                            i.putExtra("source","6");
                            GiftDetailActivity.this.startActivity(i);
                        }
                }
            });

        }
    }

    /**
     * Fetches gift details by id with an asynchronous GET. The error callback shows only the
     * failure layout. The response callback shows the content and download bar, then fills them
     * from the result.
     */
    public void getInfo(String id) {
        // The id is appended to the query string as given; callers pass the numeric id converted
        // to a string.
        OkHttpClientManager.getAsyn("http://api.store.example/gift/info?id=" + id,
                new OkHttpClientManager.ResultCallback<GiftInfoList>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.e("error", "" + request.toString());
                        // Hides loading, content and download bar and shows the failure layout,
                        // whose search_update_again view calls getInfo again.
                        load_layout.setVisibility(View.GONE);
                        failure_layout.setVisibility(View.VISIBLE);
                        contnt_layout.setVisibility(View.GONE);
                        gift_detail_download.setVisibility(View.GONE);
                    }
                    @Override
                    public void onResponse(GiftInfoList giftInfoList) {
                        load_layout.setVisibility(View.GONE);
                        failure_layout.setVisibility(View.GONE);
                        contnt_layout.setVisibility(View.VISIBLE);
                        gift_detail_download.setVisibility(View.VISIBLE);
                        // Stored even when null; the content layout is already visible at that
                        // point, but nothing below fills it without info.
                        giftinfo = giftInfoList;
                        if (giftinfo != null) {
                            if (giftinfo.getInfo() != null) {
                                MyLog.e("Activityid", "" + giftinfo.getInfo().getId());
                                get.setVisibility(View.VISIBLE);
                               // A saved database row for this gift means a code was already
                               // claimed, so the button reads "使用" and a tap shows the stored key.
                               GiftInfo savedGift =  DBOperate.getInstance().queryGift(
                                       giftinfo.getInfo().getId());
                                if (savedGift!=null){
                                    get.setVisibility(View.VISIBLE);
                                    get.setText("使用");
                                }

                                // Traced cases with no saved row: used "0" and dates not "已过期"
                                // (null included) shows "淘号". used "0" with dates "已过期" falls to
                                // the second branch and hides the button. used "50" with dates
                                // "已过期" also hides it. used "50" with dates not expired matches
                                // neither branch, so the label keeps whatever it already shows.
                                if (savedGift == null && ("0").equals(giftinfo.getInfo().getUsed())
                                        && !"已过期".equals(dates)) {
                                    get.setVisibility(View.VISIBLE);
                                    get.setText("淘号");
                                } else if (savedGift == null &&
                                        (("0").equals(giftinfo.getInfo().getUsed())
                                        ||dates!=null&&dates.equals("已过期"))) {
                                    get.setVisibility(View.INVISIBLE);
                                    get.setText("领取");
                                }
                                if (giftinfo.getInfo().getStarttime() != null) {
                                    // Start and end times arrive as numeric strings;
                                    // Long.parseLong turns them into longs for TimeUtil.getTime,
                                    // and a null value leaves the field untouched.
                                    starttime.setText(TimeUtil.getTime(
                                            Long.parseLong(giftinfo.getInfo().getStarttime())));
                                }
                                if (giftinfo.getInfo().getEndtime() != null) {
                                    endtime.setText(TimeUtil.getTime(
                                            Long.parseLong(giftinfo.getInfo().getEndtime())));
                                }
                                method.setText(giftinfo.getInfo().getUse_way());
                                intro.setText(giftinfo.getInfo().getIntro());
                                // Related gifts fill the list only when there is at least one;
                                // otherwise the "same gift" header is hidden.
                                if (giftinfo.getList() != null && giftinfo.getList().size()>0) {
                                    giftDetailAdapter = new GiftDetailAdapter(GiftDetailActivity.this, giftinfo.getList());
                                    listView.setAdapter(giftDetailAdapter);
                                }else{
                                    samegift.setVisibility(View.GONE);
                                }
                                // appDetailInfo is assigned only here. initDownState, the rl_down
                                // tap and onResume all read it, so they depend on a prior
                                // successful response.
                                appDetailInfo = giftinfo.getGame_info();
                                // 页面已离开时不再注册（onDestroy 已注销过）
                                if (!isFinishing()) {
                                    FileDownloader.registerDownloadStatusListener(GiftDetailActivity.this);
                                }
                                game_down.setText("下载");
                                // The download button gets its listener only once the game info is
                                // known, so taps on it before that do nothing.
                                rl_down.setOnClickListener(GiftDetailActivity.this);
                                initDownState();
                            }
                        }
                    }

                }
        );
    }

    private AppDetailInfo appDetailInfo;

    /**
     * Maps the app's current state onto the download button. An installed app always shows "启动",
     * whatever the download record says. Without a record, the "下载" label set just before stays.
     * Statuses not listed in the switch leave the label as it is.
     */
    private void initDownState() {
        // Record looked up by app id and cached in mdownloadFileInfo. onClick uses it to choose
        // between starting a new download and setBackgroundOnClickListener.
        mdownloadFileInfo = FileDownloader.getDownloadFile(appDetailInfo.getId());
        boolean isInstall = AppUtils.checkAppInstalled(this, appDetailInfo.getPackage_name());
        if (isInstall) {
            if (game_down != null) {
                game_down.setText("启动");
                progressBar.setVisibility(View.GONE);
                rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
            }
        } else {
            MyLog.e("mdownloadFileInfo",""+mdownloadFileInfo);
            if (mdownloadFileInfo != null) {
                switch (mdownloadFileInfo.getmStatus()){
                    case FileDownloadStatus.DOWNLOAD_STATUS_WAITING:// 等待中
                        game_down.setText("等待中");
                        // Clears the button background while the progress bar shows the waiting or
                        // downloading state.
                        rl_down.setBackgroundResource(0);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
                        break;
                    case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:// 下载中
                        game_down.setText("下载中");
                        rl_down.setBackgroundResource(0);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
                        // Long sizes are narrowed to int for the ProgressBar; values up to
                        // Integer.MAX_VALUE, about 2 GiB, pass unchanged.
                        progressBar.setMax((int) mdownloadFileInfo.getmFileSize());
                        progressBar.setProgress((int) mdownloadFileInfo.getmDownloadedSize());
                        break;
                    case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:// 暂停中
                        game_down.setText("继续");
                        rl_down.setBackgroundResource(0);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_pruse_big));
                        progressBar.setMax((int) mdownloadFileInfo.getmFileSize());
                        progressBar.setProgress((int) mdownloadFileInfo.getmDownloadedSize());
                        break;
                    case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:// 下载完成
                        // A completed download with a ZipFiles entry is being unpacked, shown as
                        // "安装中"; without an entry the user is offered "安装".
                        if (ZipFiles.get(appDetailInfo.getId()) != null) {
                            game_down.setText("安装中");
                            progressBar.setVisibility(View.GONE);
                            rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
                        } else {
                            game_down.setText("安装");
                            progressBar.setVisibility(View.GONE);
                            rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
                        }
                        break;
                    case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:// 下载失败
                        game_down.setText("失败");
                        rl_down.setBackgroundResource(R.drawable.gdetail_down_error_bg);
                        progressBar.setVisibility(View.GONE);
                        break;
                }
            }
        }
    }

    /**
     * Blocks repeated start taps: a start clears it, and the prepared, downloading and failed
     * callbacks for this app set it back to true. If none of those arrives, further start taps are
     * ignored.
     */
    private boolean isclick = true;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_down:
                // An installed app is launched instead of downloaded; any exception from openApk
                // is only printed.
                boolean isInstall = AppUtils.checkAppInstalled(this, appDetailInfo.getPackage_name());
                if (isInstall) {
                    try {
                        AppUtils.openApk(this, appDetailInfo.getPackage_name());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // An empty download address only shows a toast; nothing is started.
                    if (StringUtils.isEmpty(appDetailInfo.getDownload_address())) {
                        Toast.makeText(this, "下载地址为空!", Toast.LENGTH_SHORT).show();
                    } else {
                        // No record yet: a download starts only with a network connection and
                        // isclick set, otherwise the tap is silently ignored. The waiting state is
                        // drawn at once, before any callback, and the app is saved to the database
                        // and a start statistic is sent.
                        if (mdownloadFileInfo == null) {
                            if (NetUtils.isNet(this) && isclick) {
                                isclick = false;
                                game_down.setText("等待中");
                                rl_down.setBackgroundResource(0);
                                progressBar.setVisibility(View.VISIBLE);
                                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
                                FileDownloader.start(appDetailInfo.getDownload_address(), appDetailInfo.getId(), TaskSource.TASK_SOURCE_GIFT_DETAIL);
                                DBOperate.getInstance().insertDownData(appDetailInfo);
                                StatUtils.sendStart(1, "" + appDetailInfo.getId(),
                                        TaskSource.TASK_SOURCE_GIFT_DETAIL, "0", "0");
                            }
                        } else {
                            // While a zip for this app is being unpacked, a tap only redraws
                            // "安装中". Otherwise the record's status decides the action in
                            // setBackgroundOnClickListener.
                            if (ZipFiles.get(appDetailInfo.getId()) != null) {
                                game_down.setText("安装中");
                                rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
                                progressBar.setVisibility(View.GONE);
                            } else {
                                setBackgroundOnClickListener(mdownloadFileInfo,appDetailInfo);
                            }
                        }
                    }
                }
                break;
            case R.id.gamedeitail_download:
                Intent it = new Intent();
                it.setClass(this, AppMangerActivity.class);
                startActivity(it);
                break;
            case R.id.back_btn:
                back();
                break;
            // What the claim button does depends on its current text, which getInfo and the claim
            // callbacks set.
            case R.id.game_detail_get:
                final GameCdKeyDialog.Builder builder = new GameCdKeyDialog.Builder(this);
                if (((TextView) v).getText().toString().equals("领取")|| ((TextView) v).getText().toString().equals("淘号")) {
                    // The button stays unclickable until one of the request callbacks below turns
                    // it back on, so one tap sends only one claim request.
                    get.setClickable(false);
                    MyLog.e("aaaaaaaaaaa", "");
                    if (giftinfo != null && giftinfo.getInfo() != null) {
                        OkHttpClientManager.getAsyn("http://api.store.example/game/giftcode?id="
                                + giftinfo.getInfo().getId(), new OkHttpClientManager.ResultCallback<NameGame>() {
                            @Override
                            public void onError(Request request, Exception e) {
                                get.setClickable(true);
                                MyLog.e("NewestGiftFragment", "" + request.toString());
                                Toast.makeText(GiftDetailActivity.this, "领取失败", Toast.LENGTH_SHORT).show();
                                // On a failed request, a background thread sends a report through
                                // RequestUrl.getGiftGet with 2 as the last argument. The
                                // one-argument getAsyn overload declares IOException, which is
                                // only printed.
                                new Thread() {
                                    public void run() {
                                        super.run();
                                        String url=RequestUrl.getGiftGet(giftinfo.getInfo().getGame_id(),
                                                giftinfo.getInfo().getId(),2);
                                        try {
                                            OkHttpClientManager.getAsyn(url);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            }

                            @Override
                            public void onResponse(final NameGame nameGame) {
                                get.setClickable(true);
                                MyLog.e("getGiftCode", "" + (nameGame == null ? null : nameGame.getKey()));
                                namegame = nameGame;
                                // A non-null key counts as a successful claim. A missing response
                                // or missing key shows the "no codes left" toast and sends the
                                // report with 2.
                                if (namegame != null && namegame.getKey() != null) {
                                    if (giftinfo!=null&&giftinfo.getInfo()!=null){
                                        // Broadcasts action "ACTION_NAME" with the gift id as a
                                        // string and the new used value, for any receiver
                                        // registered for that action.
                                        Intent intent = new Intent("ACTION_NAME");
                                        intent.putExtra("id",""+giftId);
                                        intent.putExtra("numb",namegame.getUsed());
                                        sendBroadcast(intent);
                                    }
                                    numb.setText(namegame.getUsed() + "%");
                                    MyLog.e("nubbbbbbbb", "" + namegame.getUsed());
                                    MyLog.e("iddddddddd", "" + namegame.getId());
                                    builder.setTitle("领取成功");
                                    builder.setMessage(namegame.getKey());
                                    // Copies the key and used value into the response's GiftInfo
                                    // and saves it. queryGift in getInfo and queryGiftDate in the
                                    // "使用" branch later find this row.
                                    GiftInfo g = giftinfo.getInfo();
                                    g.setKey(namegame.getKey());
                                    g.setUsed(namegame.getUsed());
                                    DBOperate.getInstance().insertGiftData(g);
                                    // Both dialog buttons set the clicked label to "使用", as the
                                    // line after show() also does, so the next tap takes the reuse
                                    // branch.
                                    builder.setPositiveButton("确认并复制", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //点击设定选项时触发的事件
                                            ((TextView) v).setText("使用");
                                            if (namegame.getKey() != null) {
                                                CopyPaste.copy(namegame.getKey(), GiftDetailActivity.this);
                                                MyLog.e("CopyPaste", "" + namegame.getKey());
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //点击取消按钮
                                            ((TextView) v).setText("使用");
                                            MyLog.e("unCopyPaste", "" + namegame.getKey());
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.create().show();
                                    get.setText("使用");
                                    // After a successful claim, a background thread sends the
                                    // report with 1 as the last argument.
                                    new Thread(){
                                        @Override
                                        public void run() {
                                            super.run();
                                            String url=RequestUrl.getGiftGet(giftinfo.getInfo().getGame_id(),
                                                    giftinfo.getInfo().getId(),1);
                                            try {
                                                OkHttpClientManager.getAsyn(url);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }.start();
                                } else {
                                    Toast.makeText(GiftDetailActivity.this, "您来晚了！激活码已经木有了《@_@》", Toast.LENGTH_SHORT).show();
                                    new Thread(){
                                        @Override
                                        public void run() {
                                            super.run();
                                            String url=RequestUrl.getGiftGet(giftinfo.getInfo().getGame_id(),
                                                    giftinfo.getInfo().getId(),2);
                                            try {
                                                OkHttpClientManager.getAsyn(url);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }.start();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(this, "领取失败", Toast.LENGTH_SHORT).show();
                    }
                } else if (((TextView) v).getText().toString().equals("使用")) {
                    MyLog.e("dddddddddddd", "");
                    /*获取本地数据库*/
                    List<GiftInfo> gift = DBOperate.getInstance().queryGiftDate();
                    if (gift!=null && gift.size() > 0) {
                        for (GiftInfo g : gift) {
                            if (g.getId() == giftinfo.getInfo().getId()) {
                               builder.setMessage(g.getKey());
                                MyLog.e("shiyong",""+g.getKey());
                                 giftKey = g.getKey();
                            }
                        }
                    }
                    builder.setTitle("领取成功");

                        builder.setPositiveButton("确认并复制", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //点击设定选项时触发的事件
                                if (giftKey!= null&&giftKey.length() > 0) {
                                    CopyPaste.copy(giftKey, GiftDetailActivity.this);
                                    MyLog.e("shiyongCopyPaste", "" + giftKey);
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //点击取消按钮
                                dialog.dismiss();
                            }
                        });
                    builder.create().show();
                }
                break;
            case R.id.search_update_again:
                // The request is issued first and the loading state drawn after it; the callbacks
                // later replace that state.
                getInfo(""+giftId);
                failure_layout.setVisibility(View.GONE);
                load_layout.setVisibility(View.VISIBLE);
                contnt_layout.setVisibility(View.GONE);
                gift_detail_download.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Latest download record for this app. initDownState and the prepared, paused, completed and
     * failed callbacks set it, and null means no download has been seen yet.
     */
    DownloadFileInfo mdownloadFileInfo=null;
    /**
     * Acts on a tap when a record already exists, by its status. Downloading pauses and sends
     * pause statistics. Paused resumes when there is network. Completed installs an .apk or
     * unpacks a .zip. Error deletes the record and starts over. Waiting and other statuses do
     * nothing.
     */
    private void setBackgroundOnClickListener(DownloadFileInfo curDownloadFileInfo, AppDetailInfo appInfo) {
            if (curDownloadFileInfo!= null) {
                String pagtype = StringUtils.getapktype(curDownloadFileInfo);
                switch (curDownloadFileInfo.getmStatus()){
                    case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:// 下载中
                        // The pause statistic carries the instant speed and an average speed
                        // derived from downloaded size and elapsed time.
                        StatUtils.sendPause(""+appInfo.getId(), pagtype, curDownloadFileInfo.getmInstantSpeed(), TaskSource.TASK_SOURCE_GIFT_DETAIL, StringUtils.getFormatSpeedOfS(curDownloadFileInfo.getmDownloadedSize(), curDownloadFileInfo.getmPastTime()));
                        FileDownloader.pause(curDownloadFileInfo.getmId());
                        break;
                    case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:// 暂停中
                        if (NetUtils.isNet(this)) {
                            game_down.setText("等待中");
                            rl_down.setBackgroundResource(0);
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
                            // Resuming reuses the record's own URL and id, not appInfo's current
                            // download address.
                            FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_GIFT_DETAIL);
                        }
                        break;
                    case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:// 下载完成
                        // The install path is chosen by file name suffix; other suffixes do
                        // nothing, and exceptions from either path are swallowed.
                        if (curDownloadFileInfo.getmFileName().endsWith(".apk")) {
                            try {
                                StatUtils.sendInstall(3, ""+appInfo.getId(), pagtype);
                                AppUtils.installApk(this, curDownloadFileInfo.getmFileDir());
                            } catch (Exception e) {
                            }
                        } else if (curDownloadFileInfo.getmFileName().endsWith(".zip")) {
                            try{
                                ZipManager.getInstance().startZip(curDownloadFileInfo, this);
                                game_down.setText("安装中");
                                rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
                                progressBar.setVisibility(View.GONE);
                            }catch (Exception e ){}
                        }
                        break;
                    case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:// 下载失败
                        if (NetUtils.isNet(this) && isclick) {
                            isclick = false;
                            game_down.setText("等待中");
                            rl_down.setBackgroundResource(0);
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
                            // Both delete outcomes start a new download of appInfo's address and
                            // save the app again, so a failed delete still restarts the download.
                            FileDownloader.delete(curDownloadFileInfo.getmId(), new OnDeleteDownloadFileListener() {
                                @Override
                                public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted) {
                                    FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(), TaskSource.TASK_SOURCE_GIFT_DETAIL);
                                    DBOperate.getInstance().insertDownData(appInfo);
                                }

                                @Override
                                public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo) {
                                    FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(), TaskSource.TASK_SOURCE_GIFT_DETAIL);
                                    DBOperate.getInstance().insertDownData(appInfo);
                                }
                            });
                        }
                        break;
                }
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops download callbacks after the activity is gone; this pairs with the isFinishing
        // check before registering in getInfo.
        FileDownloader.unregisterDownloadStatusListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            boolean isInstall = AppUtils.checkAppInstalled(this, appDetailInfo.getPackage_name());
            if (isInstall && game_down != null) {
                game_down.setText("启动");
                progressBar.setVisibility(View.GONE);
                rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected String getMobclickAgentDesc() {
        return "礼包详情";
    }

    //*****************************************下载状态监听*****************************************

    @Override
    public void onFileDownloadStatusWaiting(int appId) {
        // The download badge is refreshed for any app; the button changes only when the id matches
        // this page's game.
        updateNumber();
        if(appDetailInfo!=null&&appDetailInfo.getId()==appId){
            game_down.setText("等待中");
            rl_down.setBackgroundResource(0);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
        }
    }

    @Override
    public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {
        updateNumber();
        if(appDetailInfo!=null&&downFileInfo!=null&&appDetailInfo.getId()==downFileInfo.getmId()){
            isclick = true;
            DBOperate.getInstance().insertDownData(appDetailInfo);
            mdownloadFileInfo=downFileInfo;
        }
    }

    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, int downloadSpeed, long remainingTime) {
        // Progress updates are ignored until mdownloadFileInfo is set, for example by the prepared
        // callback.
        if(mdownloadFileInfo!=null&&downloadFileInfo!=null
                &&appDetailInfo.getId()==downloadFileInfo.getmId()){
            isclick = true;
            if (progressBar != null) {
                progressBar.setMax((int) downloadFileInfo.getmFileSize());
                progressBar.setProgress((int) downloadFileInfo.getmDownloadedSize());
            }
            rl_down.setBackgroundResource(0);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_big));
            // The percentage uses the cached mdownloadFileInfo, and 100L keeps the product in long
            // range. For example, 30,000,000 of 120,000,000 bytes gives 3,000,000,000 /
            // 120,000,000 = 25, shown as "25%".
            int perc = (int) (mdownloadFileInfo.getmDownloadedSize() * 100L / mdownloadFileInfo.getmFileSize());
            game_down.setText(perc + "%");
        }
    }

    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        updateNumber();
        if(appDetailInfo!=null&&downloadFileInfo!=null&&appDetailInfo.getId()==downloadFileInfo.getmId()){
            mdownloadFileInfo=downloadFileInfo;
            game_down.setText("继续");
            rl_down.setBackgroundResource(0);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_pruse_big));
            progressBar.setMax((int) mdownloadFileInfo.getmFileSize());
            progressBar.setProgress((int) mdownloadFileInfo.getmDownloadedSize());
        }
    }

    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
        updateNumber();
        if(appDetailInfo!=null&&downloadFileInfo!=null&&appDetailInfo.getId()==downloadFileInfo.getmId()){
            mdownloadFileInfo=downloadFileInfo;
            // The SET_AUTO preference defaults to true when unset. True shows "安装中", false offers
            // "安装".
            boolean isSilentInstall = (Boolean) SPUtils.get(MyApplication.getInstance(), SPUtils.DataKey.SET_AUTO, true);
            if (isSilentInstall) {
                game_down.setText("安装中");
            } else {
                game_down.setText("安装");
            }
            rl_down.setBackgroundResource(R.drawable.gdetail_down_anzhuang_bg);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFileDownloadStatusFailed(int appId, DownloadFileInfo downloadFileInfo, FileDownloadFailStatus failStatus) {
       updateNumber();
        if(appDetailInfo!=null&&!StringUtils.isEmpty(appDetailInfo.getDownload_address())
                &&appDetailInfo.getId()==appId){
            isclick = true;
            if (downloadFileInfo != null) {
                mdownloadFileInfo=downloadFileInfo;
                game_down.setText("继续");
                rl_down.setBackgroundResource(0);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.gdetail_progressbar_pruse_big));
                progressBar.setMax((int) mdownloadFileInfo.getmFileSize());
                progressBar.setProgress((int) mdownloadFileInfo.getmDownloadedSize());
            }else{
                game_down.setText("失败");
                rl_down.setBackgroundResource(R.drawable.gdetail_down_xiazai_bg);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Counts the rows queryDowningDate returns and shows the number on the badge, or hides the
     * badge when the list is null or empty; initView and most download callbacks call it.
     */
    private void updateNumber() {
        List<AppDetailInfo> info = DBOperate.getInstance().queryDowningDate();
        if (info!=null && info.size() > 0) {
            down_number.setVisibility(View.VISIBLE);
            down_number.setText(""+info.size());
        } else {
            down_number.setVisibility(View.GONE);
        }
    }

}
