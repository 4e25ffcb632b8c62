/*
 * Robolectric tests drive the home screen and the album screens it opens, checking what the user
 * sees and which activity each tap starts. Most tests call openHome, which stores the HomeFragment
 * and its activity controller in fields that child and the lifecycle test read afterward. Views
 * are found by their shown text through texts, find and rowOf, and started activities are read
 * from Robolectric's queue; drain is called right before a tap so that next returns the intent
 * from that tap. StandIn.until repeats a condition until it holds, and StandIn.hits lists the
 * requests seen for a path. Two tests build the list adapters straight from JSON floors, and one
 * serves an album from a local HTTP server.
 */
package com.quatalio.gamehelp;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatalio.gamehelp.bean.AlbumInfo;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.ui.AlbumDetailActivity;
import com.quatalio.gamehelp.ui.AlbumNoPicDetailActivity;
import com.quatalio.gamehelp.ui.AlbumRankDetailActivity;
import com.quatalio.gamehelp.ui.AppMangerActivity;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.ui.SearchActivity;
import com.quatalio.gamehelp.ui.fragment.AlbumHotFragment;
import com.quatalio.gamehelp.ui.fragment.CrackFragment;
import com.quatalio.gamehelp.ui.fragment.HomeFragment;
import com.quatalio.gamehelp.ui.fragment.HotRecommendFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 首页：搜索栏、下载角标、轮播图、精品、破解、专辑列表与三种专辑页 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        // Runs before every test and ahead of any activity, so whatever StandIn.server prepares is
        // in place when the screens make their first requests.
        StandIn.server();
        // 下载目录在类加载时按第一个测试的外部存储算出，让本测试的外部存储与它一致
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                java.nio.file.Paths.get(com.quatalio.gamehelp.contents.Contants.SD_PATH));
    }

    // ------------------------------------------------------------ helpers

    private HomeFragment home;
    /**
     * Kept so that a test can drive this activity through pause, stop and destroy; home is kept so
     * that child and the reflection in the slideshow test can reach the fragment that openHome
     * added.
     */
    private ActivityController<FragmentActivity> homeActivity;

    /**
     * setup() moves a bare FragmentActivity through create, start and resume, and HomeFragment is
     * then added under android.R.id.content. commitNow, unlike commit, attaches the fragment
     * before it returns, so its view and child fragments exist for the caller. until with a
     * condition that already holds is used here and below as a settle step after a change, before
     * any view is read.
     */
    private FragmentActivity openHome() {
        homeActivity = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity a = homeActivity.get();
        home = new HomeFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        StandIn.until(() -> true);
        return a;
    }

    /**
     * Returns the first child fragment of home that is an instance of c, so openHome must have run
     * first. When none matches it throws an AssertionError carrying the class name, so the test
     * fails with that name rather than a null pointer later on.
     */
    private <T extends Fragment> T child(Class<T> c) {
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return c.cast(f);
            }
        }
        throw new AssertionError(c.getSimpleName());
    }

    /** 子树里所有显示着的文字 */
    private static List<String> texts(View v) {
        // Depth-first and in child order: a view's own text comes before its children's, and a
        // view that is INVISIBLE or GONE drops its whole subtree. Buttons extend TextView, so
        // their labels are included. For a RecyclerView only the rows attached at that moment are
        // walked, which is why tests scroll before they check a text.
        List<String> r = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return r;
        }
        if (v instanceof TextView) {
            r.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                r.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return r;
    }

    /** 子树里文字为 text 的 TextView 所在的、id 为 id 的最近上层视图 */
    private static View rowOf(View root, String text, int id) {
        // Finds the first TextView whose text is exactly text, then climbs parents until one has
        // the given id; rows in these lists are matched by R.id.layout. Precondition: such an
        // ancestor exists, since the loop has no other stop.
        View t = find(root, text);
        assertNotNull(text, t);
        while (t.getId() != id) {
            t = (View) t.getParent();
        }
        return t;
    }

    /**
     * Unlike texts, visibility is ignored here; the first match in depth-first child order wins,
     * and null means no match anywhere in the subtree.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * getNextStartedActivity removes and returns the oldest intent that has not been read yet, so
     * each call consumes one start; an empty queue fails the test with the message.
     */
    private static Intent next() {
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", it);
        return it;
    }

    /**
     * The loop body is empty because each call already removes one intent; once the queue is
     * empty, the next next() can only see a start caused after this point.
     */
    private static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /**
     * Compares the explicit component's class name, so the intent must name a component.
     */
    private static void assertOpens(Class<?> c, Intent it) {
        assertEquals(c.getName(), it.getComponent().getClassName());
    }

    /** 把列表往下滑，直到出现 text */
    private static void scrollUntil(RecyclerView list, String text) {
        // Each pass scrolls 150 px further and then checks the attached rows; scrolling also
        // brings the footer into view, which is how later pages get loaded while the test waits
        // for text.
        StandIn.until(() -> {
            list.scrollBy(0, 150);
            return texts(list).contains(text);
        });
    }

    /** 滑到列表底部后手指上拉 */
    private static void pullUp(PullToRefreshListView p) {
        // One pass makes up to 20 half-height scrolls; if the list can still scroll down it
        // returns false, so until tries again once more rows have settled.
        ListView lv = p.getRefreshableView();
        StandIn.until(() -> {
            for (int i = 0; i < 20 && lv.canScrollList(1); i++) {
                lv.scrollListBy(lv.getHeight() / 2);
            }
            if (lv.canScrollList(1)) {
                return false;
            }
            // At the bottom it sends a drag from y=400 up to y=100, a 300 px upward pull, with all
            // three events sharing down time t; this is the gesture a PULL_FROM_END list reads as
            // a pull for more.
            long t = SystemClock.uptimeMillis();
            p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
            return true;
        });
    }

    /**
     * Only the id is set on the AlbumInfo passed under "albuminfo", so the title and games the
     * tests wait for come from the screen's own loading.
     */
    private static <T extends Activity> T album(Class<T> c, int id) {
        AlbumInfo info = new AlbumInfo();
        info.setId(id);
        return Robolectric.buildActivity(c, new Intent().putExtra("albuminfo", info)).setup().get();
    }

    /**
     * Port 0 lets the system pick a free port, and try-with-resources closes the socket before the
     * value is returned, so nothing listens there; with http.proxyPort set to it, requests that go
     * through that proxy setting fail to connect.
     */
    private static int deadPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void searchBarShowsHotKeywordAndOpensSearch() {
        FragmentActivity a = openHome();
        TextView search = a.findViewById(R.id.home_search);
        StandIn.until(() -> search.getText().toString().contains("龙之传说"));
        // The expected label puts two spaces before the quoted keyword.
        assertEquals("大家都在玩  “龙之传说”", search.getText().toString());
        // Any intent started while the screen loaded is dropped, so next() below reads the one
        // from this click.
        drain();
        a.findViewById(R.id.ranking_search).performClick();
        Intent it = next();
        assertOpens(SearchActivity.class, it);
        // Only the bare keyword travels in the "keyword" extra, without the prefix shown in the
        // bar.
        assertEquals("龙之传说", it.getStringExtra("keyword"));
        a.findViewById(R.id.home_download).performClick();
        assertOpens(AppMangerActivity.class, next());
    }

    @Test
    public void headIconOpensTheCategoryTab() {
        // The real MainActivity is used because the tabs, and the fragment shown for each, live
        // there.
        com.quatalio.gamehelp.ui.MainActivity a = Robolectric.buildActivity(com.quatalio.gamehelp.ui.MainActivity.class).setup().get();
        StandIn.until(() -> a.findViewById(R.id.home_head) != null);
        drain();
        a.findViewById(R.id.home_head).performClick();
        StandIn.until(() -> true);
        // Tapping the head icon must switch tabs in place and start no activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // After the tap each fragment must be visible exactly when it is a SortFragment; the
        // message names the fragment that breaks this.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            assertEquals(f.getClass().getSimpleName(), f instanceof com.quatalio.gamehelp.ui.fragment.SortFragment, f.isVisible());
        }
    }

    @Test
    public void sliderTurnsByItselfAndOpensAlbumOrGame() {
        FragmentActivity a = openHome();
        ViewPager pager = a.findViewById(R.id.home_top_pg);
        StandIn.until(() -> pager.getAdapter() != null);
        // 4 张轮播加首尾各一张衔接页；从第 1 页开始，约 2 秒后自己翻到第 2 页
        assertEquals(6, pager.getAdapter().getCount());
        // Waits for the automatic turn past page 1.
        StandIn.until(() -> pager.getCurrentItem() >= 2);
        // 第 0 页是最后一张（4 号，游戏 110）的衔接页，点它应打开同一个游戏
        pager.setOffscreenPageLimit(6);
        StandIn.until(() -> pager.getChildCount() == 6);
        View wrap = null;
        // Two children carry the slide/4 tag: the wrap page at position 0 and the real page 4.
        // ViewPager places pages left to right by position, so the child with the smallest left is
        // page 0.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if ("http://img.appstore.example/slide/4.jpg".equals(v.getTag()) && (wrap == null || v.getLeft() < wrap.getLeft())) {
                wrap = v;
            }
        }
        drain();
        wrap.performClick();
        Intent it = next();
        assertOpens(GameDetailActivity.class, it);
        assertEquals(110, ((AppDetailInfo) it.getSerializableExtra("appinfo")).getId());
        assertEquals("1", it.getStringExtra("source"));
        // 第 1 页：专辑 1，带图
        pager.findViewWithTag("http://img.appstore.example/slide/1.jpg").performClick();
        it = next();
        assertOpens(AlbumDetailActivity.class, it);
        assertEquals(1, ((AlbumInfo) it.getSerializableExtra("albuminfo")).getId());
        // 第 3 页：专辑 2，排序
        pager.findViewWithTag("http://img.appstore.example/slide/3.jpg").performClick();
        it = next();
        assertOpens(AlbumRankDetailActivity.class, it);
        assertEquals(2, ((AlbumInfo) it.getSerializableExtra("albuminfo")).getId());
    }

    @Test
    public void leavingHomeEndsTheSlideshow() throws Exception {
        // 轮播已开始，用户离开：轮播线程随之结束
        FragmentActivity a = openHome();
        ViewPager pager = a.findViewById(R.id.home_top_pg);
        StandIn.until(() -> pager.getAdapter() != null);
        // The private executor is read through reflection before the lifecycle calls, so the test
        // holds the same instance the fragment started.
        java.lang.reflect.Field f = HomeFragment.class.getDeclaredField("scheduledExecutorService");
        f.setAccessible(true);
        ScheduledExecutorService slides = (ScheduledExecutorService) f.get(home);
        homeActivity.pause().stop().destroy();
        // isTerminated becomes true only after shutdown and once every task has finished, so a
        // shutdown whose task keeps running would keep this waiting.
        StandIn.until(slides::isTerminated);
    }

    @Test
    public void picksShowGridAndFloorsPageToTheEnd() {
        // The count is taken as a baseline so that requests made before this test do not change
        // the expected total.
        int before = StandIn.hits("/recommend/index").size();
        openHome();
        RecyclerView list = child(HotRecommendFragment.class).getView().findViewById(R.id.recomment_list);
        StandIn.until(() -> texts(list).contains("精选推荐"));
        GridView grid = list.findViewById(R.id.tj_gridview);
        assertEquals(6, grid.getAdapter().getCount());
        drain();
        // Position 1 is the second cell of the grid, the game with id 104.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent it = next();
        assertOpens(GameDetailActivity.class, it);
        assertEquals(104, ((AppDetailInfo) it.getSerializableExtra("appinfo")).getId());
        scrollUntil(list, "像素农场");
        rowOf(list, "像素农场", R.id.layout).performClick();
        it = next();
        assertOpens(GameDetailActivity.class, it);
        assertEquals("像素农场", ((AppDetailInfo) it.getSerializableExtra("appinfo")).getGame_name());
        // 第 2 页带来第 4 层，第 3 页为空：没有更多
        scrollUntil(list, "没有更多内容！");
        List<String> hits = StandIn.hits("/recommend/index");
        // Pages 1, 2 and 3 are each requested once while scrolling to the end: before + 3, with
        // the last of them ending in p=3.
        assertEquals(before + 3, hits.size());
        assertTrue(hits.get(before + 2).endsWith("p=3"));
        // Scrolling back up must find a row from the first page, so later pages are appended and
        // do not replace it.
        StandIn.until(() -> {
            list.scrollBy(0, -200);
            return texts(list).contains("体育竞速");
        });
    }

    @Test
    public void picksShowRetryPanelOnFailedLoad() throws Exception {
        // The old value is saved so it can be put back before the retry.
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(deadPort()));
        openHome();
        View panel = child(HotRecommendFragment.class).getView();
        StandIn.until(() -> panel.findViewById(R.id.faile).getVisibility() == View.VISIBLE);
        // Restored before the tap so that the retry reaches the server again.
        System.setProperty("http.proxyPort", port);
        panel.findViewById(R.id.search_update_again).performClick();
        StandIn.until(() -> texts(panel).contains("精选推荐"));
        // Once the content has loaded, the failure panel is hidden again.
        assertEquals(View.GONE, panel.findViewById(R.id.faile).getVisibility());
        // 重试同时补上轮播图与搜索关键字
        ViewPager pager = home.getView().findViewById(R.id.home_top_pg);
        StandIn.until(() -> pager.getAdapter() != null && ((TextView) home.getView().findViewById(R.id.home_search))
                .getText().toString().contains("龙之传说"));
    }

    @Test
    public void crackShowsFloorsAndGamesToTheEnd() {
        openHome();
        RecyclerView list = child(CrackFragment.class).getView().findViewById(R.id.recomment_list);
        StandIn.until(() -> texts(list).contains("破解精选"));
        List<String> shown = texts(list);
        // On failure the message lists every text shown, to make a mismatch easy to read.
        assertTrue(shown.toString(), shown.contains("破解网游") && shown.contains("全部破解"));
        scrollUntil(list, "没有更多内容！");
        // 全部破解的 8 个游戏排在各层之后，最后一个是 122
        assertTrue(texts(list).contains("机甲风暴"));
        drain();
        rowOf(list, "机甲风暴", R.id.layout).performClick();
        assertEquals(122, ((AppDetailInfo) next().getSerializableExtra("appinfo")).getId());
    }

    @Test
    public void crackRetryAndFreshStartWaitForWifiOnly() {
        FragmentActivity a = openHome();
        RecyclerView list = child(CrackFragment.class).getView().findViewById(R.id.recomment_list);
        StandIn.until(() -> texts(list).contains("破解精选"));
        scrollUntil(list, "没有更多内容！");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With wifi set, the first tap downloads the game, and the label turns to 安装 when the
        // download is done.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        button(list, "疯狂飞刀").performClick();
        StandIn.until(() -> "安装".equals(button(list, "疯狂飞刀").getText().toString()));
        // 只在 wifi 下载：移动网络下，重新开始和失败重下都像继续一样不下载
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // The record for game 121 remains after the download and is reused below.
        com.brarano.bean.DownloadFileInfo info = com.brarano.FileDownloader.getDownloadFile(121);
        // By the label table in listDownloadButtonShowsStateAndActs, status 0 shows 下载 and status
        // 5 shows 失败, the fresh-start and failed cases.
        for (int st : new int[] {0, 5}) {
            info.setmStatus(st);
            // The row is rebound so that its button reads the changed status.
            list.getAdapter().notifyDataSetChanged();
            StandIn.until(() -> true);
            // Counting the toasts before the tap checks that the tap shows exactly one more.
            int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
            button(list, "疯狂飞刀").performClick();
            assertEquals(toasts + 1, org.robolectric.shadows.ShadowToast.shownToastCount());
            assertEquals("请在wifi下下载！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            // The same record object must still be registered with its status unchanged: on mobile
            // data nothing is deleted or restarted.
            assertTrue(info == com.brarano.FileDownloader.getDownloadFile(121) && info.getmStatus() == st);
        }
    }

    @Test
    public void albumCardsPageAndOpenTheScreenTheirFieldsChoose() {
        openHome();
        RecyclerView list = child(AlbumHotFragment.class).getView().findViewById(R.id.album_listview);
        StandIn.until(() -> texts(list).contains("年度必玩单机"));
        drain();
        // Each card opens the screen its album's fields choose: the first opens the picture album
        // screen, the second the ranked one.
        rowOf(list, "年度必玩单机", R.id.layout).performClick();
        Intent it = next();
        assertOpens(AlbumDetailActivity.class, it);
        assertEquals("年度必玩单机", ((AlbumInfo) it.getSerializableExtra("albuminfo")).getName());
        rowOf(list, "策略烧脑合集", R.id.layout).performClick();
        assertOpens(AlbumRankDetailActivity.class, next());
        scrollUntil(list, "没有更多内容！");
        // This card comes from a later page, so the list is first scrolled to the end, and it
        // opens the plain album screen.
        rowOf(list, "飙车运动馆", R.id.layout).performClick();
        assertOpens(AlbumNoPicDetailActivity.class, next());
    }

    @Test
    public void rankAlbumListsNewestAndHottestWithPaging() {
        AlbumRankDetailActivity a = album(AlbumRankDetailActivity.class, 2);
        TextView title = a.findViewById(R.id.album_title);
        StandIn.until(() -> "策略烧脑合集".equals(title.getText().toString()));
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Tab 0 is the newest list; its fragment's view is taken from the pager adapter.
        assertEquals("最新", pager.getAdapter().getPageTitle(0));
        PullToRefreshListView newest = (PullToRefreshListView) ((Fragment) ((android.support.v4.app.FragmentPagerAdapter)
                pager.getAdapter()).getItem(0)).getView().findViewById(R.id.game_list);
        // 表头占第 0 项，10 个游戏，尾部加载项
        StandIn.until(() -> newest.getRefreshableView().getCount() == 12);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, newest.getMode());
        // One pull loads page 2, which adds a single game: 12 becomes 13.
        pullUp(newest);
        StandIn.until(() -> newest.getRefreshableView().getCount() == 13);
        // 第 2 页只有 1 个：结束加载态；再拉取第 3 页，空页关掉上拉，第 2 页不重复
        assertFalse(newest.isRefreshing());
        pullUp(newest);
        StandIn.until(() -> newest.getMode() == PullToRefreshBase.Mode.DISABLED);
        // The third page was requested, came back empty, and switched pulling off.
        assertTrue(StandIn.hits("/subject?id=2&order=1&p=3").size() > 0);
        // Still 13, so page 2's game was not appended a second time.
        assertEquals(13, newest.getRefreshableView().getCount());
        assertTrue(StandIn.hits("/subject?id=2&order=1&p=2").size() > 0);
        // The hottest tab, order 2, loaded its first page too.
        assertTrue(StandIn.hits("/subject?id=2&order=2&p=1").size() > 0);
        drain();
        ListView lv = newest.getRefreshableView();
        // Position 0 is the header, so position 1 is the first game.
        lv.performItemClick(null, 1, 1);
        Intent it = next();
        assertOpens(GameDetailActivity.class, it);
        assertEquals("1", it.getStringExtra("source"));
        assertNotNull(((AppDetailInfo) it.getSerializableExtra("appinfo")).getGame_name());
    }

    @Test
    public void pictureAndPlainAlbumsListTheirGames() {
        AlbumDetailActivity pic = album(AlbumDetailActivity.class, 1);
        PullToRefreshListView list = pic.findViewById(R.id.game_list);
        // 表头、专辑图片、10 个游戏、尾部
        StandIn.until(() -> list.getRefreshableView().getCount() == 13);
        assertEquals("年度必玩单机", ((TextView) pic.findViewById(R.id.album_title)).getText().toString());
        pullUp(list);
        // The pull adds two games, 13 becomes 15, and pulling is then switched off.
        StandIn.until(() -> list.getRefreshableView().getCount() == 15);
        assertEquals(PullToRefreshBase.Mode.DISABLED, list.getMode());
        drain();
        // With the header at 0 and the album picture at 1, position 2 is the first game, id 101.
        list.getRefreshableView().performItemClick(null, 2, 2);
        assertEquals(101, ((AppDetailInfo) next().getSerializableExtra("appinfo")).getId());

        AlbumNoPicDetailActivity plain = album(AlbumNoPicDetailActivity.class, 3);
        PullToRefreshListView list2 = plain.findViewById(R.id.game_list);
        StandIn.until(() -> list2.getRefreshableView().getCount() == 7);
        // This list is not pulled at all, and its mode is already DISABLED.
        assertEquals(PullToRefreshBase.Mode.DISABLED, list2.getMode());
        list2.getRefreshableView().performItemClick(null, 1, 1);
        assertEquals(110, ((AppDetailInfo) next().getSerializableExtra("appinfo")).getId());
    }

    @Test
    public void badgeCountsRunningDownloads() {
        FragmentActivity a = openHome();
        TextView badge = a.findViewById(R.id.down_number);
        // No download is running yet, so the badge is hidden.
        assertEquals(View.GONE, badge.getVisibility());
        RecyclerView list = child(HotRecommendFragment.class).getView().findViewById(R.id.recomment_list);
        StandIn.until(() -> texts(list).contains("精选推荐"));
        scrollUntil(list, "像素农场");
        rowOf(list, "像素农场", R.id.layout).findViewById(R.id.game_down).performClick();
        // 下载很快，逐条处理下载事件，看正在下载时的角标
        long end = System.currentTimeMillis() + 10000;
        // runOneTask handles one queued main-thread task per pass, so the badge can be seen while
        // the download is still running; the 10 second wall-clock limit ends the wait if it never
        // shows.
        while (badge.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        assertEquals("1", badge.getText().toString());
        StandIn.until(() -> "安装".equals(((TextView) rowOf(list, "像素农场", R.id.layout).findViewById(R.id.game_down)).getText()));
        // 下载完成，不再计数
        assertEquals(View.GONE, badge.getVisibility());
    }

    private static TextView button(View list, String game) {
        // The download button inside the row whose title is game.
        return rowOf(list, game, R.id.layout).findViewById(R.id.game_down);
    }

    @Test
    public void listDownloadButtonShowsStateAndActs() {
        AlbumNoPicDetailActivity a = album(AlbumNoPicDetailActivity.class, 3);
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.game_list)).getRefreshableView();
        StandIn.until(() -> texts(list).contains("街头篮球"));
        assertEquals("下载", button(list, "街头篮球").getText().toString());
        // 默认只在 wifi 下下载
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // On mobile data the tap shows the wifi-only toast and leaves no download record for 111.
        button(list, "街头篮球").performClick();
        assertEquals("请在wifi下下载！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, com.brarano.FileDownloader.getDownloadFile(111));
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        button(list, "街头篮球").performClick();
        StandIn.until(() -> "安装".equals(button(list, "街头篮球").getText().toString()));
        // The request for the file carries the game's id.
        assertTrue(StandIn.hits("gameid=111").size() > 0);
        drain();
        // With the file downloaded, the tap starts an install: ACTION_VIEW with the APK MIME type.
        button(list, "街头篮球").performClick();
        Intent it = next();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        // 下载记录的其他状态
        com.brarano.bean.DownloadFileInfo info = com.brarano.FileDownloader.getDownloadFile(111);
        // A ListView with headers wraps its adapter in a HeaderViewListAdapter, so the inner
        // adapter is unwrapped to signal changes.
        android.widget.BaseAdapter adapter = (android.widget.BaseAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The index is the status value. With 100 of 400 bytes downloaded, status 2 shows 100 *
        // 100 / 400 = 25%.
        String[] labels = {"下载", "等待中", "25%", "继续", "安装", "失败"};
        for (int st = 0; st < labels.length; st++) {
            info.setmStatus(st);
            info.setmFileSize(400);
            info.setmDownloadedSize(100);
            adapter.notifyDataSetChanged();
            StandIn.until(() -> true);
            assertEquals(labels[st], button(list, "街头篮球").getText().toString());
        }
        // 失败：点一下删除后重新下载
        button(list, "街头篮球").performClick();
        StandIn.until(() -> "安装".equals(button(list, "街头篮球").getText().toString()));
        // 已安装：启动
        android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
        pi.packageName = "com.example.streetball";
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        // Registering a package with the game's package name makes the row read as installed once
        // it is rebound.
        shadowOf(a.getPackageManager()).installPackage(pi);
        adapter.notifyDataSetChanged();
        StandIn.until(() -> "启动".equals(button(list, "街头篮球").getText().toString()));
    }

    @Test
    public void crackSecondPageAndUnknownActionsStayInTheirRows() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(a));
        com.google.gson.Gson gson = new com.google.gson.Gson();
        java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<com.quatalio.gamehelp.bean.FloorInfo>>() { }.getType();
        String g = "\"recommend\":\"0\",\"download_address\":\"http://down.appstore.example/game/";
        // Page one has a type 1 floor 甲 with game 一 and a type 3 floor 乙 with game 二; page two has
        // 丙, type 1 with no games, and 丁, type 3 with game 三.
        List<com.quatalio.gamehelp.bean.FloorInfo> p1 = gson.fromJson("[{\"type\":\"1\",\"floor_name\":\"甲层\",\"game\":[{\"id\":1,\"game_name\":\"一\"," + g + "1.apk\"}]},"
                + "{\"type\":\"3\",\"floor_name\":\"乙层\",\"res_url\":\"http://img.appstore.example/f.jpg\",\"action_type\":\"3\",\"game\":[{\"id\":2,\"game_name\":\"二\"," + g + "2.apk\"}]}]", type);
        List<com.quatalio.gamehelp.bean.FloorInfo> p2 = gson.fromJson("[{\"type\":\"1\",\"floor_name\":\"丙层\",\"game\":[]},"
                + "{\"type\":\"3\",\"floor_name\":\"丁层\",\"game\":[{\"id\":3,\"game_name\":\"三\"," + g + "3.apk\"}]}]", type);
        com.quatalio.gamehelp.adapter.CrackReAdapter adapter = new com.quatalio.gamehelp.adapter.CrackReAdapter(a, p1);
        adapter.appendToList(p2);
        // 各层在前，之后按页序排两页的游戏
        assertEquals(6, adapter.getItemCount());
        String[] games = {"二", "三"};
        for (int i = 4; i < 6; i++) {
            RecyclerView.ViewHolder h = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            assertEquals(games[i - 4], ((TextView) h.itemView.findViewById(R.id.game_name)).getText().toString());
        }
        // 既非专辑也非游戏的动作：不打开任何页面
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Position 1 is floor 乙, whose cover action is "3".
        RecyclerView.ViewHolder title = adapter.createViewHolder(rv, adapter.getItemViewType(1));
        adapter.bindViewHolder(title, 1);
        drain();
        title.itemView.findViewById(R.id.floor_fm).performClick();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        com.quatalio.gamehelp.adapter.HotRecomendReAdapter picks = new com.quatalio.gamehelp.adapter.HotRecomendReAdapter(a,
                new ArrayList<>(p1.get(1).getGame()), null);
        AppDetailInfo floor = new AppDetailInfo();
        floor.setFloor_name("戊层");
        floor.setRes_url("http://img.appstore.example/f.jpg");
        floor.setAction_type("3");
        // The floor is added at list index 0, and the test binds it at position 1.
        picks.getList().add(0, floor);
        title = picks.createViewHolder(rv, picks.getItemViewType(1));
        picks.bindViewHolder(title, 1);
        title.itemView.findViewById(R.id.floor_fm).performClick();
        com.quatalio.gamehelp.bean.FloorInfo slide = p1.get(1);
        List<android.widget.ImageView> pages = new ArrayList<>();
        pages.add(new android.widget.ImageView(a));
        List<com.quatalio.gamehelp.bean.FloorInfo> slides = new ArrayList<>();
        slides.add(slide);
        ViewPager pager = new ViewPager(a);
        ((View) new com.quatalio.gamehelp.adapter.ImageAdapter(a, pages, slides).instantiateItem((View) pager, 0)).performClick();
        // Nothing was read from the queue since the drain, so this null covers all three cover
        // clicks.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void floorListsWithOtherFloorsOrNoGameListKeepTheirRows() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView rv = new RecyclerView(a);
        rv.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(a));
        ListView lv = new ListView(a);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<List<com.quatalio.gamehelp.bean.FloorInfo>>() { }.getType();
        String g = "\"recommend\":\"0\",\"download_address\":\"http://down.appstore.example/game/";
        // 两个标题楼层：游戏行接在全部楼层之后，取最后一个标题楼层的游戏
        com.quatalio.gamehelp.adapter.CrackAdapter crack = new com.quatalio.gamehelp.adapter.CrackAdapter(a, gson.fromJson(
                "[{\"type\":\"1\",\"floor_name\":\"甲层\",\"game\":[]},"
                + "{\"type\":\"3\",\"floor_name\":\"乙层\",\"res_url\":\"http://img.appstore.example/f.jpg\",\"action_type\":\"3\",\"game\":[{\"id\":1,\"game_name\":\"一\"," + g + "1.apk\"}]},"
                + "{\"type\":\"3\",\"floor_name\":\"丙层\",\"game\":[{\"id\":2,\"game_name\":\"二\"," + g + "2.apk\"},{\"id\":3,\"game_name\":\"三\"," + g + "3.apk\"}]}]", type));
        // 3 floors, plus the 2 games of 丙, plus one more row: 6, with the games at 4 and 5.
        assertEquals(6, crack.getCount());
        assertEquals("二", ((TextView) crack.getView(4, null, lv).findViewById(R.id.game_name)).getText().toString());
        assertEquals("三", ((TextView) crack.getView(5, null, lv).findViewById(R.id.game_name)).getText().toString());
        // 既非专辑也非游戏的封面动作：不打开任何页面
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        drain();
        // Position 2 is floor 乙, whose cover action is "3".
        crack.getView(2, null, lv).findViewById(R.id.floor_fm).performClick();
        AppDetailInfo floor = new AppDetailInfo();
        floor.setFloor_name("丁层");
        floor.setRes_url("http://img.appstore.example/f.jpg");
        floor.setAction_type("3");
        List<AppDetailInfo> rows = new ArrayList<>();
        rows.add(floor);
        new com.quatalio.gamehelp.adapter.RecommendAdapter(a, rows, null).getView(2, null, lv).findViewById(R.id.floor_fm).performClick();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // 换成新的楼层：行数和游戏行按新楼层算
        crack.setDate(gson.fromJson("[{\"type\":\"3\",\"floor_name\":\"戊层\",\"game\":[{\"id\":4,\"game_name\":\"四\"," + g + "4.apk\"}]}]", type));
        // One floor, its 1 game and the extra row: 3, with the game at position 2.
        assertEquals(3, crack.getCount());
        assertEquals("四", ((TextView) crack.getView(2, null, lv).findViewById(R.id.game_name)).getText().toString());
        // 最后的标题楼层没有游戏列表：游戏行取之前的
        String bare = "{\"type\":\"3\",\"floor_name\":\"己层\"}";
        String floors = "[{\"type\":\"3\",\"floor_name\":\"庚层\",\"game\":[{\"id\":5,\"game_name\":\"五\"," + g + "5.apk\"}]}," + bare + "]";
        // 2 floors, plus 庚's single game, plus one: 4, because 己 has no game list and the game row
        // comes from 庚.
        assertEquals(4, new com.quatalio.gamehelp.adapter.CrackAdapter(a, gson.fromJson(floors, type)).getCount());
        com.quatalio.gamehelp.adapter.CrackReAdapter re = new com.quatalio.gamehelp.adapter.CrackReAdapter(a, gson.fromJson(floors, type));
        // This adapter has no extra row: 2 floors plus 1 game is 3, and appending the bare floor
        // adds only a floor row, making 4.
        assertEquals(3, re.getItemCount());
        re.appendToList(gson.fromJson("[" + bare + "]", type));
        assertEquals(4, re.getItemCount());
        // 另一种类型的楼层：那一行是空的，游戏行照旧
        String other = "[{\"type\":\"2\",\"floor_name\":\"辛层\"}," + floors.substring(1);
        crack = new com.quatalio.gamehelp.adapter.CrackAdapter(a, gson.fromJson(other, type));
        // Position 1 is the type 2 floor 辛, built as a row with nothing in it.
        crack.getView(1, null, lv);
        // 3 floors plus one puts 庚's game at position 4.
        assertEquals("五", ((TextView) crack.getView(4, null, lv).findViewById(R.id.game_name)).getText().toString());
        re = new com.quatalio.gamehelp.adapter.CrackReAdapter(a, gson.fromJson(other, type));
        RecyclerView.ViewHolder row = re.createViewHolder(rv, re.getItemViewType(0));
        re.bindViewHolder(row, 0);
        // The holder made for position 0, the type 2 floor, is rebound at position 3 and shows the
        // game there.
        re.bindViewHolder(row, 3);
        assertEquals("五", ((TextView) row.itemView.findViewById(R.id.game_name)).getText().toString());
        // 精品列表加了表头：多出的一行是加载行，不是游戏行
        com.quatalio.gamehelp.adapter.HotRecomendReAdapter picks = new com.quatalio.gamehelp.adapter.HotRecomendReAdapter(a, rows, null);
        picks.showHeader();
        RecyclerView.ViewHolder last = picks.createViewHolder(rv, picks.getItemViewType(picks.getItemCount() - 1));
        // After showHeader the last position is the loading row, not a game.
        picks.bindViewHolder(last, picks.getItemCount() - 1);
        assertEquals("正在加载...", ((TextView) last.itemView.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void rankAlbumKeepsAPageOfNine() throws Exception {
        // The server listens on an ephemeral loopback port and sends the same body for every path:
        // an album named 九个游戏 with games 901 to 909.
        com.sun.net.httpserver.HttpServer http = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        StringBuilder body = new StringBuilder("{\"name\":\"九个游戏\",\"game\":[");
        for (int i = 1; i <= 9; i++) {
            // A comma goes before every item but the first, so the array is valid JSON.
            body.append(i > 1 ? "," : "").append("{\"id\":").append(900 + i).append(",\"game_name\":\"游戏").append(i).append("\"}");
        }
        // The body is encoded as UTF-8 bytes first, so the length sent in the headers is the exact
        // byte count of the Chinese text.
        byte[] b = body.append("]}").toString().getBytes("UTF-8");
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        String port = System.getProperty("http.proxyPort");
        // The album's requests reach this server through http.proxyPort, which the finally block
        // puts back.
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        try {
            AlbumRankDetailActivity a = album(AlbumRankDetailActivity.class, 9);
            ViewPager pager = a.findViewById(R.id.viewpager);
            PullToRefreshListView newest = (PullToRefreshListView) ((Fragment) ((android.support.v4.app.FragmentPagerAdapter)
                    pager.getAdapter()).getItem(0)).getView().findViewById(R.id.game_list);
            StandIn.until(() -> "九个游戏".equals(((TextView) a.findViewById(R.id.album_title)).getText().toString()));
            // 表头、9 个游戏、尾部
            StandIn.until(() -> newest.getRefreshableView().getCount() == 11);
        } finally {
            System.setProperty("http.proxyPort", port);
            // Stopped with no delay so that the port is freed for later tests.
            http.stop(0);
        }
    }
}
