/*
 * Robolectric tests that drive the app's management screens against the local StoreServer: the
 * download manager, installable packages, updates, my games, one-key install and the single-game
 * download screen. setUp points http.proxyPort at a DownloadTest.Relay built on the server's port
 * and reports an active Wi‑Fi connection. It also empties the download folder and records the
 * server's hit count in mark, so sent() sees only this test's requests. Tests start downloads
 * through FileDownloader and DBOperate the way list buttons do, then click rows and wait with
 * StandIn.until on record status, row text and server hits. tearDown pauses all tasks, closes the
 * relay and nulls FileDownloadManager.sInstance by reflection, so the next test gets a new
 * manager.
 */
package com.quatalio.gamehelp;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarano.FileDownloadManager;
import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.google.gson.Gson;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.contents.Contants;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.ui.AppMangerActivity;
import com.quatalio.gamehelp.ui.DownLoadGameActivity;
import com.quatalio.gamehelp.ui.MainActivity;
import com.quatalio.gamehelp.ui.MyGameActivity;
import com.quatalio.gamehelp.ui.OneKeyInstallationActivity;
import com.quatalio.gamehelp.ui.fragment.ApkFileManagerFragment;
import com.quatalio.gamehelp.ui.fragment.DownManagerFragment;
import com.quatalio.gamehelp.ui.fragment.UpdateManagerFragment;
import com.quatalio.gamehelp.utils.SPUtils;
import com.quatalio.gamehelp.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 应用管理：下载管理、可安装、可升级、我的游戏、一键安装、单个游戏下载页（替身服务器） */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {

    /**
     * Application from Robolectric's runtime; its shadow supplies the started intents, the package
     * manager and permission grants used below.
     */
    private Application app;
    private StoreServer server;
    /**
     * The tests raise relay.delayMs when they need to catch a download part-way, and reset it to 0
     * when they want it to finish.
     */
    private DownloadTest.Relay relay;
    /**
     * Number of server hits already recorded when setUp ended; sent() skips that many entries, so
     * every count in a test starts from zero.
     */
    private int mark;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Download paths are derived from Contants.SD_PATH, so external storage must point there
        // before any download is created.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Contants.SD_PATH));
        server = StandIn.server();
        relay = new DownloadTest.Relay(server.port());
        // Requests go to the relay's port, not straight to the server; tests later swap this port
        // for a closed one to make requests fail.
        proxy(relay.server.getLocalPort());
        // Wi‑Fi is the default because the wifi-only checks in the download manager refuse to
        // start or resume on mobile.
        network(ConnectivityManager.TYPE_WIFI);
        // listFiles returns null when the folder does not exist yet, which the loop guard allows
        // for.
        File[] old = new File(Contants.DOWNLOAD_PATH).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        mark = server.hits().size();
    }

    @After
    public void tearDown() throws Exception {
        // All tasks are paused and the delay is cleared before the relay socket closes; the 1200
        // ms sleep gives paused tasks time to stop first.
        FileDownloader.pauseAll();
        relay.delayMs = 0;
        Thread.sleep(1200);
        relay.server.close();
        StandIn.server();
        // The static singleton is cleared so that listeners and records from this test cannot
        // reach the next one; managerListeners reads the same field.
        Field f = FileDownloadManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    // ------------------------------------------------------------ helpers

    private static void proxy(int port) {
        // Only the port property is set; each test switches between the relay port and a dead port
        // through this helper.
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /**
     * Replaces the shadow ConnectivityManager's active network with a connected one of the given
     * type, e.g. TYPE_MOBILE to hit the wifi-only toast.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** 本测试开始后服务器收到的、含有所有 parts 的请求次数 */
    private int sent(String... parts) {
        // Counts hits after mark that contain every part; e.g. sent("game_download.php",
        // "type=3&gameid=105") matches only a hit containing both strings. With no parts, every
        // hit counts.
        List<String> all = server.hits();
        int n = 0;
        for (String hit : all.subList(mark, all.size())) {
            boolean ok = true;
            for (String part : parts) {
                ok &= hit.contains(part);
            }
            n += ok ? 1 : 0;
        }
        return n;
    }

    /** 替身服务器上的游戏资料，和列表、详情拿到的一样 */
    private static AppDetailInfo game(int id) throws Exception {
        // Reads the same JSON the app's list and detail screens receive, so the AppDetailInfo
        // passed to download() matches what the app would hold.
        try (InputStream in = new URL("http://api.appstore.example/game/info?id=" + id).openStream()) {
            return new Gson().fromJson(new InputStreamReader(in, "UTF-8"), AppDetailInfo.class);
        }
    }

    /** 像列表的下载按钮那样开始下载 */
    private static AppDetailInfo download(AppDetailInfo g) {
        // The task is started before the database row is inserted; the row is what the manager
        // screens list, and the task record is what rec() returns.
        FileDownloader.start(g.getDownload_address(), g.getId(), 2);
        DBOperate.getInstance().insertDownData(g);
        return g;
    }

    private static DownloadFileInfo rec(int id) {
        // Returns null until FileDownloader has a record for the id; the wait conditions below
        // check for null before reading fields.
        return FileDownloader.getDownloadFile(id);
    }

    private static int status(int id) {
        // -1 stands for "no record", so a wait such as status(102) == 3 stays false until the
        // record exists.
        DownloadFileInfo r = rec(id);
        return r == null ? -1 : r.getmStatus();
    }

    private void install(String pkg, int versionCode) {
        // Registers an installed package in the shadow package manager; the update test compares
        // this versionCode with the server's version.
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionCode = versionCode;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    private static ListView list(FragmentActivity a, Class<?> c) {
        // Takes the first attached fragment of class c and its R.id.data_list; an AssertionError
        // naming the class is thrown when none is attached.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return f.getView().findViewById(R.id.data_list);
            }
        }
        throw new AssertionError(c.getName());
    }

    /** 列表上显示 name 的那一行，没有时为 null */
    private static View row(ListView lv, String name) {
        // Idling the main looper for 20 ms first lets posted adapter updates run. Only attached
        // children are searched, so a row scrolled off screen also yields null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (name.equals(text(lv.getChildAt(i), R.id.game_name))) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String state(ListView lv, String name) {
        // Returns null instead of throwing when the row is gone, so callers can compare with
        // "继续".equals(...) inside a wait.
        View r = row(lv, name);
        return r == null ? null : text(r, R.id.game_state);
    }

    private static void confirm(View button, boolean ok, String message) {
        // After the click, the newest dialog must carry the expected message; whichever button is
        // pressed, the dialog must end up dismissed.
        button.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(message, text(d.getWindow().getDecorView(), R.id.update_message));
        d.findViewById(ok ? R.id.update_positive : R.id.update_negative).performClick();
        assertFalse(d.isShowing());
    }

    private Intent next() {
        // Pops one started intent from the shadow application, or null when none is queued; each
        // call consumes what it returns.
        return shadowOf(app).getNextStartedActivity();
    }

    /** 打开主页（首次运行），返回它打开的下一个页面 */
    private Intent fromMain(Intent intent, Class<?> expected) {
        // With storage and phone-state permissions already granted and UPDATE_TIME set to now,
        // MainActivity goes straight on to the page under test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        SPUtils.put(app, SPUtils.DataKey.UPDATE_TIME, (int) System.currentTimeMillis());
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        return opened(expected);
    }

    /** 等到打开了 expected 页面，返回打开它的 Intent */
    private Intent opened(Class<?> expected) {
        // Each poll drains every started intent and keeps only explicit ones (a component is set),
        // so implicit intents such as an install are dropped; anything drained before the match is
        // consumed.
        List<Intent> seen = new ArrayList<>();
        StandIn.until(() -> {
            for (Intent it; (it = next()) != null; ) {
                if (it.getComponent() != null) {
                    seen.add(it);
                }
            }
            return seen.stream().anyMatch(it -> expected.getName().equals(it.getComponent().getClassName()));
        });
        // Returns the first kept intent whose component class is expected; until() has already
        // proven such an intent exists.
        return seen.stream().filter(it -> expected.getName().equals(it.getComponent().getClassName())).findFirst().get();
    }

    private static int managerListeners() throws Exception {
        // Walks sInstance, then mDownloadStatusObserver, then mDownloadStatusListenerInfos, and
        // counts entries whose class simple name is DownManagerAdapter, i.e. the listeners the
        // manager screen registered.
        Field f = FileDownloadManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        Object manager = f.get(null);
        Field o = manager.getClass().getDeclaredField("mDownloadStatusObserver");
        o.setAccessible(true);
        Object observer = o.get(manager);
        Field s = observer.getClass().getDeclaredField("mDownloadStatusListenerInfos");
        s.setAccessible(true);
        int n = 0;
        for (Object l : (Set<?>) s.get(observer)) {
            n += l.getClass().getSimpleName().equals("DownManagerAdapter") ? 1 : 0;
        }
        return n;
    }

    // ------------------------------------------------------------ 下载管理

    @Test
    public void downloadManagerRowsShowProgressAndPauseResumeInstallCancel() throws Exception {
        // With the delay, 102 is still transferring when it gets paused, so the row later shows
        // partial progress.
        relay.delayMs = 100;
        download(game(102));
        download(game(105));
        StandIn.until(() -> rec(102) != null && rec(105) != null);
        // 102 is paused before the screen opens, so its row must first show "继续"; 105 keeps
        // running.
        FileDownloader.pause(102);
        StandIn.until(() -> status(102) == 3);
        AppMangerActivity a = Robolectric.buildActivity(AppMangerActivity.class).setup().get();
        ListView lv = list(a, DownManagerFragment.class);
        StandIn.until(() -> "继续".equals(state(lv, "像素农场")) && row(lv, "深海探险") != null);
        // The rows must also have requested both game icons from the server.
        StandIn.until(() -> sent("icon/102.png") > 0 && sent("icon/105.png") > 0);
        // 继续：显示进度、大小和速度
        row(lv, "像素农场").findViewById(R.id.game_start_layout).performClick();
        // The wait needs the state text to flip to "暂停", bytes to be received, and the number text
        // to end in "/S", which is the speed shown while transferring.
        StandIn.until(() -> "暂停".equals(state(lv, "像素农场")) && rec(102).getmDownloadedSize() > 0
                && text(row(lv, "像素农场"), R.id.game_number).endsWith("/S"));
        View r = row(lv, "像素农场");
        // Part-way through, progress must be 0 to 99; the version field then reads downloaded size
        // "/" total size, as formatted by StringUtils.
        int progress = ((ProgressBar) r.findViewById(R.id.down_progress)).getProgress();
        assertTrue(progress >= 0 && progress < 100);
        assertEquals(StringUtils.getFormatFileSize(rec(102).getmDownloadedSize()) + "/"
                + StringUtils.getFormatFileSize(rec(102).getmFileSize()), text(r, R.id.game_vetsion));
        // 暂停
        r.findViewById(R.id.game_start_layout).performClick();
        StandIn.until(() -> status(102) == 3 && "继续".equals(state(lv, "像素农场")));
        assertEquals("已暂停", text(row(lv, "像素农场"), R.id.game_number));
        // Pausing from the row must report type=2 for game 102 with source 5.
        StandIn.until(() -> sent("game_download.php", "type=2&gameid=102&source=5") >= 1);
        // 继续，下完后从这一行安装
        relay.delayMs = 0;
        row(lv, "像素农场").findViewById(R.id.game_start_layout).performClick();
        StandIn.until(() -> "安装".equals(state(lv, "像素农场")));
        assertEquals(100, ((ProgressBar) row(lv, "像素农场").findViewById(R.id.down_progress)).getProgress());
        row(lv, "像素农场").findViewById(R.id.game_start_layout).performClick();
        // Tapping "安装" fires an implicit ACTION_VIEW intent with the APK MIME type; an install
        // report with type=3 follows.
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        StandIn.until(() -> sent("game_install.php", "type=3&gameid=102&package=1") >= 1);
        // 取消先问：点"取消"什么也不删，点"确定"删掉下载、文件、记录和这一行
        StandIn.until(() -> status(105) == 4);
        File file = new File(rec(105).getmFileDir());
        // The first prompt is answered with the negative button and must leave the row in place;
        // the second one, answered positively, removes the task, file, database row and list row.
        confirm(row(lv, "深海探险").findViewById(R.id.game_cancle), false, "确定要取消下载吗？");
        assertNotNull(row(lv, "深海探险"));
        confirm(row(lv, "深海探险").findViewById(R.id.game_cancle), true, "确定要取消下载吗？");
        StandIn.until(() -> rec(105) == null && !file.exists());
        assertNull(row(lv, "深海探险"));
        assertNull(DBOperate.getInstance().queryInfoById(105));
        StandIn.until(() -> sent("game_download.php", "type=3&gameid=105") >= 1);
    }

    @Test
    public void downloadManagerStartsLostFileAndRetriesAfterFailureOnWifiOnly() throws Exception {
        // The delay keeps 107 partial at the moment it is paused; the 300 ms sleep then lets the
        // paused task settle before its file is deleted.
        relay.delayMs = 80;
        download(game(107));
        StandIn.until(() -> rec(107) != null && rec(107).getmDownloadedSize() > 0);
        FileDownloader.pause(107);
        StandIn.until(() -> status(107) == 3);
        Thread.sleep(300);
        // 包文件被删：记录回到 0，这一行显示"下载"，点了重新下载
        new File(rec(107).getmFileDir()).delete();
        AppMangerActivity a = Robolectric.buildActivity(AppMangerActivity.class).setup().get();
        ListView lv = list(a, DownManagerFragment.class);
        StandIn.until(() -> "下载".equals(state(lv, "剑与魔法")));
        // 只在 wifi 下载：移动网络下也不重新开始
        network(ConnectivityManager.TYPE_MOBILE);
        row(lv, "剑与魔法").findViewById(R.id.game_start_layout).performClick();
        assertEquals("请在wifi下下载！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, status(107));
        network(ConnectivityManager.TYPE_WIFI);
        // 断网时继续失败，这一行仍可继续
        ServerSocket dead = new ServerSocket(0);
        dead.close();
        proxy(dead.getLocalPort());
        row(lv, "剑与魔法").findViewById(R.id.game_start_layout).performClick();
        StandIn.until(() -> status(107) == 3 && "继续".equals(state(lv, "剑与魔法")));
        // 只在 wifi 下载：移动网络下不继续
        proxy(relay.server.getLocalPort());
        relay.delayMs = 0;
        network(ConnectivityManager.TYPE_MOBILE);
        row(lv, "剑与魔法").findViewById(R.id.game_start_layout).performClick();
        assertEquals("请在wifi下下载！", ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(3, status(107));
        network(ConnectivityManager.TYPE_WIFI);
        // Back on Wi‑Fi the download completes; the file length must equal the recorded size, and
        // the source must be 5.
        row(lv, "剑与魔法").findViewById(R.id.game_start_layout).performClick();
        StandIn.until(() -> status(107) == 4 && "安装".equals(state(lv, "剑与魔法")));
        assertEquals(5, rec(107).getTaskSource());
        assertEquals(rec(107).getmFileSize(), new File(rec(107).getmFileDir()).length());
        // 失败的下载：移动网络下不删不重下
        rec(107).setmStatus(5);
        ((android.widget.BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
        StandIn.until(() -> "失败".equals(state(lv, "剑与魔法")));
        network(ConnectivityManager.TYPE_MOBILE);
        // Exactly one new toast must appear, and the failed record must be neither deleted nor
        // restarted on mobile.
        int toasts = ShadowToast.shownToastCount();
        row(lv, "剑与魔法").findViewById(R.id.game_start_layout).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("请在wifi下下载！", ShadowToast.getTextOfLatestToast());
        assertEquals(5, status(107));
    }

    @Test
    public void recycledManagerRowActsOnItsOwnAppAndListenersLeaveWithTheScreen() throws Exception {
        // As in the pause test, the delay keeps 102 partial so it can be paused with a record.
        relay.delayMs = 80;
        download(game(102));
        StandIn.until(() -> rec(102) != null && rec(102).getmDownloadedSize() > 0);
        FileDownloader.pause(102);
        StandIn.until(() -> status(102) == 3);
        // 109 的下载地址还在探测，没有下载记录
        DBOperate.getInstance().insertDownData(game(109));
        ActivityController<AppMangerActivity> c = Robolectric.buildActivity(AppMangerActivity.class).setup();
        // Two extra pause/resume cycles must still leave exactly one DownManagerAdapter listener
        // registered.
        c.pause().resume().pause().resume();
        assertEquals(1, managerListeners());
        ListView lv = list(c.get(), DownManagerFragment.class);
        StandIn.until(() -> "继续".equals(state(lv, "像素农场")) && row(lv, "三国策略") != null);
        confirm(row(lv, "像素农场").findViewById(R.id.game_cancle), true, "确定要取消下载吗？");
        StandIn.until(() -> rec(102) == null && row(lv, "像素农场") == null);
        // Once 102's row is gone, the 三国策略 row may reuse that view. Tapping it must not revive
        // 102: no record reappears and no further 102.apk request is sent.
        View r = row(lv, "三国策略");
        assertEquals(0, ((ProgressBar) r.findViewById(R.id.down_progress)).getProgress());
        assertFalse("继续".equals(text(r, R.id.game_state)));
        int hits = sent("102.apk");
        r.findViewById(R.id.game_start_layout).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rec(102));
        assertEquals(hits, sent("102.apk"));
        // Destroying the screen must unregister its listener, leaving none.
        c.pause().stop().destroy();
        assertEquals(0, managerListeners());
    }

    // ------------------------------------------------------------ 可安装

    @Test
    public void installableListsFinishedAndFolderPackagesInstallsAndDeletes() throws Exception {
        download(game(102));
        download(game(101));
        StandIn.until(() -> status(102) == 4 && status(101) == 4);
        // 下载目录里另有一个安装包、一个已下载游戏的副本，和一个已列出的下载
        File old = new File(Contants.DOWNLOAD_PATH, "old.apk");
        File copy = new File(Contants.DOWNLOAD_PATH, "copy.apk");
        for (File f : new File[]{old, copy}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[]{'P', 'K'});
            }
        }
        // Each entry is path, package, label. copy.apk shares the package of the downloaded 102
        // file, so deleting one of the two must not touch the other.
        for (String[] p : new String[][]{{old.getPath(), "com.example.old", "旧游戏"},
                {copy.getPath(), "com.example.pixelfarm", "像素农场副本"},
                {rec(102).getmFileDir(), "com.example.pixelfarm", "像素农场"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = p[1];
            info.versionName = "0.9";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = p[1];
            info.applicationInfo.nonLocalizedLabel = p[2];
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(p[0], info);
        }
        AppMangerActivity a = Robolectric.buildActivity(AppMangerActivity.class).setup().get();
        ListView lv = list(a, ApkFileManagerFragment.class);
        // Four rows: the finished downloads 102 and 101, plus the two folder files.
        StandIn.until(() -> lv.getChildCount() == 4);
        assertNotNull(row(lv, "像素农场"));
        assertNotNull(row(lv, "星际矿工"));
        assertNotNull(row(lv, "旧游戏"));
        // 安装一个
        row(lv, "像素农场").findViewById(R.id.game_start).performClick();
        Intent install = next();
        assertEquals("application/vnd.android.package-archive", install.getType());
        StandIn.until(() -> sent("game_install.php", "type=3&gameid=102&package=1") >= 1);
        // Tapping install on 星际矿工 right after starting 102's install shows the "安装中,请稍后" toast
        // instead.
        row(lv, "星际矿工").findViewById(R.id.game_start).performClick();
        assertEquals("安装中,请稍后", ShadowToast.getTextOfLatestToast());
        // 删除先问；目录里找到的包只删文件，下载完的包删下载和记录
        confirm(row(lv, "旧游戏").findViewById(R.id.game_cancle), false, "是否需要删除此安装包");
        assertNotNull(row(lv, "旧游戏"));
        confirm(row(lv, "旧游戏").findViewById(R.id.game_cancle), true, "是否需要删除此安装包");
        File apk = new File(rec(102).getmFileDir());
        // 同一游戏的副本只删它自己，下载和记录都还在
        confirm(row(lv, "像素农场副本").findViewById(R.id.game_cancle), true, "是否需要删除此安装包");
        StandIn.until(() -> !copy.exists());
        assertTrue(apk.exists());
        assertEquals(4, status(102));
        assertNotNull(DBOperate.getInstance().queryInfoById(102));
        // Deleting the downloaded 102 package removes its file, record and database row, while 101
        // stays.
        confirm(row(lv, "像素农场").findViewById(R.id.game_cancle), true, "是否需要删除此安装包");
        StandIn.until(() -> !old.exists() && !apk.exists() && rec(102) == null);
        assertNull(row(lv, "旧游戏"));
        assertNull(row(lv, "像素农场"));
        assertNull(DBOperate.getInstance().queryInfoById(102));
        assertNotNull(rec(101));
    }

    @Test
    public void deletingAnInstallableWithoutPackageNameRemovesThatOneOnly() throws Exception {
        for (int id : new int[]{105, 107}) {
            AppDetailInfo g = game(id);
            // Both games lose their package name before downloading, so the delete must tell them
            // apart without it.
            g.setPackage_name(null);
            download(g);
        }
        StandIn.until(() -> status(105) == 4 && status(107) == 4);
        File kept = new File(rec(107).getmFileDir());
        AppMangerActivity a = Robolectric.buildActivity(AppMangerActivity.class).setup().get();
        ListView lv = list(a, ApkFileManagerFragment.class);
        StandIn.until(() -> lv.getChildCount() == 2);
        confirm(row(lv, "深海探险").findViewById(R.id.game_cancle), true, "是否需要删除此安装包");
        StandIn.until(() -> rec(105) == null);
        Thread.sleep(300);
        assertNotNull(rec(107));
        assertTrue(kept.exists());
        assertNotNull(DBOperate.getInstance().queryInfoById(107));
        // 包文件已不在：提示并去掉这一行
        kept.delete();
        row(lv, "剑与魔法").findViewById(R.id.game_start).performClick();
        assertEquals("亲！包文件已删除！", ShadowToast.getTextOfLatestToast());
        assertNull(row(lv, "剑与魔法"));
        assertNull(DBOperate.getInstance().queryInfoById(107));
    }

    // ------------------------------------------------------------ 可升级、我的游戏

    @Test
    public void updatesListInstalledGamesWithNewerVersionAndUpdateOne() throws Exception {
        // 107 is in the database but not installed; deepsea is installed at versionCode 14 and
        // pixelfarm at 5.
        DBOperate.getInstance().insertDownData(game(102));
        DBOperate.getInstance().insertDownData(game(105));
        DBOperate.getInstance().insertDownData(game(107));
        install("com.example.pixelfarm", 5);
        install("com.example.deepsea", 14);
        int asked = sent("/game/info");
        AppMangerActivity a = Robolectric.buildActivity(AppMangerActivity.class).setup().get();
        ListView lv = list(a, UpdateManagerFragment.class);
        // The wait needs at least two /game/info requests after opening, and leaves a single row:
        // only 像素农场 has a newer version ("1.1.1").
        StandIn.until(() -> sent("/game/info") >= asked + 2 && lv.getChildCount() == 1);
        View r = row(lv, "像素农场");
        assertEquals("新版本:1.1.1", text(r, R.id.game_vetsion));
        // Updating starts a download with source 5, shows "已加入下载管理", removes the row and reports
        // type=1.
        r.findViewById(R.id.game_down).performClick();
        StandIn.until(() -> status(102) == 4);
        assertEquals(5, rec(102).getTaskSource());
        assertEquals("已加入下载管理", ShadowToast.getTextOfLatestToast());
        assertNull(row(lv, "像素农场"));
        StandIn.until(() -> sent("game_download.php", "type=1&gameid=102&source=5") >= 1);
    }

    @Test
    public void myGamesShowInstalledDownloadedGamesAndOpenOne() throws Exception {
        // Only 102 is both in the database and installed; 105 is not installed, and notours is
        // installed but has no database row, so the grid shows one item.
        DBOperate.getInstance().insertDownData(game(102));
        DBOperate.getInstance().insertDownData(game(105));
        install("com.example.pixelfarm", 11);
        install("com.example.notours", 1);
        // A launcher intent filter on com.example.pixelfarm.Main lets the grid click resolve to
        // that component.
        ComponentName main = new ComponentName("com.example.pixelfarm", "com.example.pixelfarm.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        MyGameActivity a = Robolectric.buildActivity(MyGameActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.mygame_gridview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(1, grid.getChildCount());
        assertEquals("像素农场", ((TextView) grid.getChildAt(0).findViewById(R.id.mygame_item_text)).getText().toString());
        grid.getChildAt(0).performClick();
        assertEquals(main, next().getComponent());
        a.findViewById(R.id.my_game_back).performClick();
        assertTrue(a.isFinishing());
    }

    // ------------------------------------------------------------ 一键安装

    @Test
    public void oneKeyDownloadsCheckedGamesOnlyAndIntoHomeCloses() throws Exception {
        Intent it = fromMain(new Intent(), OneKeyInstallationActivity.class);
        OneKeyInstallationActivity a = Robolectric.buildActivity(OneKeyInstallationActivity.class, it).setup().get();
        ListView lv = a.findViewById(R.id.onekey_list);
        // Six games in the adapter; the first four are checked by name, with 极速赛车 starting
        // unchecked.
        assertEquals(6, lv.getAdapter().getCount());
        boolean[] checked = {true, true, true, false};
        assertChecks(lv, new String[]{"星际矿工", "忍者跑酷", "龙之传说", "极速赛车"}, checked);
        // 取消 104，勾上 110；滑到底再滑回来，勾选不变
        half(lv, 1).performClick();
        half(lv, 3).performClick();
        lv.setSelection(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        lv.setSelection(0);
        checked[1] = false;
        checked[3] = true;
        assertChecks(lv, new String[]{"星际矿工", "忍者跑酷", "龙之传说", "极速赛车"}, checked);
        // Only the checked games 101, 106 and 110 are downloaded, each with source 7 and exactly
        // one type=1 report; the unchecked 104, 112 and 117 get neither a record nor a database
        // row.
        a.findViewById(R.id.installation).performClick();
        assertTrue(a.isFinishing());
        StandIn.until(() -> status(101) == 4 && status(106) == 4 && status(110) == 4);
        for (int id : new int[]{104, 112, 117}) {
            assertNull(rec(id));
            assertNull(DBOperate.getInstance().queryInfoById(id));
        }
        for (int id : new int[]{101, 106, 110}) {
            assertEquals(7, rec(id).getTaskSource());
            assertNotNull(DBOperate.getInstance().queryInfoById(id));
            assertEquals(1, sent("game_download.php", "type=1&gameid=" + id + "&source=7"));
        }
        // A second screen from the same intent closes when the home button is tapped.
        OneKeyInstallationActivity b = Robolectric.buildActivity(OneKeyInstallationActivity.class, it).setup().get();
        b.findViewById(R.id.into_homepage).performClick();
        assertTrue(b.isFinishing());
    }

    /** 一键安装列表第 i 行显示的那一半（偶数行左、奇数行右） */
    private static View half(ListView lv, int i) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Game i is looked up in row i minus the first visible position: the left part R.id.one
        // when i is even, the right part R.id.two when odd.
        return lv.getChildAt(i - lv.getFirstVisiblePosition()).findViewById(i % 2 == 0 ? R.id.one : R.id.two);
    }

    private static void assertChecks(ListView lv, String[] names, boolean[] checked) {
        for (int i = 0; i < names.length; i++) {
            View v = half(lv, i);
            // Odd entries use the _two ids for name and checkbox; the name is also the assertion
            // message for the check.
            assertEquals(names[i], text(v, i % 2 == 0 ? R.id.game_name : R.id.game_name_two));
            assertEquals(names[i], checked[i], ((CheckBox) v.findViewById(i % 2 == 0 ? R.id.select_icon : R.id.select_icon_two)).isChecked());
        }
    }

    // ------------------------------------------------------------ 单个游戏下载页

    @Test
    public void linkToTheRunningAppOpensThatGamesDownloadScreen() throws Exception {
        // With INSTALL_RECOMMENT_SHOWED set, MainActivity acts on the link instead of opening the
        // one-key screen, as it does in the one-key test.
        SPUtils.put(app, SPUtils.DataKey.INSTALL_RECOMMENT_SHOWED, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        SPUtils.put(app, SPUtils.DataKey.UPDATE_TIME, (int) System.currentTimeMillis());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        for (int id : new int[]{105, 109}) {
            // Each gamebox link goes to the already-running MainActivity as a new intent; the
            // opened download screen must carry that game's AppDetailInfo and download it to
            // completion.
            main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gamebox://open?apiid=" + id)));
            Intent it = opened(DownLoadGameActivity.class);
            assertEquals(id, ((AppDetailInfo) it.getSerializableExtra("appinfo")).getId());
            Robolectric.buildActivity(DownLoadGameActivity.class, it).setup();
            StandIn.until(() -> status(id) == 4);
        }
    }

    @Test
    public void downloadGameScreenShowsGameAndDownloadOrFailureWithRetry() throws Exception {
        SPUtils.put(app, SPUtils.DataKey.INSTALL_RECOMMENT_SHOWED, true);
        // The delay keeps 105 downloading long enough to show a percentage, to be checked for
        // source 1 and to be paused by the button ("继续").
        relay.delayMs = 100;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gamebox://open?apiid=105"));
        Intent it = fromMain(link, DownLoadGameActivity.class);
        DownLoadGameActivity a = Robolectric.buildActivity(DownLoadGameActivity.class, it).setup().get();
        assertEquals("深海探险", text(a.getWindow().getDecorView(), R.id.game_name));
        assertEquals(View.GONE, a.findViewById(R.id.faile).getVisibility());
        StandIn.until(() -> status(105) == 2 && text(a.getWindow().getDecorView(), R.id.game_down).endsWith("%"));
        assertEquals(1, rec(105).getTaskSource());
        assertNotNull(DBOperate.getInstance().queryInfoById(105));
        a.findViewById(R.id.game_down).performClick();
        StandIn.until(() -> status(105) == 3 && "继续".equals(text(a.getWindow().getDecorView(), R.id.game_down)));
        // 取不到游戏资料：显示失败，重试后显示游戏并开始下载
        ServerSocket dead = new ServerSocket(0);
        dead.close();
        proxy(dead.getLocalPort());
        Intent failed = fromMain(new Intent(Intent.ACTION_VIEW, Uri.parse("gamebox://open?apiid=109")), DownLoadGameActivity.class);
        proxy(relay.server.getLocalPort());
        DownLoadGameActivity b = Robolectric.buildActivity(DownLoadGameActivity.class, failed).setup().get();
        assertEquals(View.VISIBLE, b.findViewById(R.id.faile).getVisibility());
        b.findViewById(R.id.search_update_again).performClick();
        StandIn.until(() -> b.findViewById(R.id.faile).getVisibility() == View.GONE && rec(109) != null);
        assertEquals("三国策略", text(b.getWindow().getDecorView(), R.id.game_name));
        assertEquals(1, rec(109).getTaskSource());
    }
}
