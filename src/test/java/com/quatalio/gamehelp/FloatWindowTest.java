/*
 * Checks the app's floating windows under Robolectric by inspecting the views attached to the
 * shadow WindowManager. Each test opens windows through MyWindowManager, idles the main looper so
 * posted work runs, then clicks, draws or sends keys and touches, and asserts which window type is
 * attached and which activity intent was started. Memory figures come from a MemoryInfo derived
 * from the host's /proc/meminfo and handed to the shadow ActivityManager. tearDown removes both
 * windows so none carries over to the next test.
 */
package com.quatalio.gamehelp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.floatwindow.FloatWindowBigView;
import com.quatalio.gamehelp.floatwindow.FloatWindowSmallView;
import com.quatalio.gamehelp.floatwindow.MyWindowManager;
import com.quatalio.gamehelp.ui.MainActivity;
import com.quatalio.gamehelp.utils.SPUtils;
import com.quatalio.gamehelp.weight.TasksCompletedView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.FileReader;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 悬浮窗：启动后的小窗、点开大窗、内存圆环与清理、我的游戏、猜你喜欢、搜索、返回/点外面收起
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    private Application app;

    @Before
    public void setUp() {
        StandIn.server();
        app = RuntimeEnvironment.getApplication();
        // Preferences stored before any activity starts; UPDATE_TIME holds the current time cast
        // to int.
        SPUtils.put(app, SPUtils.DataKey.INSTALL_RECOMMENT_SHOWED, true);
        SPUtils.put(app, SPUtils.DataKey.UPDATE_TIME, (int) System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        // Removing both windows after every test keeps window() from seeing views left by an
        // earlier test.
        MyWindowManager.removeBigWindow(app);
        MyWindowManager.removeSmallWindow(app);
    }

    /**
     * Returns the single attached view of the given type, or null; a second match fails the test,
     * so each test must keep at most one window per kind.
     */
    private <T extends View> T window(Class<T> type) {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        T found = null;
        for (View v : wm.getViews()) {
            if (type.isInstance(v)) {
                assertNull("one window of a kind", found);
                found = type.cast(v);
            }
        }
        return found;
    }

    private FloatWindowBigView openBig() {
        MyWindowManager.createBigWindow(app);
        // Runs anything the window posted to the main looper before the view is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return window(FloatWindowBigView.class);
    }

    /** 圆环上画出的文字 */
    private static String ringText(TasksCompletedView ring) {
        // Draws the ring on an offscreen 200 by 200 bitmap and returns the text ShadowCanvas
        // recorded last, i.e. the label drawn last.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        return shadow.getDrawnTextEvent(shadow.getTextHistoryCount() - 1).text;
    }

    /** availMem 设为总内存（/proc/meminfo，kB）的 part */
    private void setAvailable(double part) throws Exception {
        BufferedReader br = new BufferedReader(new FileReader("/proc/meminfo"));
        // The first line of /proc/meminfo is MemTotal in kB; stripping the non-digits leaves the
        // number.
        long totalKb = Long.parseLong(br.readLine().replaceAll("\\D+", ""));
        br.close();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // Example: 8,000,000 kB total and part 0.255 give 2,040,000 kB, i.e. 2,088,960,000 bytes
        // available.
        mi.availMem = (long) (totalKb * part) * 1024L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
    }

    /**
     * Without overlay permission starting MainActivity shows no window; with it, a small window
     * labelled "加速" appears and clicking it swaps in the big window.
     */
    @Test
    public void smallWindowShowsOnceTheAppStarts_onlyWithOverlayPermission_tapOpensBig() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(MyWindowManager.isWindowShowing());

        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        FloatWindowSmallView small = window(FloatWindowSmallView.class);
        assertNotNull(small);
        assertEquals("加速", ((TextView) small.findViewById(R.id.small_window_layout)).getText().toString());
        small.findViewById(R.id.small_window_layout).performClick();
        assertNull(window(FloatWindowSmallView.class));
        assertNotNull(window(FloatWindowBigView.class));
    }

    @Test
    public void memoryRing_showsUsedMemory_cleaningAnimatesAndMeasuresAgain() throws Exception {
        // 25.5% free gives the expected 74% and, after cleaning, 50.5% free gives 49%: 100 minus
        // the free share with the fraction dropped.
        setAvailable(0.255);
        TasksCompletedView ring = (TasksCompletedView) openBig().findViewById(R.id.liebao);
        assertEquals("74%", ringText(ring));
        setAvailable(0.505);
        ring.performClick();
        // The ring stops taking clicks while the clean animation runs and takes them again once it
        // ends.
        assertFalse(ring.isClickable());
        // After 600 ms the label shows an intermediate 43% before settling at 49%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20 * 30));
        assertEquals("43%", ringText(ring));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("49%", ringText(ring));
        assertTrue(ring.isClickable());
    }

    /**
     * A game stored in the database and installed with a launcher activity appears in the big
     * window's own games grid and launches on click; a pick from the other grid leads through
     * MainActivity to that game's detail screen.
     */
    @Test
    public void myGamesAndPicks_openTheGameOrItsDetail() {
        AppDetailInfo game = new AppDetailInfo();
        game.setId(102);
        game.setGame_name("像素农场");
        game.setPackage_name("com.example.pixelfarm");
        DBOperate.getInstance().insertDownData(game);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.pixelfarm";
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName launcher = new ComponentName("com.example.pixelfarm", "com.example.pixelfarm.Main");
        // The activity with a MAIN/LAUNCHER filter lets the package manager resolve a launch
        // intent for the installed package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        FloatWindowBigView big = openBig();
        GridView mine = (GridView) big.findViewById(R.id.tj_gridview);
        // With one local game the failure view stays hidden.
        assertEquals(View.GONE, big.findViewById(R.id.local_failure).getVisibility());
        assertEquals(1, mine.getAdapter().getCount());
        View cell = mine.getAdapter().getView(0, null, mine);
        assertEquals("像素农场", ((TextView) cell.findViewById(R.id.mygame_item_text)).getText().toString());
        cell.performClick();
        // The launched component must be the registered launcher activity, and the window closes
        // afterwards.
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        assertFalse(MyWindowManager.isWindowShowing());

        big = openBig();
        final GridView picks = (GridView) big.findViewById(R.id.floatWindowGridview);
        // Waits until the picks adapter exists and holds eight entries before clicking one.
        StandIn.until(() -> picks.getAdapter() != null && picks.getAdapter().getCount() == 8);
        picks.getAdapter().getView(2, null, picks).performClick();
        assertFalse(MyWindowManager.isWindowShowing());
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // Building MainActivity with the forwarded intent makes it start GameDetailActivity.
        Robolectric.buildActivity(MainActivity.class, toMain).setup();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals("com.quatalio.gamehelp.ui.GameDetailActivity", detail.getComponent().getClassName());
        // The pick at position 2 opens id 106 and carries floatwindow set to true.
        assertEquals(106, ((AppDetailInfo) detail.getSerializableExtra("appinfo")).getId());
        assertTrue(detail.getBooleanExtra("floatwindow", false));
    }

    /**
     * With no local games the failure view is visible; search starts MainActivity as a new task
     * and hides the windows; a back press or a touch on the layout returns to the small window.
     */
    @Test
    public void searchOpensTheApp_backOrTouchOutsideReturnsToSmall() {
        FloatWindowBigView big = openBig();
        assertEquals(View.VISIBLE, big.findViewById(R.id.local_failure).getVisibility());
        big.findViewById(R.id.float_search).performClick();
        assertFalse(MyWindowManager.isWindowShowing());
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((toMain.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        big = openBig();
        // Sends a full back press, down then up.
        big.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        big.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(window(FloatWindowBigView.class));
        assertNotNull(window(FloatWindowSmallView.class));

        // Clears the small window left by the back step so the small window checked after the
        // touch can only come from the touch itself.
        MyWindowManager.removeSmallWindow(app);
        big = openBig();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1,1) on R.id.layout is enough to collapse the big window.
        big.findViewById(R.id.layout).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(window(FloatWindowBigView.class));
        assertNotNull(window(FloatWindowSmallView.class));
    }
}
