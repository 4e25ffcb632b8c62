/*
 * Drives the app's start-up and shell screens under Robolectric, checking both screen state and
 * the stat requests the app sends to the server from StandIn. setUp starts that server, grants the
 * two runtime permissions, points external storage at Contants.SD_PATH and notes how many requests
 * the server has already logged, so sent() only matches requests made during the current test.
 * Timed behaviour such as the splash countdown and the 5 s fallback is driven by moving the paused
 * main looper clock with idleFor, while StandIn.until is used to wait for results that do not
 * follow that clock. HeldProxy sits between the app and the server when a test needs the advert
 * request to stay unanswered while the splash times out or is left.
 */
package com.quatalio.gamehelp;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brarano.bean.DownloadFileInfo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.quatalio.gamehelp.bean.Advertisement;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.contents.Contants;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.dialog.UpdateDialog;
import com.quatalio.gamehelp.ui.AboutActivity;
import com.quatalio.gamehelp.ui.FeedbackActivity;
import com.quatalio.gamehelp.ui.MainActivity;
import com.quatalio.gamehelp.ui.SettingActivity;
import com.quatalio.gamehelp.ui.WelcomeActivity;
import com.quatalio.gamehelp.ui.fragment.HomeFragment;
import com.quatalio.gamehelp.ui.fragment.MyFragment;
import com.quatalio.gamehelp.ui.fragment.RankingFragment;
import com.quatalio.gamehelp.ui.fragment.SortFragment;
import com.quatalio.gamehelp.utils.SDCardUtils;
import com.quatalio.gamehelp.utils.SPUtils;
import com.quatalio.gamehelp.utils.StatUtils;
import com.quatalio.gamehelp.utils.ZipManager;
import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * 启动与外壳：广告页、四个标签、返回退出、更新、安装/卸载广播、设置、意见反馈、我的、关于、统计、压缩包安装
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * The tests pass this array to onRequestPermissionsResult, so the grant arrays they build
     * follow this order: storage first, phone state second.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    private Application app;
    /**
     * Size of the server's request log at setUp; sent() skips entries before this index, so
     * requests from earlier tests cannot satisfy a check in this one.
     */
    private int mark;

    @Before
    public void setUp() {
        // Called first so the server is up before the app can send anything; the same call also
        // yields the server whose port HeldProxy forwards to.
        StandIn.server();
        app = RuntimeEnvironment.getApplication();
        // Granting both up front lets the activities start without a permission request; the
        // permission tests call denyPermissions afterwards to get the request flow.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // the app keeps the storage paths it computed when its classes loaded (Contants)
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Contants.SD_PATH));
        mark = StandIn.hits("").size();
    }

    /** 本测试开始后服务器收到的、同时含有所有 parts 的请求 */
    private boolean sent(String... parts) {
        // The log is read fresh on each call, so a request that arrives while StandIn.until polls
        // is seen on the next poll.
        List<String> all = StandIn.hits("");
        // With no parts the inner loop leaves ok true, so any request after mark matches; with
        // parts, every one must be a substring of the same request, e.g. a path and a query
        // fragment are only met by one request carrying both.
        for (String hit : all.subList(mark, all.size())) {
            boolean ok = true;
            for (String part : parts) {
                ok &= hit.contains(part);
            }
            if (ok) {
                return true;
            }
        }
        return false;
    }

    private void idleFor(long ms) {
        // Runs the tasks due within the next ms on the paused main looper; calls add up, so
        // idleFor(1000) then idleFor(2000) leaves the clock 3000 ms past the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** 下一个打开的页面（跳过系统的权限请求） */
    private String nextStarted() {
        Intent next;
        do {
            // Takes intents off the started-activity queue, dropping those without a component; an
            // empty queue gives null, which tests use to assert that nothing was opened.
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    private int iconOf(View v) {
        // The shadow of the background drawable reports the resource id it was created from, which
        // lets tests compare icons by R.mipmap id.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** 打开主页（一键安装已看过，刚检查过更新） */
    private MainActivity startMain(Intent intent) {
        // Both values are set before the activity is built; the update test shows that a missing
        // or old UPDATE_TIME makes MainActivity ask for an update and show a dialog.
        SPUtils.put(app, SPUtils.DataKey.INSTALL_RECOMMENT_SHOWED, true);
        // The millisecond time is cast to int, dropping its high bits; the update test stores its
        // earlier times with the same cast so the values stay comparable.
        SPUtils.put(app, SPUtils.DataKey.UPDATE_TIME, (int) System.currentTimeMillis());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs what the activity posted during setup, such as navigation driven by the intent's
        // extras, before the caller inspects started activities.
        shadowOf(Looper.getMainLooper()).idle();
        return m;
    }

    private WelcomeActivity showSplash(Intent intent) {
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        final TextView countDown = (TextView) a.findViewById(R.id.count_down);
        // The tests treat a visible countdown as the advert being on screen; that wait does not
        // follow the looper clock, hence StandIn.until rather than idleFor.
        StandIn.until(() -> countDown.getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void openApp_showsAdvertCountsDownAndGoesOnToMain() {
        WelcomeActivity a = showSplash(null);
        TextView countDown = (TextView) a.findViewById(R.id.count_down);
        assertEquals("3s 跳过", countDown.getText().toString());
        StandIn.until(() -> sent("/splash_screen_ad.php?", "advertid=3&gameid=106&type=1&result=0&scene=0"));
        // Timeline on the paused clock: 3 s shown at start, 2 s after 1000 ms, still on the splash
        // at 3000 ms, MainActivity started by 4000 ms, and nothing more by 9000 ms, which is past
        // the 5 s fallback.
        idleFor(1000);
        assertEquals("2s 跳过", countDown.getText().toString());
        idleFor(2000);
        assertNull(nextStarted());
        idleFor(1000);
        assertEquals(MainActivity.class.getName(), nextStarted());
        // the 5 s fallback does not open it a second time
        idleFor(5000);
        assertNull(nextStarted());
        StandIn.until(() -> sent("/splash_screen_ad.php?", "advertid=3&gameid=106&type=3&result=0&scene=0"));
        // GlideConfigModule: Glide's disk cache is its own folder inside the download folder
        assertTrue(new File(Contants.DOWNLOAD_PATH, "image_manager_disk_cache/journal").exists());
    }

    @Test
    public void brokenImageCacheJournalAtRestart_keepsTheDownloadedGames() throws Exception {
        showSplash(null);
        // All three are private fields read by reflection; wrapper and glide are static, so they
        // are read and set with a null owner, and directory is read from the wrapper instance.
        Field wrapper = DiskLruCacheWrapper.class.getDeclaredField("wrapper");
        Field directory = DiskLruCacheWrapper.class.getDeclaredField("directory");
        Field glide = Glide.class.getDeclaredField("glide");
        wrapper.setAccessible(true);
        directory.setAccessible(true);
        glide.setAccessible(true);
        // The journal path is taken from the live cache, so the test follows wherever the cache
        // folder was actually created.
        File journal = new File((File) directory.get(wrapper.get(null)), "journal");
        StandIn.until(journal::exists);
        // the app is killed while writing the image cache's journal; a downloaded game waits in the download folder
        wrapper.set(null, null);
        glide.set(null, null);
        // In the journal format a CLEAN line carries a key, so a bare one leaves the journal
        // unreadable as written.
        Files.write(journal.toPath(), "CLEAN\n".getBytes(), StandardOpenOption.APPEND);
        File game = new File(Contants.DOWNLOAD_PATH, "kept.apk");
        // A 1024-byte file beside the cache folder inside DOWNLOAD_PATH; the test passes only if
        // recovering the cache touches its own folder and not its parent.
        Files.write(game.toPath(), new byte[1024]);
        showSplash(null);
        // Met once the journal exists again without the bare CLEAN line; while the file cannot be
        // read, readAll gives an empty array and the condition stays false.
        StandIn.until(() -> journal.exists() && !new String(readAll(journal)).contains("\nCLEAN\n"));
        assertTrue(game.exists());
        // Removed so later tests find no leftover file in the download folder.
        game.delete();
    }

    private static byte[] readAll(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    @Test
    public void splashSkip_goesOnAtOnce() {
        WelcomeActivity a = showSplash(null);
        // Clicking the countdown label skips; nextStarted is read without idling, so MainActivity
        // has to be started within the click itself.
        a.findViewById(R.id.count_down).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted());
        StandIn.until(() -> sent("/splash_screen_ad.php?", "advertid=3&gameid=106&type=4&result=0&scene=0"));
    }

    @Test
    public void tapAdvert_opensTheGameDetailThroughMain() {
        WelcomeActivity a = showSplash(null);
        a.findViewById(R.id.ad_img).performClick();
        // The intent is pulled straight from the queue because it is fed to startMain next, so
        // MainActivity acts on the extras the splash put on it.
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        StandIn.until(() -> sent("/splash_screen_ad.php?", "advertid=3&gameid=106&type=2"));
        startMain(toMain);
        // After startMain idles, the next start is the game detail; its id matches the gameid
        // carried by the advert stat, and source is "8".
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals("com.quatalio.gamehelp.ui.GameDetailActivity", detail.getComponent().getClassName());
        assertEquals(106, ((AppDetailInfo) detail.getSerializableExtra("appinfo")).getId());
        assertEquals("8", detail.getStringExtra("source"));
    }

    @Test
    public void detailFromPushOrFloatWindow_opensOnce_permissionDeniedForGoodStillStarts() {
        SPUtils.put(app, SPUtils.DataKey.INSTALL_RECOMMENT_SHOWED, true);
        SPUtils.put(app, SPUtils.DataKey.UPDATE_TIME, (int) System.currentTimeMillis());
        // a push's detail is opened once, not again on each return to the main screen
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("GameDetailActivity", "101")).setup();
        assertEquals("com.quatalio.gamehelp.ui.GameDetailActivity", nextStarted());
        // A full stop and restart reruns onRestart, onStart and onResume with the same intent; a
        // null here shows the detail extra is acted on once.
        c.pause().stop().restart().start().resume();
        assertNull(nextStarted());
        // from the float window, with the permissions answered after onResume opened the detail
        shadowOf(app).denyPermissions(PERMISSIONS);
        AppDetailInfo game = new AppDetailInfo();
        game.setId(106);
        c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("float_window", game)).setup();
        MainActivity m = c.get();
        assertEquals("com.quatalio.gamehelp.ui.GameDetailActivity", nextStarted());
        // Kept to compare by identity: a new request object means the activity asked again, the
        // same object means it did not.
        ShadowActivity.PermissionsRequest asked = shadowOf(m).getLastRequestedPermission();
        // With a rationale to show for the denied phone permission, the result for request code
        // 100 must lead to a fresh request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        m.onRequestPermissionsResult(100, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNotSame(asked, shadowOf(m).getLastRequestedPermission());
        // denied with "don't ask again": not asked again, the start-up goes on
        asked = shadowOf(m).getLastRequestedPermission();
        // Set to true first, so the assertion below proves that the denied-for-good path wrote
        // false.
        SPUtils.put(app, SPUtils.DataKey.IS_FRIST, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        m.onRequestPermissionsResult(100, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(m).getLastRequestedPermission());
        assertFalse((Boolean) SPUtils.get(app, SPUtils.DataKey.IS_FRIST, true));
        // A pause and resume after the detail was opened must not open it a second time.
        c.pause().resume();
        assertNull(nextStarted());
    }

    @Test
    public void advertActions_downloadTheGameOrTheApkOrOpenIt() {
        // The same object is reused and changed between runs: first action 1 with a numeric
        // target, then action 3 with an APK URL and a package name.
        Advertisement ad = new Advertisement();
        ad.setAdvertId(5);
        ad.setAction(1);
        ad.setTarget("105");
        startMain(new Intent(app, MainActivity.class).putExtra("advert", ad));
        // Polled because the download starts asynchronously; the stat must carry the target as
        // gameid and source=8.
        StandIn.until(() -> "游戏正在后台下载".equals(ShadowToast.getTextOfLatestToast()));
        StandIn.until(() -> sent("/game_download.php?", "&type=1&gameid=105&source=8"));
        // The download database must now hold a row for the game under that package name with id
        // 105.
        assertEquals(105, DBOperate.getInstance().queryInfoByPag("com.example.deepsea").getId());

        // Reset so the next toast check cannot match the toast from the first run.
        ShadowToast.reset();
        ad.setAction(3);
        ad.setTarget("http://down.appstore.example/game/107.apk");
        ad.setPackageName("com.example.swordmagic");
        startMain(new Intent(app, MainActivity.class).putExtra("advert", ad));
        assertEquals("游戏正在后台下载", ShadowToast.getTextOfLatestToast());
        StandIn.until(() -> sent("/splash_screen_ad.php?", "advertid=5&gameid=0&type=2&result=3&scene=0"));
        // The file is named after the URL's last path segment, 107.apk, inside
        // ADVERT_DOWNLOAD_PATH.
        assertTrue(new File(Contants.ADVERT_DOWNLOAD_PATH, "107.apk").isFile());

        // already installed: the game is opened
        installWithLauncher("com.example.swordmagic");
        // Cleared so the launch intent is the first one nextStarted sees.
        shadowOf(app).clearNextStartedActivities();
        startMain(new Intent(app, MainActivity.class).putExtra("advert", ad));
        // With the package installed and a launcher activity registered, the advert opens that
        // activity instead of downloading.
        assertEquals("com.example.swordmagic.Main", nextStarted());
        StandIn.until(() -> sent("/splash_screen_ad.php?", "advertid=5&gameid=0&type=2&result=1&scene=0"));
    }

    private void installWithLauncher(String pkg) {
        // Registers the package, one activity pkg + ".Main" and a MAIN/LAUNCHER filter on it, so a
        // launch-intent lookup for pkg resolves there; for com.example.swordmagic that is
        // com.example.swordmagic.Main.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void permissionsDenied_staysOnTheSplash() {
        // Denied before the splash is built, so onCreate has to request them; the request must ask
        // for both.
        shadowOf(app).denyPermissions(PERMISSIONS);
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(2, asked.requestedPermissions.length);
        // A rationale for the denied storage permission means it can still be asked, so the
        // activity must ask again and not go on.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        a.onRequestPermissionsResult(100, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // 6000 ms passes the 5 s fallback, yet nothing opens and no advert request is made while
        // storage is denied.
        idleFor(6000);
        assertNull(nextStarted());
        assertFalse(sent("/advert/splashScreen"));
        // asked again
        assertNotSame(asked, shadowOf(a).getLastRequestedPermission());
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        // denied with "don't ask again": not asked again, the splash goes on without it
        asked = shadowOf(a).getLastRequestedPermission();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        a.onRequestPermissionsResult(100, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // The same request object shows no new request was made after the denial with no
        // rationale.
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
        TextView countDown = (TextView) a.findViewById(R.id.count_down);
        StandIn.until(() -> countDown.getVisibility() == View.VISIBLE);
    }

    @Test
    public void cachedAdvertWhosePictureFails_fallsBackAfterFiveSeconds() {
        // A cached advert with id 9, an expiry in seconds since the epoch, and an image URL that
        // fails to load.
        SPUtils.put(app, SPUtils.DataKey.ID, 9);
        // Expiry is now/1000 + 3600, so the cached advert is valid for one more hour.
        SPUtils.put(app, SPUtils.DataKey.EXPIRED_TIME, (int) (System.currentTimeMillis() / 1000) + 3600);
        SPUtils.put(app, SPUtils.DataKey.TYPE, 1);
        SPUtils.put(app, SPUtils.DataKey.URL, "http://img.appstore.example/advert/gone");
        SPUtils.put(app, SPUtils.DataKey.ACTION, 1);
        SPUtils.put(app, SPUtils.DataKey.TARGET, "101");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        StandIn.until(() -> sent("/splash_screen_ad.php?", "advertid=9&gameid=101&type=5"));
        // At 4900 ms still on the splash; 200 ms more crosses 5000 ms and MainActivity starts, so
        // the fallback fires between 4900 and 5100 ms.
        idleFor(4900);
        assertNull(nextStarted());
        idleFor(200);
        assertEquals(MainActivity.class.getName(), nextStarted());
        StandIn.until(() -> sent("/splash_screen_ad.php?", "advertid=9&gameid=101&type=7"));
        // the background fetch stored the server's advert for the next start
        StandIn.until(() -> (int) SPUtils.get(app, SPUtils.DataKey.ID, 0) == 3);
    }

    @Test
    public void backOnTheSplash_nothingOpensOrTicksAfterwards() {
        // back before the 5 s fallback
        SPUtils.put(app, SPUtils.DataKey.ID, 9);
        SPUtils.put(app, SPUtils.DataKey.EXPIRED_TIME, (int) (System.currentTimeMillis() / 1000) + 3600);
        SPUtils.put(app, SPUtils.DataKey.TYPE, 1);
        SPUtils.put(app, SPUtils.DataKey.URL, "http://img.appstore.example/advert/gone");
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        StandIn.until(() -> sent("/splash_screen_ad.php?", "advertid=9&gameid=0&type=5"));
        // Waiting until the server's advert is stored means no fetch is still pending when the
        // activity is torn down.
        StandIn.until(() -> (int) SPUtils.get(app, SPUtils.DataKey.ID, 0) == 3);
        // Back, then the full teardown; 6000 ms later the fallback must not have started anything.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        idleFor(6000);
        assertNull(nextStarted());
        // back during the countdown: no tick is left
        SPUtils.put(app, SPUtils.DataKey.ID, 0);
        c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        final TextView countDown = (TextView) c.get().findViewById(R.id.count_down);
        StandIn.until(() -> countDown.getVisibility() == View.VISIBLE);
        c.get().onBackPressed();
        c.pause().stop().destroy();
        idleFor(6000);
        assertNull(nextStarted());
        // Robolectric reports Duration.ZERO when the main queue holds no task, so the countdown
        // left no tick scheduled after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** 代理：记下每个连接的请求行，放行（release）之后才转给替身服务器 */
    private static class HeldProxy extends Thread {
        /**
         * Port 0 lets the system choose a free port, read back with getLocalPort; backlog 50,
         * bound to loopback only.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Request lines written by forwarding threads and read by the test thread, hence a
         * copy-on-write list.
         */
        final List<String> held = new CopyOnWriteArrayList<>();
        /**
         * Count 1: a single countDown lets every held connection through, including ones that
         * arrive later.
         */
        final CountDownLatch release = new CountDownLatch(1);
        private final int target = StandIn.server().port();

        HeldProxy() throws Exception {
            // Daemon so an accept loop still blocked when the tests end does not keep the JVM
            // alive; field initialisers have already bound the socket, so starting here is safe to
            // accept at once.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // One thread per connection, so a held connection does not stop the next
                    // accept; closing the server socket makes accept throw, which ends the loop.
                    final Socket c = socket.accept();
                    new Thread(() -> forward(c)).start();
                }
            } catch (Exception closed) {
            }
        }

        private void forward(Socket c) {
            try {
                InputStream in = c.getInputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                // Reads the first line byte by byte up to '\n', keeping any '\r'; the loop stops
                // before writing the newline, so it is added back to forward the same bytes the
                // client sent.
                for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
                    line.write(b);
                }
                line.write('\n');
                // Recorded before waiting, so the test can see the request while it is still
                // unanswered.
                held.add(line.toString("UTF-8"));
                // Blocks until the test calls release.countDown(), so the app gets no answer while
                // the test moves the clock.
                release.await();
                Socket up = new Socket(InetAddress.getLoopbackAddress(), target);
                up.getOutputStream().write(line.toByteArray());
                // The rest of the client's bytes go upstream on a second thread while this thread
                // copies the reply back, so neither direction waits on the other.
                new Thread(() -> copy(in, up)).start();
                copy(up.getInputStream(), c);
            } catch (Exception e) {
            }
        }

        private static void copy(InputStream in, Socket out) {
            try {
                // Copies in 8192-byte chunks; shutdownOutput then sends end-of-stream to the other
                // side while its reading half stays open.
                byte[] buf = new byte[8192];
                for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                    out.getOutputStream().write(buf, 0, n);
                }
                out.shutdownOutput();
            } catch (Exception e) {
            }
        }
    }

    /** 打开广告页，广告请求被 proxy 扣住（主线程不运行） */
    private ActivityController<WelcomeActivity> splashWithHeldAdvert(HeldProxy proxy) throws Exception {
        // Sets the http.proxyPort system property, which HttpURLConnection reads for plain http
        // requests, to this proxy's port.
        System.setProperty("http.proxyPort", String.valueOf(proxy.socket.getLocalPort()));
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Real time, not the looper clock: waits up to 10 s, polling every 20 ms, for the advert
        // request to reach the proxy; the main looper is not idled meanwhile.
        long end = System.currentTimeMillis() + 10000;
        while (proxy.held.stream().noneMatch(h -> h.contains("/advert/splashScreen"))) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        StandIn.server();
        return c;
    }

    @Test
    public void advertAnsweringAfterTheFallbackOrAfterBack_isNotShown() throws Exception {
        HeldProxy proxy = new HeldProxy();
        WelcomeActivity a = splashWithHeldAdvert(proxy).get();
        // 5100 ms on the clock passes the 5 s fallback while the advert request is still held.
        idleFor(5100);
        assertEquals(MainActivity.class.getName(), nextStarted());
        // Only now does the advert request go through; the stored ID turning to 3 shows its answer
        // was handled.
        proxy.release.countDown();
        StandIn.until(() -> (int) SPUtils.get(app, SPUtils.DataKey.ID, 0) == 3);
        // no picture load was started into the hidden page (Glide keeps its request on the view)
        assertNull(a.findViewById(R.id.ad_img).getTag());
        idleFor(5000);
        assertNull(nextStarted());
        // Closing the server socket ends this proxy's accept loop; the second part builds its own
        // proxy.
        proxy.socket.close();

        // left with back before the advert answers: nothing is shown or opened
        SPUtils.put(app, SPUtils.DataKey.ID, 0);
        proxy = new HeldProxy();
        ActivityController<WelcomeActivity> c = splashWithHeldAdvert(proxy);
        // Back and teardown happen while the request is held, so its answer arrives at a destroyed
        // activity.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        proxy.release.countDown();
        StandIn.until(() -> (int) SPUtils.get(app, SPUtils.DataKey.ID, 0) == 3);
        assertNull(c.get().findViewById(R.id.ad_img).getTag());
        idleFor(5000);
        assertNull(nextStarted());
        proxy.socket.close();
    }

    @Test
    public void backFromBackground_showsTheWarmSplash() {
        ActivityController<WelcomeActivity> cold = Robolectric.buildActivity(WelcomeActivity.class).setup();
        SPUtils.put(app, SPUtils.DataKey.INSTALL_RECOMMENT_SHOWED, true);
        SPUtils.put(app, SPUtils.DataKey.UPDATE_TIME, (int) System.currentTimeMillis());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The cold splash is stopped so that only MainActivity is in the foreground when the app
        // goes to the background.
        cold.pause().stop();
        // the user leaves the app and comes back
        main.pause().stop();
        shadowOf(app).clearNextStartedActivities();
        // Returning from stop must make MainActivity start WelcomeActivity with HotSplash set to
        // true; showSplash then receives that intent.
        main.restart().start().resume();
        Intent hot = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), hot.getComponent().getClassName());
        assertTrue(hot.getBooleanExtra("HotSplash", false));
        WelcomeActivity a = showSplash(hot);
        // The warm splash's stats carry scene=1, where the cold splash's stats in the other tests
        // carry scene=0.
        StandIn.until(() -> sent("/splash_screen_ad.php?", "advertid=3&gameid=106&type=1&result=0&scene=1"));
        // tapping the advert of the warm splash reaches the running main page
        a.findViewById(R.id.ad_img).performClick();
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertTrue(toMain.getBooleanExtra("jump_main_hotSplash", false));
        // newIntent hands the extra to the running MainActivity instead of building a new one, and
        // that alone must open the game detail.
        main.newIntent(toMain);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals("com.quatalio.gamehelp.ui.GameDetailActivity", detail.getComponent().getClassName());
    }

    @Test
    public void mainTabs_switchFragmentsAndIcons() {
        MainActivity m = startMain(null);
        // Parallel arrays: index i gives a tab, its fragment class, its icon view, its selected
        // icon and its label; tabs are clicked from ranking round to home.
        int[] tabs = {R.id.ll_ranking, R.id.ll_sort, R.id.ll_my, R.id.ll_home};
        Class<?>[] shown = {RankingFragment.class, SortFragment.class, MyFragment.class, HomeFragment.class};
        int[] icons = {R.id.ranking_iv, R.id.sort_iv, R.id.my_iv, R.id.home_iv};
        int[] selected = {R.mipmap.main_ranking_select, R.mipmap.main_sort_select, R.mipmap.main_my_select,
                R.mipmap.main_recommend_select};
        int[] texts = {R.id.ranking_tv, R.id.sort_tv, R.id.my_tv, R.id.home_tv};
        for (int i = 0; i < tabs.length; i++) {
            m.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Counts fragments that are added and not hidden; exactly one may be visible and it
            // must be the tab's class.
            int visible = 0;
            for (Fragment f : m.getSupportFragmentManager().getFragments()) {
                if (f.isAdded() && !f.isHidden()) {
                    visible++;
                    assertEquals(shown[i], f.getClass());
                }
            }
            assertEquals(1, visible);
            assertTrue(m.findViewById(tabs[i]).isSelected());
            // (i + 3) % 4 is the tab clicked just before: for i = 0 it is 3, home, and for i = 1
            // it is 0, ranking; that tab must be deselected and use the hint colour.
            assertFalse(m.findViewById(tabs[(i + 3) % 4]).isSelected());
            assertEquals(selected[i], iconOf(m.findViewById(icons[i])));
            assertEquals(m.getResources().getColor(R.color.title_bg_color),
                    ((TextView) m.findViewById(texts[i])).getCurrentTextColor());
            assertEquals(m.getResources().getColor(R.color.login_hint_color),
                    ((TextView) m.findViewById(texts[(i + 3) % 4])).getCurrentTextColor());
        }
    }

    @Test
    public void backTwiceWithinTwoSeconds_leavesTheApp() {
        MainActivity m = startMain(null);
        // One ACTION_DOWN event is reused for every press.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        m.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        // 2100 ms passes the two-second window, so the next press counts as a first press again
        // and only shows the toast.
        idleFor(2100);
        ShadowToast.reset();
        m.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // Allows every permission check, which also lets the finally block remove the manager, but
        // turns System.exit into a SecurityException carrying the status, so the exit can be
        // caught instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The third press comes within the window of the second, so the app must call
            // System.exit(0).
            m.dispatchKeyEvent(back);
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void updateCheck_dialogBadgeDownload_notAskedAgainWithin12Hours() {
        // UPDATE_TIME is left unset here, unlike in startMain, so MainActivity checks for an
        // update at start.
        SPUtils.put(app, SPUtils.DataKey.INSTALL_RECOMMENT_SHOWED, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = main.get();
        StandIn.until(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(R.id.update_message)).getText().toString().contains("下载更稳定"));
        // Confirming closes the dialog and must enqueue exactly one DownloadManager request for
        // the APK URL from the update answer.
        d.findViewById(R.id.update_positive).performClick();
        assertFalse(d.isShowing());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("http://down.appstore.example/soft/gamehelp_2.2.4.560.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        // The My tab then has to show the update badge.
        m.findViewById(R.id.ll_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, m.findViewById(R.id.my_update_tx).getVisibility());

        // leaving the main page unregisters both of its receivers
        main.pause().stop().destroy();
        // No registered receiver may be MainActivity or an inner or anonymous class of it, whose
        // names all start with the activity's name.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(w.getBroadcastReceiver().getClass().getName().startsWith(MainActivity.class.getName()));
        }

        // Counts update requests so far; later waits look for this count plus one and plus two.
        int asked = StandIn.hits("/soft/update").size();
        int lastAsked = (int) SPUtils.get(app, SPUtils.DataKey.UPDATE_TIME, 1000);
        // 11 h back is 39,600,000 ms, inside the 12 h window, so no check is made and UPDATE_TIME
        // stays as written; 13 h back is 46,800,000 ms, outside it, so a request is sent and a new
        // dialog replaces d.
        SPUtils.put(app, SPUtils.DataKey.UPDATE_TIME, lastAsked - 11 * 3600 * 1000);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(lastAsked - 11 * 3600 * 1000, (int) SPUtils.get(app, SPUtils.DataKey.UPDATE_TIME, 1000));
        SPUtils.put(app, SPUtils.DataKey.UPDATE_TIME, lastAsked - 13 * 3600 * 1000);
        Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.until(() -> StandIn.hits("/soft/update").size() >= asked + 1 && ShadowDialog.getLatestDialog() != d);
        // 30 天前问过（int 毫秒已绕过 2^31）：照样再问，弹出更新框
        Dialog before = ShadowDialog.getLatestDialog();
        // 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647; a new request and a
        // showing UpdateDialog are required anyway.
        SPUtils.put(app, SPUtils.DataKey.UPDATE_TIME, (int) (System.currentTimeMillis() - 30L * 24 * 3600 * 1000));
        Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.until(() -> StandIn.hits("/soft/update").size() >= asked + 2
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
    }

    @Test
    public void installAndUninstall_cleanUpTheGameAndRefreshHome() throws Exception {
        // Emptying ZIP_PATH first means the unpacked folder below is created by this test alone.
        SDCardUtils.deleteDirectory(Contants.ZIP_PATH);
        AppDetailInfo game = new AppDetailInfo();
        game.setId(102);
        game.setGame_name("像素农场");
        game.setPackage_name("com.example.pixelfarm");
        // The game is put in the download database before MainActivity starts; the install stat
        // later shows the package was matched to id 102.
        DBOperate.getInstance().insertDownData(game);
        MainActivity m = startMain(null);
        final RecyclerView home = (RecyclerView) m.findViewById(R.id.recomment_list);
        StandIn.until(() -> home.getAdapter() != null);
        final int[] refreshed = {0};
        // Only onChanged is counted, which notifyDataSetChanged triggers, so each full refresh of
        // the home list adds one.
        home.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshed[0]++;
            }
        });
        File unpacked = new File(Contants.ZIP_PATH, "102");
        unpacked.mkdirs();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.pixelfarm";
        // Installed in the shadow package manager before the broadcast, as the system would have
        // done.
        shadowOf(app.getPackageManager()).installPackage(pi);
        m.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.pixelfarm")));
        // After the install broadcast the folder ZIP_PATH/102 must be deleted and the list
        // refreshed at least once.
        StandIn.until(() -> !unpacked.exists() && refreshed[0] >= 1);
        StandIn.until(() -> sent("/game_install.php?", "type=2&gameid=102"));
        StandIn.until(() -> contains(MainActivity.applist, "com.example.pixelfarm"));

        m.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.pixelfarm")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(contains(MainActivity.applist, "com.example.pixelfarm"));
        // Exactly two refreshes: one for each broadcast so far.
        assertEquals(2, refreshed[0]);

        // with "delete after install" off the unpacked files stay
        SPUtils.put(app, SPUtils.DataKey.SET_DELECT, false);
        unpacked.mkdirs();
        m.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.pixelfarm")));
        StandIn.until(() -> refreshed[0] >= 3);
        // Real 300 ms, so a late delete on another thread would have time to happen before the
        // folder is checked.
        Thread.sleep(300);
        assertTrue(unpacked.exists());
    }

    private static boolean contains(List<AppDetailInfo> list, String pkg) {
        // Iterates over an array taken from the list rather than its iterator, so a change to the
        // list during the loop does not disturb it.
        for (AppDetailInfo info : list.toArray(new AppDetailInfo[0])) {
            if (pkg.equals(info.getPackage_name())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settings_switchesAreStoredAndRead() {
        // The push agent is kept across the test so its enabled state can be read after each
        // switch change.
        PushAgent push = PushAgent.getInstance(app);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Parallel arrays of each switch and the SPUtils key it writes; every switch starts open,
        // and one click stores false and shows the closed icon.
        int[] ids = {R.id.set_WIFI, R.id.set_storage, R.id.set_auto, R.id.set_delected};
        String[] keys = {SPUtils.DataKey.SET_WIFI, SPUtils.DataKey.SET_STORAGE, SPUtils.DataKey.SET_AUTO,
                SPUtils.DataKey.SET_DELECT};
        assertTrue(push.isEnabled());
        for (int i = 0; i < ids.length; i++) {
            assertEquals(R.mipmap.set_open, iconOf(s.findViewById(ids[i])));
            s.findViewById(ids[i]).performClick();
            assertFalse((Boolean) SPUtils.get(app, keys[i], true));
            assertEquals(R.mipmap.set_close, iconOf(s.findViewById(ids[i])));
        }
        // Turning the four switches off also disables push.
        assertFalse(push.isEnabled());
        // A fresh SettingActivity must read the stored false values back and show every switch
        // closed.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        for (int id : ids) {
            assertEquals(R.mipmap.set_close, iconOf(again.findViewById(id)));
        }
        again.findViewById(R.id.suggest_back).performClick();
        assertTrue(again.isFinishing());

        // push follows its own switch at start, whatever the auto-install switch says
        SPUtils.put(app, SPUtils.DataKey.SET_STORAGE, true);
        startMain(null);
        assertTrue(push.isEnabled());
        SPUtils.put(app, SPUtils.DataKey.SET_STORAGE, false);
        startMain(null);
        assertFalse(push.isEnabled());
    }

    @Test
    public void feedback_emptyFieldsAreRefused_filledFormIsPosted() {
        FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText suggest = (EditText) f.findViewById(R.id.suggest);
        EditText contact = (EditText) f.findViewById(R.id.suggest_contation);
        View commit = f.findViewById(R.id.suggest_commit);
        // Checks run in order: empty suggestion first, then empty contact, so each toast names the
        // first empty field.
        commit.performClick();
        assertEquals("请输入意见！", ShadowToast.getTextOfLatestToast());
        suggest.setText("下载有时会卡住");
        commit.performClick();
        assertEquals("请输入联系方式！", ShadowToast.getTextOfLatestToast());
        // the keyboard's GO trims: spaces only count as empty
        contact.setText("   ");
        contact.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("请输入联系方式！", ShadowToast.getTextOfLatestToast());
        // Nothing reached the server while a field was refused.
        assertFalse(sent("/user/feedback"));
        contact.setText("qq 12345");
        contact.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Finishing marks the reply as handled; only then are the toast and the posted fields
        // checked.
        StandIn.until(f::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("反馈成功"));
        assertTrue(sent("/user/feedback", "content=下载有时会卡住", "contact=qq 12345"));
    }

    @Test
    public void myPage_opensItsScreens() {
        MainActivity m = startMain(null);
        m.findViewById(R.id.ll_my).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No badge here: startMain stored the current time as the last update check.
        assertEquals(View.GONE, m.findViewById(R.id.my_update_tx).getVisibility());
        shadowOf(app).clearNextStartedActivities();
        // Parallel arrays of the six rows and the activity each opens in com.quatalio.gamehelp.ui.
        int[] rows = {R.id.my_game, R.id.my_gift, R.id.my_manage, R.id.my_set, R.id.my_suggest, R.id.my_about};
        String[] screens = {"MyGameActivity", "MyGiftActivity", "AppMangerActivity", "SettingActivity",
                "FeedbackActivity", "AboutActivity"};
        for (int i = 0; i < rows.length; i++) {
            m.findViewById(rows[i]).performClick();
            assertEquals("com.quatalio.gamehelp.ui." + screens[i], nextStarted());
        }
    }

    @Test
    public void about_showsNameAndVersion() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("游戏盒子", ((TextView) a.findViewById(R.id.about_name)).getText().toString());
        // 556, the last part of this version name, is the version= value every stat must carry in
        // the stats test.
        assertEquals("版本号：2.2.3.556", ((TextView) a.findViewById(R.id.about_version)).getText().toString());
        a.findViewById(R.id.about_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void stats_eachCallReachesItsPath() {
        StatUtils.sendError(1, 9001, 1000, 2);
        StatUtils.sendComplete("9002", "2", "100", "90");
        StatUtils.sendInstall(1, "9003", "1");
        StatUtils.sendPause("9004", "1", "10", 3, "8");
        StatUtils.sendStart(1, "9005", 8, "0", "0");
        StatUtils.sendCancle(3, "9006", "2", "5", "4");
        StatUtils.sendDetail(1, "9007", "3");
        StatUtils.sendAdvert("7", "9008", 2, 0, 0);
        StatUtils.sendAdvert("7", "9009", 6, 0, "timeout", 1);
        StatUtils.sendSpitFlowDownLoad("2", "9010", "1", "0", "3");
        // Each row pairs a path with the query fragment the matching call above must produce, e.g.
        // sendError(1, 9001, 1000, 2) gives type=1, gameid=9001, errorcode=1000, source=2, and the
        // sendAdvert call with "timeout" adds error=timeout and scene=1.
        String[][] expected = {
                {"/game_error.php?", "&type=1&gameid=9001&errorcode=1000&source=2"},
                {"/game_download.php?", "&type=4&gameid=9002&source=2&package=2&speed=100&avgspeed=90"},
                {"/game_install.php?", "&type=1&gameid=9003&package=1"},
                {"/game_download.php?", "&type=2&gameid=9004&source=3&package=1&speed=10&avgspeed=8"},
                {"/game_download.php?", "&type=1&gameid=9005&source=8&speed=0&avgspeed=0"},
                {"/game_download.php?", "&type=3&gameid=9006&source=5&package=2&speed=5&avgspeed=4"},
                {"/detail_view.php?", "&type=1&gameid=9007&source=3"},
                {"/splash_screen_ad.php?", "&advertid=7&gameid=9008&type=2&result=0&scene=0"},
                {"/splash_screen_ad.php?", "&advertid=7&gameid=9009&type=6&result=0&error=timeout&scene=1"},
                {"/cmd_download.php?", "&page=2&gameid=9010&download=1&install=0&button=3"}};
        // sent() does not require order, so each row is waited for on its own, and every request
        // must also carry version=556.
        for (String[] e : expected) {
            StandIn.until(() -> sent(e[0], e[1], "version=556"));
        }
    }

    @Test
    public void zipGame_isUnpackedAndItsApkHandedToTheInstaller() throws Exception {
        // The archive is fetched from the server into the cache directory, then handed to
        // ZipManager like a finished download.
        File zip = new File(app.getCacheDir(), "103.zip");
        try (InputStream in = new URL("http://down.appstore.example/game/103.zip").openStream();
             FileOutputStream out = new FileOutputStream(zip)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
        DownloadFileInfo info = new DownloadFileInfo();
        info.setmId(103);
        info.setmFileName("103.zip");
        // mFileDir is given the full path of the zip file itself.
        info.setmFileDir(zip.getPath());
        ZipManager.getInstance().startZip(info, app);
        // Unpacking finishes asynchronously, so the test polls until an activity start appears.
        StandIn.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK inside the archive is unpacked under ZIP_PATH/103, and the install intent points
        // at that file with the package-archive MIME type.
        assertTrue(install.getData().getPath().endsWith("/zipdate/103/com.example.blockpop.apk"));
        assertTrue(new File(Contants.ZIP_PATH, "103/com.example.blockpop.apk").isFile());
        StandIn.until(() -> sent("/game_install.php?", "&type=1&gameid=103&package=2"));

        // a broken archive: the toast and the error stat
        File broken = new File(app.getCacheDir(), "104.zip");
        // A zero-byte file is not a valid zip archive, so unpacking has to fail.
        new FileOutputStream(broken).close();
        info.setmId(104);
        info.setmFileDir(broken.getPath());
        ZipManager.getInstance().startZip(info, app);
        StandIn.until(() -> "安装失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
        StandIn.until(() -> sent("/game_error.php?", "&type=2&gameid=104&errorcode=1000"));
        // No installer may be started for the broken archive.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
