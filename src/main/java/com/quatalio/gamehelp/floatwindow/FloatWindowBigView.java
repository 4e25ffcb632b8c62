/*
 * Builds the expanded floating panel: a ring showing the used-RAM percent, a grid of downloaded
 * games that are still installed, and a grid of recommended games fetched over the network. The
 * constructor does all the wiring. A ring click starts mCleaningRunnable, which shares
 * mCurrentProgress, targetProgress and isDescending with that click handler and calls killProcess
 * at the bottom of its descent. Touching outside the panel or pressing back swaps this big window
 * for the small one through MyWindowManager. The search icon and the empty-games text close the
 * panel and open MainActivity.
 */
package com.quatalio.gamehelp.floatwindow;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.ui.MainActivity;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.weight.TasksCompletedView;
import com.squareup.okhttp.Request;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 大悬浮窗口
 */
public class FloatWindowBigView extends LinearLayout {

    /**
     * 记录大悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录大悬浮窗的高度
     */
    public static int viewHeight;

    /**
     * 加载游戏gridview
     */
    private GridView gridview;

    private Context context;

    /**
     * Holds the recommended games; gridview holds the local ones.
     */
    private FloatWindowGridview floatWindowGridview;

    private TextView textView;

    private ImageView imageView;

    /**
     * Retry text shown when the recommendation request fails; tapping it sends the request again.
     */
    private TextView failure;

    /**
     * Ring value in percent; during cleaning it counts down to -1 and then back up.
     */
    private int mCurrentProgress;

    private TasksCompletedView tasksCompletedView;

    private LinearLayout layout_gridview;

    /**
     * Drives the ring animation one step every 20 ms. While descending, it counts down to -1, then
     * kills background processes and switches to ascending. While ascending, it counts up to targetProgress
     * and stops, which makes the ring clickable again. Example: from 75, the click drops it to 74.
     * The descent then takes 75 steps (about 1.5 s), and the climb back to 75 takes 76 more.
     */
    private Runnable mCleaningRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDescending) {
                Log.e("mCurrentProgress", mCurrentProgress + "");
                mCurrentProgress--;
                tasksCompletedView.setProgress(mCurrentProgress);
                Log.e("setProgress", mCurrentProgress + "");
                if (mCurrentProgress < 0) {
                    isDescending = false;
                    killProcess();

                    Log.e("mCurrentProgress", mCurrentProgress + "");
                }
            } else {
                mCurrentProgress++;
                tasksCompletedView.setProgress(mCurrentProgress);
                if (mCurrentProgress >= targetProgress) {
                    tasksCompletedView.setClickable(true);
                    return;
                }
            }
            postDelayed(this, 20);
        }
    };

    /**
     * Set by the ring click and cleared by the runnable once the value drops below 0.
     */
    private boolean isDescending;

    /**
     * Used-memory percent read at click time, before killProcess runs; the climb stops once the
     * ring reaches it.
     */
    private int targetProgress;

    public FloatWindowBigView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.float_window_big, this);
        View view = findViewById(R.id.big_window_layout);
        View linearLayout = findViewById(R.id.layout);
        layout_gridview = (LinearLayout) findViewById(R.id.layout_gridview);
        gridview = (GridView) findViewById(R.id.tj_gridview);
        tasksCompletedView = (TasksCompletedView) findViewById(R.id.liebao);
        // Starts the ring at the current used-memory percent, for example 75 when three quarters
        // of RAM is in use.
        mCurrentProgress = getUsedPercent(context);
        tasksCompletedView.setProgress(mCurrentProgress);
        // Alpha 240 of 255 leaves the background slightly see-through.
        view.getBackground().setAlpha(240); // 设置浮动窗口背景透明度
        floatWindowGridview = (FloatWindowGridview) findViewById(R.id.floatWindowGridview);
        textView = (TextView) findViewById(R.id.local_failure);
        imageView = (ImageView) findViewById(R.id.float_search);
        failure = (TextView) findViewById(R.id.load_failure);

        List<AppDetailInfo> detailInfos = new ArrayList<AppDetailInfo>();
        List<PackageInfo> appList = context.getPackageManager()
                .getInstalledPackages(0);
        List<AppDetailInfo> detailInfoslist = DBOperate
                .getInstance().queryAllDownDate();
        // Keeps only downloaded records whose package is still installed. Each installed package
        // is compared with every record, so duplicate records for one package are all added. If
        // either list is null or empty, the result stays empty.
        if (appList != null && appList.size() > 0 && detailInfoslist != null && detailInfoslist.size() > 0) {
            for (PackageInfo packageInfo : appList) {
                for (AppDetailInfo appDetailInfo : detailInfoslist) {
                    if (packageInfo.packageName.equals(appDetailInfo.getPackage_name())) {
                        detailInfos.add(appDetailInfo);
                    }
                }
            }
        }

        MyLog.e("list", detailInfos.size() + "");
        // detailInfos is never null here; the size check alone picks between the grid and the
        // empty-games text.
        if (detailInfos != null && detailInfos.size() > 0) {
            layout_gridview.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            FloatWindowLocalGridviewAdapter adapter = new FloatWindowLocalGridviewAdapter(context,
                    detailInfos);
            gridview.setAdapter(adapter);
        } else {
            layout_gridview.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }

        // On error the grid is hidden and the retry text shown. A null or empty response changes
        // nothing, so the views keep the visibility set in the layout.
        OkHttpClientManager.getAsyn("http://api.gamehelper.example/recommend/destop",
                new OkHttpClientManager.ResultCallback<List<NameGame>>() {
            @Override
            public void onError(Request request, Exception e) {
                floatWindowGridview.setVisibility(View.GONE);
                failure.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(List<NameGame> response) {
                MyLog.e("response", "List<NameGame>");
                if (response != null && response.size() > 0) {
                    failure.setVisibility(View.GONE);
                    floatWindowGridview.setVisibility(View.VISIBLE);
                    FloatWindowGridviewAdapter floatAdapter = new FloatWindowGridviewAdapter(context,
                            response);
                    floatWindowGridview.setAdapter(floatAdapter);
                }
            }
        });

        // Read from layout params rather than measured sizes; being static, they hold the values
        // of the most recently built panel.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        imageView.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {

                MyWindowManager.removeBigWindow(context);
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
        });

        textView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MyWindowManager.removeBigWindow(context);
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        failure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The grid is shown before the request so the retry text disappears at once. A
                // failed retry swaps them back, and an empty response leaves the grid showing.
                failure.setVisibility(View.GONE);
                floatWindowGridview.setVisibility(View.VISIBLE);
                OkHttpClientManager.getAsyn("http://api.gamehelper.example/recommend/destop",
                        new OkHttpClientManager.ResultCallback<List<NameGame>>() {

                    @Override
                    public void onError(Request request, Exception e) {
                        floatWindowGridview.setVisibility(View.GONE);
                        failure.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResponse(List<NameGame> response) {
                        MyLog.e("response", "List<NameGame>");
                        if (response != null && response.size() > 0) {
                            failure.setVisibility(View.GONE);
                            floatWindowGridview.setVisibility(View.VISIBLE);
                            FloatWindowGridviewAdapter floatAdapter = new FloatWindowGridviewAdapter(context,
                                    response);
                            floatWindowGridview.setAdapter(floatAdapter);
                        }
                    }
                });
            }
        });
        tasksCompletedView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // targetProgress is captured here, before any process is killed.
                targetProgress = getUsedPercent(context);
                Log.e("flag", targetProgress + "");
                isDescending = true;
                mCurrentProgress--;
                Log.e("mCurrentProgress", mCurrentProgress + "");
                postDelayed(mCleaningRunnable, 20);
                // Clicks stay disabled until the runnable reaches targetProgress, so a second tap
                // cannot start another run over the same fields.
                tasksCompletedView.setClickable(false);
            }
        });
        linearLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("onTouch", "onTouch");
                // The point from getX/getY on linearLayout is tested against view's global visible
                // rect; a point outside it swaps the big window for the small one.
                int xInScreen = (int) event.getX();
                int yInScreen = (int) event.getY();
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                if (!rect.contains(xInScreen, yInScreen)) {
                    MyWindowManager.removeBigWindow(context);
                    MyWindowManager.createSmallWindow(context);
                }
                Log.e("onTouch", "onTouch : " + xInScreen + ", " + yInScreen
                        + ", rect: " + rect);
                // Returning false leaves the event unconsumed, so the layout's own onTouchEvent
                // still runs.
                return false;
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.e("event.getKeyCode()", event.getKeyCode() + "");
        // Only the key code is checked, so each back KeyEvent that reaches here, down and up
        // alike, runs the swap; the event is still passed on to super.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                Log.e("onKey", "onKey : ");
                MyWindowManager.removeBigWindow(context);
                MyWindowManager.createSmallWindow(context);
                break;

            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 获取已用内存百分比
     */
    private int getUsedPercent(Context context) {
        String path = "/proc/meminfo";
        int usedPercent;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader br = new BufferedReader(fileReader, 2048);
            String firstLine = br.readLine();
            // Reads only the first line and cuts it from the label onward. Only IOException is
            // caught, so a line without the label or an unparsable number throws out of the
            // method.
            String memTotalLine = firstLine.substring(firstLine.indexOf("MemTotal:"));
            br.close();
            // Removing every non-digit leaves the kB figure, for example "MemTotal: 3841236 kB"
            // becomes 3841236.
            long totalRam = Integer.parseInt(memTotalLine.replaceAll("\\D+", ""));
            // availMem is in bytes, so dividing by 1024 puts both values in kB.
            long availableRam = getAvailMemory(context) / 1024L;
            // Float division keeps the fraction before the cast: a total of 4000000 kB with
            // 1000000 kB available gives 3000000 / 4000000 * 100 = 75.
            usedPercent = (int) ((float) (totalRam - availableRam) / totalRam * 100.0F);
        } catch (IOException e) {
            e.printStackTrace();
            // A fixed 60 is shown when /proc/meminfo cannot be read.
            usedPercent = 60;
        }
        return usedPercent;
    }


    /**
     * 获取可用的内存大小
     *
     * @param context 上下文
     * @return 返回单位是 byte
     */
    private long getAvailMemory(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = MyWindowManager
                .getActivityManager(context);
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    private void killProcess() {
        ActivityManager mActivityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 100 running services are listed. A process hosting several services appears once
        // per service, so it is passed to killBackgroundProcesses each time.
        List<ActivityManager.RunningServiceInfo> serviceList = mActivityManager.getRunningServices(100);
        if (serviceList != null && serviceList.size() > 0) {
            for (int i = 0; i < serviceList.size(); i++) {
                ActivityManager.RunningServiceInfo appProcess = serviceList.get(i);
                // Every listed process except com.quatalio.gamebox is asked to stop.
                if (!appProcess.process.equals("com.quatalio.gamebox")) {
                    mActivityManager.killBackgroundProcesses(appProcess.process);
                }
            }
        }
    }

}
