/*
 * Drives GameDetailActivity, and the screens it opens, under Robolectric against the server from
 * StandIn.server(). The tests cover game facts, screenshots and the developer's other games, the
 * retry panel and the download bar's states. They also cover the screenshot viewer, the gifts tab,
 * the tag legend and back navigation. Activities are built from an intent holding only an id,
 * results are awaited through StandIn.until, and started activities are read from the application
 * shadow. StandIn.hits is queried for the expected stat query strings.
 */
package com.quatalio.gamehelp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.FileDownloadManager;
import com.brarano.FileDownloader;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.GiftInfo;
import com.quatalio.gamehelp.contents.Contants;
import com.quatalio.gamehelp.ui.AppMangerActivity;
import com.quatalio.gamehelp.ui.DivisionActivity;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.ui.GameIconDescActivity;
import com.quatalio.gamehelp.ui.GiftDetailActivity;
import com.quatalio.gamehelp.ui.MainActivity;
import com.quatalio.gamehelp.weight.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 游戏详情：资料与截图、开发商其他游戏、重试、下载条、截图大图、福利页、标签说明、返回 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * The local socket the relay listens on. It is non-null only in tests that called slowNetwork,
     * and tearDown uses it to decide whether to shut the relay down.
     */
    private ServerSocket relay;
    /**
     * Controller of the most recently opened detail activity, kept so that a test can drive
     * lifecycle calls such as pause and resume on it.
     */
    private static ActivityController<GameDetailActivity> last;

    @Before
    public void setUp() {
        StandIn.server();
        // 下载目录在类加载时定下（本 JVM 第一个测试的目录），让安装用的 FileProvider 也认它
        ShadowEnvironment.setExternalStorageDirectory(new File(Contants.SD_PATH).toPath());
    }

    @After
    public void tearDown() throws Exception {
        if (relay != null) {
            // Pausing downloads and waiting lets transfers through the relay stop before its
            // socket closes; StandIn.server() is then called again, as in setUp.
            FileDownloader.pauseAll();
            Thread.sleep(1200);
            relay.close();
            StandIn.server();
        }
        // Clears the FileDownloadManager singleton by reflection, so the next test gets a fresh
        // manager instead of the download state left here.
        Field f = FileDownloadManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** 慢速转发到替身服务器（每 4 KB 停 30 ms），下载中途才来得及暂停 */
    private void slowNetwork() throws Exception {
        int port = StandIn.server().port();
        // Traffic reaches the relay because the http.proxyPort system property points at its port.
        // Each accepted connection is paired with a new connection to the server, with one pump
        // per direction.
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(relay.getLocalPort()));
        new Thread(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket c = relay.accept();
                    Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
                    new Thread(() -> pump(c, s, 0)).start();
                    // Only the server-to-client direction is delayed; requests pass through at
                    // full speed.
                    new Thread(() -> pump(s, c, 30)).start();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private static void pump(Socket from, Socket to, int delayMs) {
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            byte[] buf = new byte[4096];
            // The sleep sits in the for-update clause, so it runs after every write, and a zero
            // delay gives a plain copy. End of stream or any error closes both streams and ends
            // the pump quietly.
            for (int n; (n = in.read(buf)) != -1; Thread.sleep(delayMs)) {
                out.write(buf, 0, n);
            }
        } catch (Exception ignored) {
        }
    }

    /** 像列表那样打开详情：intent 里的 AppDetailInfo 只有 id */
    private static GameDetailActivity open(int id, String source, boolean flag) {
        AppDetailInfo info = new AppDetailInfo();
        info.setId(id);
        // source and flag are passed through as the activity reads them. setup() takes the
        // activity through create, start and resume.
        Intent it = new Intent().putExtra("appinfo", info).putExtra("source", source).putExtra("flag", flag);
        last = Robolectric.buildActivity(GameDetailActivity.class, it).setup();
        return last.get();
    }

    private static GameDetailActivity loaded(int id) {
        GameDetailActivity a = open(id, "1", false);
        // A non-empty update time shows that the detail request has been answered and bound.
        StandIn.until(() -> text(a, R.id.game_update_time).length() > 0);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent next() {
        // Pops the next activity start recorded by the application shadow, or null when none is
        // left, so each call consumes one start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, sent through dispatchTouchEvent so that
        // the view's own gesture handling sees a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void detailShowsFactsShotsAndDeveloperGamesAndSendsStat() {
        GameDetailActivity a = open(101, "1", false);
        GridView others = a.findViewById(R.id.game_gv);
        // Waits for the grid's adapter before reading any field.
        StandIn.until(() -> others.getAdapter() != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tab_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.falure_or_loading).getVisibility());
        assertEquals("星际矿工", text(a, R.id.game_name));
        assertEquals("15.9万次下载", text(a, R.id.game_down_number));
        assertEquals("休闲益智", text(a, R.id.game_type));
        // Size is checked only for its form: digits followed by K.
        assertTrue(text(a, R.id.game_size).matches("[0-9]+K"));
        assertTrue(text(a, R.id.game_intro).contains("驾驶矿车深入小行星"));
        assertEquals("中文", text(a, R.id.game_language));
        assertEquals("单机游戏", text(a, R.id.game_nature));
        assertEquals("单机", text(a, R.id.game_isnet));
        // Formats the timestamp the same way in the test's default time zone, so the check holds
        // wherever it runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1722726400000L)), text(a, R.id.game_update_time));
        assertEquals("蓝鲸工作室", text(a, R.id.game_company));
        // 标签：应答没有 game_note 时只显示默认标签
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_vpn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ll_crack).getVisibility());
        // 竖图截图条
        HorizontalListView shots = a.findViewById(R.id.hlvCustomList);
        assertEquals((int) a.getResources().getDimension(R.dimen.y697), shots.getLayoutParams().height);
        assertEquals(2, shots.getAdapter().getCount());
        // 同开发商的游戏（101、102、113、119、124）
        assertEquals(5, others.getAdapter().getCount());
        // The detail-view stat with type 1, the game id and source 1 must reach the server,
        // addressed to /detail_view.php.
        StandIn.until(() -> !StandIn.hits("&type=1&gameid=101&source=1").isEmpty());
        assertTrue(StandIn.hits("&type=1&gameid=101&source=1").get(0).startsWith("/detail_view.php?"));
        // 点开发商的另一款游戏，来源 7
        others.performItemClick(others.getChildAt(1), 1, 1);
        Intent it = next();
        assertEquals(GameDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("7", it.getStringExtra("source"));
        assertEquals(102, ((AppDetailInfo) it.getSerializableExtra("appinfo")).getId());
        // 横图游戏的截图条矮一些
        GameDetailActivity b = loaded(104);
        assertEquals((int) a.getResources().getDimension(R.dimen.y450),
                b.findViewById(R.id.hlvCustomList).getLayoutParams().height);
    }

    @Test
    public void failedLoadShowsRetryPanelAndRetryLoads() throws Exception {
        // The proxy port is saved and then pointed at a port that was bound and released at once,
        // so the detail request fails to connect. Restoring the port before tapping retry lets the
        // retry succeed.
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
        }
        GameDetailActivity a = open(105, "2", false);
        StandIn.until(() -> a.findViewById(R.id.failure).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rl_down).getVisibility());
        System.setProperty("http.proxyPort", port);
        a.findViewById(R.id.search_update_again).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading).getVisibility());
        StandIn.until(() -> text(a, R.id.game_name).equals("深海探险"));
        assertEquals(View.GONE, a.findViewById(R.id.falure_or_loading).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_down).getVisibility());
    }

    @Test
    public void downloadBarDownloadsPausesResumesInstallsAndOpens() throws Exception {
        slowNetwork();
        // With the relay in place, the download is slow enough for each state of the label to be
        // observed.
        GameDetailActivity a = loaded(102);
        TextView label = a.findViewById(R.id.game_dowm);
        assertEquals("下载", label.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.down_number).getVisibility());
        View bar = a.findViewById(R.id.rl_down);
        bar.performClick();
        assertEquals("等待中", label.getText().toString());
        // Waits for a percentage other than 0%, which confirms that bytes are arriving; the
        // download-count badge then shows 1.
        StandIn.until(() -> label.getText().toString().endsWith("%") && !label.getText().toString().equals("0%"));
        assertEquals("1", text(a, R.id.down_number));
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress).getVisibility());
        // A tap during the download pauses it, and the label turns to the resume text. The type 1
        // stat with source 3 and the type 2 stat for this game must then reach the server.
        bar.performClick();
        StandIn.until(() -> label.getText().toString().equals("继续"));
        StandIn.until(() -> StandIn.hits("&type=1&gameid=102&source=3").size() >= 1);
        StandIn.until(() -> StandIn.hits("&type=2&gameid=102").size() >= 1);
        // Tapping again resumes the download. The label reaching the installing text means the
        // file has finished, and the progress view is hidden.
        bar.performClick();
        StandIn.until(() -> label.getText().toString().equals("安装中"));
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        // 安装：交给系统安装器
        bar.performClick();
        // The install intent must be a VIEW with the APK mime type, and a type 3 stat with
        // package=1 must follow.
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        StandIn.until(() -> StandIn.hits("&type=3&gameid=102&package=1").size() >= 1);
        // 装好回到详情：启动
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.pixelfarm";
        shadowOf(a.getPackageManager()).installPackage(pkg);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = pkg.packageName;
        main.activityInfo.name = "Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg.packageName), main);
        // The package and a launcher entry are registered in the package manager shadow, and the
        // activity is then paused and resumed. After that the label shows the launch text, and a
        // tap starts that package.
        last.pause().resume();
        assertEquals("启动", label.getText().toString());
        bar.performClick();
        assertEquals("com.example.pixelfarm", next().getComponent().getPackageName());
    }

    @Test
    public void screenshotOpensViewerAtThatPictureSwipesAndTapCloses() {
        GameDetailActivity a = loaded(101);
        HorizontalListView shots = a.findViewById(R.id.hlvCustomList);
        // Waits until both screenshots are children and the list has a width, since hit-testing
        // needs laid-out bounds.
        StandIn.until(() -> shots.getChildCount() == 2 && shots.getWidth() > 0);
        View second = shots.getChildAt(1);
        // Tapping 10 px inside the second child goes through HorizontalListView's onSingleTapUp
        // hit test, so position 1 is sent to the viewer.
        tap(shots, second.getLeft() + 10, 10);
        Intent it = next();
        assertEquals(GameIconDescActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(1, it.getIntExtra("position", -1));
        // The viewer receives every screenshot URL along with the tapped index.
        assertEquals("2", it.getStringExtra("horizontal"));
        assertTrue(it.getStringArrayListExtra("urls").get(1).endsWith("101_2.jpg"));

        GameIconDescActivity viewer = Robolectric.buildActivity(GameIconDescActivity.class, it).setup().get();
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // 向右划，回到第一张
        long t = SystemClock.uptimeMillis();
        // Ten 25-px moves take the finger from x 20 to 270 in 110 ms, far enough for the pager to
        // settle on the previous page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 25, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 270, 200, 0));
        assertEquals(0, pager.getCurrentItem());
        pager.getChildAt(0).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void giftsTabListsTheGamesGiftsAndOpensOne() {
        GameDetailActivity a = loaded(101);
        // The strip's first child is its tab container, so child 1 is the second tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("福利", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        ViewPager pager = a.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        ListView list = a.findViewById(R.id.listview);
        StandIn.until(() -> list.getAdapter().getCount() > 4);
        List<String> names = new ArrayList<>();
        View row = null;
        // Reads rows from index 3 up to, but not including, the last one, building name, remaining
        // share and button text for each; row keeps the first of these.
        for (int i = 3; i < list.getAdapter().getCount() - 1; i++) {
            View v = list.getAdapter().getView(i, null, list);
            names.add(((TextView) v.findViewById(R.id.gift_name)).getText() + " "
                    + ((TextView) v.findViewById(R.id.gift_number)).getText() + " "
                    + ((TextView) v.findViewById(R.id.gamedetail_getgift)).getText());
            row = row == null ? v : row;
        }
        assertTrue(names.get(0), names.get(0).matches("新手礼包 \\(剩余\\d+%\\) 领取"));
        assertTrue(names.get(1), names.get(1).startsWith("至尊礼包 (剩余"));
        row.findViewById(R.id.outside).performClick();
        Intent it = next();
        assertEquals(GiftDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("7", it.getStringExtra("source"));
        assertEquals(501, ((GiftInfo) it.getParcelableExtra("gift_id")).getId());
    }

    @Test
    public void tagLineOpensLegendAndBackLeaves() {
        GameDetailActivity a = loaded(101);
        a.findViewById(R.id.game_detail_division).performClick();
        Intent it = next();
        assertEquals(DivisionActivity.class.getName(), it.getComponent().getClassName());
        DivisionActivity legend = Robolectric.buildActivity(DivisionActivity.class, it).setup().get();
        legend.findViewById(R.id.back).performClick();
        assertTrue(legend.isFinishing());
        // The download shortcut leads to AppMangerActivity; back then finishes the detail without
        // starting anything else.
        a.findViewById(R.id.gamedeitail_download).performClick();
        assertEquals(AppMangerActivity.class.getName(), next().getComponent().getClassName());
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
        assertEquals(null, next());
    }

    // ------------------------------------------------------------ rules

    @Test
    public void detailOpenedFromPushGoesHomeOnBackEvenAfterAnotherDetailOpened() {
        // Opened with flag true, then a second detail is opened on top. Back on the first one must
        // still start MainActivity and finish it.
        GameDetailActivity pushed = open(101, "1", true);
        open(102, "7", false);
        pushed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(pushed.isFinishing());
    }
}
