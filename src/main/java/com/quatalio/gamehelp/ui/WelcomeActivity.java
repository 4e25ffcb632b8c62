/*
 * Runs the splash screen: it either goes straight to MainActivity or shows a full-screen splash ad
 * (a still image or a GIF) with a countdown, then opens MainActivity. onCreate loads the last ad
 * stored in SPUtils and asks for storage and phone-state permissions on Android M and later.
 * afterPermissionShowImg then chooses between a direct jump and initLoad, which shows the cached
 * ad, fetches a new one, or both. The Handler drives the one-second countdown and a 5 s fallback,
 * and the click handlers end the page early. A per-process lifecycle callback starts this page
 * again, flagged as a warm start, when the app comes back from the background, and each statistics
 * call reports warm or cold start from that flag.
 */
package com.quatalio.gamehelp.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.Advertisement;
import com.quatalio.gamehelp.bean.Head;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.SPUtils;
import com.quatalio.gamehelp.utils.StatConstant;
import com.quatalio.gamehelp.utils.StatUtils;
import com.meituan.android.walle.WalleChannelReader;
import com.squareup.okhttp.Request;

import java.io.File;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These three constants are only Handler message codes, not durations; the delays are the
     * separate 1000 and 5000 ms literals passed when the messages are posted.
     */
    private static final int SHOW_DEFAULT_TIME = 1000;
    private static final int GO_GAME = 2000;
    private static final int DEFAULT_TIME = 3000;
    private String TAG = "WelcomeActivity";

    /**
     * These fields hold a copy of the last ad stored in SPUtils and are filled once in onCreate.
     * The times are Unix seconds, type 1 is a still image and 2 a GIF, buttonType 1 is a countdown
     * label and 2 a countdown with skip, and countTime is the countdown length in seconds.
     */
    private int advertId;
    private int expiredTime;
    private String url;
    private int type;
    private int action;
    private String target;
    private String packageName;
    private int showTime;
    private int buttonType;
    private int countTime;

    /**
     * Set between onPause and onResume so the countdown stops ticking while the page is not in
     * front.
     */
    private boolean isActivityPause = false;

    ImageView ad_img;
    private TextView count_down;


    /**
     * The ad from the latest successful fetch, read when isNewad is true. isShowad becomes true
     * once a resource is on screen, isNewad picks the fetched ad over the cached fields,
     * isNullData records a failed or empty fetch, and isDefaultJump records that the 5 s fallback
     * has already opened MainActivity.
     */
    private Advertisement advertisement;
    private int currentTime;
    private boolean isShowad = false;
    private boolean isNewad = false;
    private boolean isNullData = false;
    private boolean isDefaultJump = false;
    private boolean isHotsplash = false;  //标识是否是热启动
    /**
     * Seconds left in the countdown. loadResSuccess sets it from the ad's count time, or to 3 when
     * that is zero or negative.
     */
    private int show_default_time = 3;

    /**
     * A single Handler runs all three flows on the main thread: the countdown tick, the end-of-ad
     * jump and the 5 s fallback. The private startActivity(Class) removes all three messages so
     * that only one of them can open MainActivity.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_DEFAULT_TIME:
                    // While paused the tick is posted again without decrementing, so the countdown
                    // freezes and resumes at the same value.
                    if (isActivityPause) {
                        handler.sendEmptyMessageDelayed(SHOW_DEFAULT_TIME, 1000);
                        break;
                    }

                    // The count reaches zero one tick after the label shows "1s". For example,
                    // with a count time of 5 the labels read 5s to 1s at seconds 0 to 4, and the
                    // jump is posted at second 5.
                    if (show_default_time == 0) {
                        MyLog.e(TAG, "发送无点击自动进入游戏统计");
                        handler.sendEmptyMessage(GO_GAME);
                        if (isNewad) {
                            sendAdvertParam(advertisement.getAction(), StatConstant.SPLASH_ADVERT_TYPE_AUTO_CLOSE);
                        } else {
                            sendLoadAdvertParam(action, StatConstant.SPLASH_ADVERT_TYPE_AUTO_CLOSE);
                        }
                    } else {
                        // Fetched and cached ads use different button-type sources. A button type
                        // other than 1 or 2 leaves the label unchanged, but the count still
                        // decreases.
                        if (isNewad) {
                            if (advertisement.getButtonType() == 1) {
                                count_down.setText(show_default_time + "s");
                            } else if (advertisement.getButtonType() == 2) {
                                count_down.setText(show_default_time + "s 跳过");
                            }
                            show_default_time--;
                        } else {
                            if (buttonType == 1) {
                                count_down.setText(show_default_time + "s");
                            } else if (buttonType == 2) {
                                count_down.setText(show_default_time + "s 跳过");
                            }
                            show_default_time--;
                        }
                        handler.sendEmptyMessageDelayed(SHOW_DEFAULT_TIME, 1000);
                    }
                    break;


                // Opens MainActivity through the private overload, which also drops any pending
                // tick or fallback.
                case GO_GAME:
                    MyLog.e(TAG, "广告操作结束,进入游戏");
                    startActivity(MainActivity.class);
                    break;
                case DEFAULT_TIME:
                    MyLog.e(TAG, "默认时间进入游戏");
                    // 广告已展示时不按默认时间跳转，也不发送统计
                    if (!isShowad) {
                        startActivity(MainActivity.class);
                        // Marks the fallback jump so that a fetch result arriving later does not
                        // show an ad or open MainActivity a second time.
                        isDefaultJump = true;
                        // A failed or empty fetch has already been reported (or deliberately not
                        // reported), so the fallback sends no second failure statistic.
                        if (!isNullData) {
                            if (isNewad) {
                                if (advertisement != null) {
                                    sendAdvertParam(advertisement.getAction(), StatConstant.SPLASH_ADVERT_TYPE_ADVERT_FAILED);
                                } else {
                                    // No response has arrived yet, so there is no ad id or target
                                    // to report and both are sent as "0".
                                    if(isHotsplash) {
                                        StatUtils.sendAdvert("0", "0", StatConstant.SPLASH_ADVERT_TYPE_ADVERT_FAILED, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, StatConstant.SPLASH_ADVERT_WARM_BOOT);
                                    }else{
                                        StatUtils.sendAdvert("0", "0", StatConstant.SPLASH_ADVERT_TYPE_ADVERT_FAILED, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, StatConstant.SPLASH_ADVERT_COLD_BOOT);
                                    }
                                }
                            } else {
                                sendLoadAdvertParam(action, StatConstant.SPLASH_ADVERT_TYPE_ADVERT_FAILED);
                            }
                        }
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 解决热启动的问题
        if (getIntent().getBooleanExtra("HotSplash",false)) {
            isHotsplash = true;
            Log.e(TAG, "getIntent().getBooleanExtra(Contants.Key.HOTSPLASH,false)");
        } else if (!isTaskRoot()) {
            finish();
            return;
        }
        // Runs before any permission check, so the background-return detection is in place even
        // while the permission dialog is open.
        registerHotSplash();
        setContentView(R.layout.activity_welcom);
        initView();
        Gson gson = new Gson();
        Head head = gson.fromJson("", Head.class);
        Log.e("dddddddddddddddddd", "" + head);
        // These cached values describe the ad stored by the last successful fetch. Zero and empty
        // defaults mean nothing has been stored, and initLoad treats an id of 0 as a first load.
        advertId = (int) SPUtils.get(WelcomeActivity.this, SPUtils.DataKey.ID, 0);
        expiredTime = (int) SPUtils.get(WelcomeActivity.this, SPUtils.DataKey.EXPIRED_TIME, 0);
        url = (String) SPUtils.get(WelcomeActivity.this, SPUtils.DataKey.URL, "");
        type = (int) SPUtils.get(WelcomeActivity.this, SPUtils.DataKey.TYPE, 0);
        showTime = (int) SPUtils.get(WelcomeActivity.this, SPUtils.DataKey.SHOW_TIME, 0);
        buttonType = (int) SPUtils.get(WelcomeActivity.this, SPUtils.DataKey.BUTTONTYPE, 0);
        countTime = (int) SPUtils.get(WelcomeActivity.this, SPUtils.DataKey.COUNTTIME, 0);
        action = (int) SPUtils.get(WelcomeActivity.this, SPUtils.DataKey.ACTION, 0);
        target = (String) SPUtils.get(WelcomeActivity.this, SPUtils.DataKey.TARGET, "");
        packageName = (String) SPUtils.get(WelcomeActivity.this, SPUtils.DataKey.PACKAGENAME, "");
        // Runtime permission requests exist only from Android M. Older versions continue straight
        // to the ad logic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerPerMiss();
        } else {
            afterPermissionShowImg();
        }
    }

    /**
     * Runs once permissions are settled and sets up the common statistics parameters before any
     * statistic is sent.
     */
    private void afterPermissionShowImg() {
        AppUtils.initStatHead(getApplicationContext()); //初始化统计的公共参数
        // 判断是否从分流下载（第一次下载）
        boolean isFirst = (boolean) SPUtils.get(getApplicationContext(), SPUtils.DataKey.IS_FRIST, true);
        // The flag defaults to true when never stored. A build carrying a non-empty channel string
        // then goes straight to MainActivity, with no ad and no 5 s fallback.
        if (isFirst) {
            // 从分流进来判断是否是从分流下载（渠道不为null或者空）
            String gameChannel = WalleChannelReader.getChannel(getApplicationContext());
            MyLog.d(TAG, String.format("the package's game channel is %s", gameChannel));
            // 是：直接跳转到游戏界面
            if (gameChannel != null && !gameChannel.isEmpty()) {
                MyLog.e(TAG, "分流下载跳转");
                startActivity(MainActivity.class);
            } else {
                // 否：走游戏盒子兼容
                initLoad();
            }

        } else {
            // 否：走游戏盒子兼容
            initLoad();
        }
    }

    /**
     * 热启动：应用从后台回到前台时再显示广告页。每个进程只在第一次打开广告页时注册一次。
     */
    private static Application hotSplashApp;

    /**
     * Comparing against the stored Application keeps one callback per process, even though this
     * page is created again on every warm start.
     */
    private void registerHotSplash() {
        if (hotSplashApp == getApplication()) {
            return;
        }
        hotSplashApp = getApplication();
        hotSplashApp.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // startedCount is the number of started activities in the process. It reaches 0 only
            // when every activity has stopped, which is taken as the app going to the background.
            private int startedCount = 0;
            private boolean isBackground = false;

            @Override
            public void onActivityStarted(Activity activity) {
                // Fires on the first start after going to the background, for example pressing
                // Home in MainActivity and then returning to it. The count goes from 0 to 1 and a
                // flagged splash is launched on top. If the first activity started is this page
                // itself, isBackground stays set and nothing is launched.
                if (startedCount++ == 0 && isBackground && !(activity instanceof WelcomeActivity)) {
                    isBackground = false;
                    Intent intent = new Intent(activity, WelcomeActivity.class);
                    intent.putExtra("HotSplash", true);
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedCount == 0) {
                    isBackground = true;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    // 初始化加载
    private void initLoad() {
        // Chooses the data source by cache state: no stored id, an expired ad, or a valid cached
        // ad. The choice sets isNewad, which every later statistic and click depends on.
        Log.e(TAG, "上次显示时间图片" + showTime);
        if (advertId == 0) { //首次加载图片
            isNewad = true;
            getData(0, 0, false);
            Log.e(TAG, "首次加载图片");
        } else {//若广告过期，重新加载图片
            // Both sides are Unix seconds. For example, an ad that expires at 1000 compared with a
            // current time of 1001 counts as expired and is fetched again.
            currentTime = (int) (System.currentTimeMillis() / 1000);
            if (expiredTime < currentTime) {
                isNewad = true;
                Log.e(TAG, "图片过期进行下载");
                getData(advertId, showTime, false);
            } else { //若广告没有过期,显示图片后更新新广告图片
                Log.e(TAG, "图片未过期进行展示 更新数据");
                isNewad = false;
                // The cached ad goes on screen at once. The fetch that follows only refreshes
                // storage and prefetches a changed resource, and does not replace what is shown.
                showPicture(type, url);
                getData(advertId, showTime, true);
            }
        }
        // The fallback is posted on every path through initLoad. If no ad resource has loaded
        // within 5 s, it opens MainActivity.
        handler.sendEmptyMessageDelayed(DEFAULT_TIME, 5000);
    }

    private void initView() {
        ad_img = (ImageView) findViewById(R.id.ad_img);
        ad_img.setOnClickListener(this);
        // The ad cannot be clicked until its resource has loaded. Otherwise a tap on the empty
        // view would open MainActivity with an ad that was never seen.
        ad_img.setClickable(false);
        count_down = (TextView) findViewById(R.id.count_down);
        count_down.setOnClickListener(this);
    }

    /**
     * Sends the last ad id and the last show time (0 and 0 on a first load) as query parameters.
     * isHasLoad is true only when a cached ad is already on screen, so the response is stored for
     * the next launch rather than shown.
     */
    private void getData(int lastAdvertId, int lastShowTime, final boolean isHasLoad) {
        OkHttpClientManager.getAsyn("http://api.gamehelper.example/advert/splashScreen?lastadvertid=" +
                lastAdvertId + "&lastshowtime=" + lastShowTime,
                new OkHttpClientManager.ResultCallback<Advertisement>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        Log.e(TAG, "onError   " + e.toString());
                        // Suppresses the fallback's failure statistic, since this callback reports
                        // its own invalid-info statistic with the exception text.
                        isNullData = true;
                        // Only a launch that waits on this fetch must leave here, since nothing
                        // else would be shown, and not once the page was left. A cached ad
                        // already on screen keeps its own countdown.
                        if (isNewad) {
                            if (!isDefaultJump && !isFinishing()) {
                                // The fallback is removed first so it cannot open MainActivity
                                // again after this direct jump.
                                handler.removeMessages(DEFAULT_TIME);
                                Intent intent=new Intent(WelcomeActivity.this,MainActivity.class);
                                startActivity(intent);
                            }
                        }
                        if (isHotsplash) {
                            StatUtils.sendAdvert("0", "0", StatConstant.SPLASH_ADVERT_TYPE_INVALID_INFO, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, e.toString(), StatConstant.SPLASH_ADVERT_WARM_BOOT);
                        } else {
                            StatUtils.sendAdvert("0", "0", StatConstant.SPLASH_ADVERT_TYPE_INVALID_INFO, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, e.toString(), StatConstant.SPLASH_ADVERT_COLD_BOOT);
                        }

                    }

                    @Override
                    public void onResponse(Advertisement response) {
                        if (response == null) {
                            isNullData = true;
                            if (isNewad) {
                                if (!isDefaultJump && !isFinishing()) {
                                    handler.removeMessages(DEFAULT_TIME);
                                    Intent intent=new Intent(WelcomeActivity.this,MainActivity.class);
                                    startActivity(intent);
                                }
                            }
                            Log.e(TAG, "onResponseis null");
                        } else {
                            Log.e(TAG, "onResponse?version=");
                            // Every field is stored so the next launch can show this ad without
                            // waiting for the network. SHOW_TIME is not stored here but in
                            // loadResSuccess, once a resource has actually been displayed.
                            SPUtils.put(WelcomeActivity.this, SPUtils.DataKey.ID, response.getAdvertId());
                            SPUtils.put(WelcomeActivity.this, SPUtils.DataKey.ACTION, response.getAction());
                            SPUtils.put(WelcomeActivity.this, SPUtils.DataKey.PACKAGENAME, response.getPackageName());
                            SPUtils.put(WelcomeActivity.this, SPUtils.DataKey.TARGET, response.getTarget());
                            SPUtils.put(WelcomeActivity.this, SPUtils.DataKey.TYPE, response.getResType());
                            SPUtils.put(WelcomeActivity.this, SPUtils.DataKey.URL, response.getResUrl());
                            SPUtils.put(WelcomeActivity.this, SPUtils.DataKey.BUTTONTYPE, response.getButtonType());
                            SPUtils.put(WelcomeActivity.this, SPUtils.DataKey.COUNTTIME, response.getCountTime());
                            SPUtils.put(WelcomeActivity.this, SPUtils.DataKey.EXPIRED_TIME, response.getExpiredTime());
                            Log.e(TAG, "当前时间" + currentTime);
                            advertisement = response;
                            if (isHasLoad) {
                                // The stored id has just been set to the response's id, so this
                                // compares the cached ad with the new one. The resource is
                                // downloaded ahead of time only when the ad changed.
                                int newAdvertId = (int) SPUtils.get(WelcomeActivity.this, SPUtils.DataKey.ID, 0);
                                if (advertId != newAdvertId) {
                                    loadPicture(response.getResType(), response.getResUrl());
                                }
                            } else if (!isDefaultJump && !isFinishing()) {
                                // Only the ad shown now takes the new button type. In the refresh
                                // case the countdown and the skip click keep using the cached
                                // type. After the 5 s fallback has opened the main page, or once
                                // the page was left, no ad is shown.
                                buttonType = response.getButtonType();
                                showPicture(response.getResType(), response.getResUrl());
                            }
                        }

                    }
                });
    }

    /**
     * Both permissions share request code 100, which every handler below checks.
     */
    private void registerPerMiss() {
        PermissionGen.with(WelcomeActivity.this)
                .addRequestCode(100)
                .permissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                )
                .request();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(TAG, String.format("onRequestPermissionsResult(%d,%s,%s)", requestCode, permissions.toString(), grantResults.toString()));
        if (requestCode == 100) {
            // A denied permission asks again, unless the user chose not to be asked again (the
            // system then denies at once), and the page goes on without it. An empty result does
            // nothing, so the page stays until the 5 s fallback is started by a later grant.
            if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
                // For example, if storage is granted and phone state is denied while the system
                // would still show a rationale, the request is repeated and the ad logic waits.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                            && shouldShowRequestPermissionRationale(permissions[i])) {
                        registerPerMiss();
                        return;
                    }
                }
                Log.e(TAG, "DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD");
                afterPermissionShowImg();
            }
        }
    }

    @PermissionSuccess(requestCode = 100)
    public void onRequestPermissionsSuccess() {
        Log.e(TAG, "SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS");
        afterPermissionShowImg();
    }

    @PermissionFail(requestCode = 100)
    public void onRequestPermissionsFail() {
        registerPerMiss();
    }

    /**
     * Only types 1 and 2 are loaded. Any other type shows nothing, so the 5 s fallback opens
     * MainActivity.
     */
    private void showPicture(int type, String url) {

        if (type == 2) {
            Glide.with(this).load(url).asGif().
                    listener(new RequestListener<String, GifDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource) {
                            // A failed load only sends a statistic. The page stays until the 5 s
                            // fallback or the fetch error path leaves it.
                            loadResFailed();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Setting isShowad here turns the 5 s fallback into a no-op, so from
                            // now on only the countdown or a click leaves the page. Returning
                            // false lets Glide place the resource into the view as usual.
                            isShowad = true;
                            ad_img.setClickable(true);
                            count_down.setVisibility(View.VISIBLE);
                            Log.e("onResourceReady", "git加载成功   ");
                            loadResSuccess();
                            return false;
                        }
                    }).
                    diskCacheStrategy(DiskCacheStrategy.SOURCE).
                    skipMemoryCache(true).
                    into(ad_img);
        } else if (type == 1) {
            Glide.with(this).load(url).asBitmap().
                    listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            loadResFailed();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                            isShowad = true;
                            ad_img.setClickable(true);
                            count_down.setVisibility(View.VISIBLE);
                            Log.e("onResourceReady", "图片加载成功   ");
                            loadResSuccess();
                            return false;
                        }
                    }).
                    diskCacheStrategy(DiskCacheStrategy.SOURCE).
                    skipMemoryCache(true).
                    into(ad_img);
        }

    }

    // 资源加载成功
    private void loadResSuccess() {
        // Stores the display time in Unix seconds, which becomes lastshowtime on the next fetch.
        SPUtils.put(WelcomeActivity.this, SPUtils.DataKey.SHOW_TIME, (int) (System.currentTimeMillis() / 1000));
        if (isNewad) {
            if (advertisement != null) {
                // A missing or non-positive count time falls back to 3 seconds. For example, 0
                // gives 3 and 5 gives 5.
                if (advertisement.getCountTime() <= 0) {
                    show_default_time = 3;
                } else {
                    show_default_time = advertisement.getCountTime();

                }

                sendAdvertParam(advertisement.getAction(), StatConstant.SPLASH_ADVERT_TYPE_VIEW);
            }
        } else {
            if (countTime <= 0) {
                show_default_time = 3;
            } else {
                show_default_time = countTime;
            }
            sendLoadAdvertParam(action, StatConstant.SPLASH_ADVERT_TYPE_VIEW);
        }
        // Sent without delay, so the first label appears as soon as the resource does.
        handler.sendEmptyMessage(SHOW_DEFAULT_TIME);
    }

    // 资源加载失败
    private void loadResFailed() {
        // A fetched ad that has no response object yet is not reported. A cached ad is always
        // reported with its stored fields.
        if (isNewad) {
            if (advertisement != null) {
                sendAdvertParam(advertisement.getAction(), StatConstant.SPLASH_ADVERT_TYPE_RES_FAILED);
            }
        } else {
            sendLoadAdvertParam(action, StatConstant.SPLASH_ADVERT_TYPE_RES_FAILED);
        }
    }

    /**
     * Reports the fetched ad. Actions 1 and 2 include the ad's target, any other action sends "0"
     * as the target, and the last argument marks a warm or cold start.
     */
    private void sendAdvertParam(int action, int type) {
        if (action == 1 || action == 2) {
            if (advertisement != null) {
                if(isHotsplash) {
                    StatUtils.sendAdvert("" + advertisement.getAdvertId(), advertisement.getTarget(), type, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, StatConstant.SPLASH_ADVERT_WARM_BOOT);
                }else{
                    StatUtils.sendAdvert("" + advertisement.getAdvertId(), advertisement.getTarget(), type, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, StatConstant.SPLASH_ADVERT_COLD_BOOT);
                }
            }
        } else {
            if (advertisement != null) {
                if(isHotsplash) {
                    StatUtils.sendAdvert("" + advertisement.getAdvertId(), "0", type, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, StatConstant.SPLASH_ADVERT_WARM_BOOT);
                }else{
                    StatUtils.sendAdvert("" + advertisement.getAdvertId(), "0", type, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, StatConstant.SPLASH_ADVERT_COLD_BOOT);
                }
            }
        }
    }

    /**
     * The same report built from the cached fields, so it works when no fetch has succeeded.
     */
    private void sendLoadAdvertParam(int action, int type) {
        if (action == 1 || action == 2) {

                if(isHotsplash) {
                    StatUtils.sendAdvert("" + advertId, target, type, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, StatConstant.SPLASH_ADVERT_WARM_BOOT);
                }else{
                    StatUtils.sendAdvert("" + advertId, target, type, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, StatConstant.SPLASH_ADVERT_COLD_BOOT);
                }

        } else {
            if(isHotsplash) {
                StatUtils.sendAdvert("" + advertId, "0", type, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, StatConstant.SPLASH_ADVERT_WARM_BOOT);
            }else{
                StatUtils.sendAdvert("" + advertId, "0", type, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, StatConstant.SPLASH_ADVERT_COLD_BOOT);
            }
        }
    }

    // 加载图片
    private void loadPicture(int type, String url) {
        // Downloads the new ad's resource into Glide's disk cache without showing it, so a later
        // launch can display it without a network wait. The application context keeps the download
        // from being tied to this page, and the empty ready callback reflects that only the cache
        // entry is needed.
        if (type == 2) {
            Glide.with(getApplicationContext()).
                    load(url).downloadOnly(new SimpleTarget<File>() {
                @Override
                public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    Log.e("onLoadFailed", "onLoadFailed");
                    loadResFailed();
                }
            });
        } else if (type == 1) {
            Glide.with(getApplicationContext()).
                    load(url).downloadOnly(new SimpleTarget<File>() {
                @Override
                public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    Log.e("onLoadFailed", "onLoadFailed");
                    loadResFailed();
                }
            });
        }
    }

    /**
     * Opens the given page and clears the countdown, jump and fallback messages, so nothing
     * pending can open it a second time.
     */
    private void startActivity(Class<?> clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
        handler.removeMessages(SHOW_DEFAULT_TIME);
        handler.removeMessages(GO_GAME);
        handler.removeMessages(DEFAULT_TIME);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ad_img:
                Log.e(TAG, "onclick   ad_img");
                // A fetched ad is passed as received. A cached ad is rebuilt from its stored id,
                // target, package name and action, which are the only fields set here.
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                if (isNewad) {
                    if (advertisement != null) {
                        intent.putExtra("advert", advertisement);
                        if (isHotsplash) {
                            intent.putExtra("jump_main_hotSplash", true);
                        } else {
                            intent.putExtra("jump_main_hotSplash", false);
                        }
                    }
                } else {
                    Advertisement advert = new Advertisement();
                    advert.setAdvertId(advertId);
                    advert.setTarget(target);
                    advert.setPackageName(packageName);
                    advert.setAction(action);
                    intent.putExtra("advert", advert);
                    if (isHotsplash) {
                        intent.putExtra("jump_main_hotSplash", true);
                    } else {
                        intent.putExtra("jump_main_hotSplash", false);
                    }

                }
                // This is the framework's startActivity(Intent), not the private overload, so the
                // pending messages are removed by hand just below.
                startActivity(intent);
                if (isNewad) {
                    if (advertisement != null) {
                        sendAdvertParam(advertisement.getAction(), StatConstant.SPLASH_ADVERT_TYPE_CLICK);
                    }
                } else {
                    sendLoadAdvertParam(action, StatConstant.SPLASH_ADVERT_TYPE_CLICK);
                }
                handler.removeMessages(SHOW_DEFAULT_TIME);
                handler.removeMessages(GO_GAME);
                handler.removeMessages(DEFAULT_TIME);

                break;

            case R.id.count_down:
                Log.e(TAG, "onclick count_down");


                // Button type 1 is a plain countdown label and ignores taps. Any other type acts
                // as a skip button.
                if (buttonType == 1) {
                    Log.e(TAG, "onclick count_down 按钮是倒计时，所以点击没有效果");
                    break;
                }
                startActivity(MainActivity.class);
                if (isNewad) {
                    if (advertisement != null) {
                        sendAdvertParam(advertisement.getAction(), StatConstant.SPLASH_ADVERT_TYPE_JUMP_CLOSE);
                    }
                } else {
                    sendLoadAdvertParam(action, StatConstant.SPLASH_ADVERT_TYPE_JUMP_CLOSE);
                }


        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 退出后不再倒计时，也不再按默认时间跳转
        handler.removeCallbacksAndMessages(null);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Lets the paused countdown tick continue decrementing.
        isActivityPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityPause = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected String getMobclickAgentDesc() {
        // Returns this page's label ("广告页", ad page) to the hook that BaseActivity defines.
        return "广告页";
    }
}
