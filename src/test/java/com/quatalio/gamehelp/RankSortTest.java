/*
 * Robolectric tests of the three ranking tabs, the category page and the category detail screen,
 * run against the server that StandIn.server() returns. The qualifiers give a 360×1280 dp screen,
 * so lists lay out many rows at once. setUp stores the server's hit count, and hits() counts later
 * requests containing a given part. Helpers host a fragment in a bare FragmentActivity or open a
 * MainActivity tab, wait until a PullToRefreshListView shows rows, click items by visible text and
 * pull up with synthetic touch events. settle() reads the app's OkHttp dispatcher by reflection to
 * wait out its requests, and answering() serves one fixed body for malformed-answer cases.
 */
package com.quatalio.gamehelp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.FileDownloader;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatalio.gamehelp.bean.AlbumInfo;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.SortTile;
import com.quatalio.gamehelp.contents.Contants;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.ui.AlbumDetailActivity;
import com.quatalio.gamehelp.ui.AlbumRankDetailActivity;
import com.quatalio.gamehelp.ui.AppMangerActivity;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.ui.MainActivity;
import com.quatalio.gamehelp.ui.SearchActivity;
import com.quatalio.gamehelp.ui.SortDetailActivity;
import com.quatalio.gamehelp.ui.fragment.ClassicGameFragment;
import com.quatalio.gamehelp.ui.fragment.HomeFragment;
import com.quatalio.gamehelp.ui.fragment.HotGameFragment;
import com.quatalio.gamehelp.ui.fragment.NewGameFragment;
import com.quatalio.gamehelp.ui.fragment.RankingFragment;
import com.quatalio.gamehelp.ui.fragment.SortFragment;
import com.quatalio.gamehelp.utils.OkHttpClientManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 排行榜三个标签、分类页与分类详情页，对着替身服务器 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class RankSortTest {

    /**
     * Order matches the tabs: index t is the list whose requests carry /rank?type=t+1.
     */
    private static final int[] LISTS = {R.id.rank_newgame_list, R.id.rank_hotgame_list, R.id.rank_classicgame_list};

    /**
     * Server hit count when setUp ran; hits() ignores every earlier entry.
     */
    private int mark;

    @Before
    public void setUp() {
        mark = StandIn.server().hits().size();
    }

    /** 本测试里服务器收到的、含 part 的请求数 */
    private int hits(String part) {
        List<String> all = StandIn.server().hits();
        return (int) all.subList(mark, all.size()).stream().filter(h -> h.contains(part)).count();
    }

    // ------------------------------------------------------------ helpers

    private static FragmentActivity host(Fragment f) {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment and creates its view before host returns, so lookups by
        // id work at once.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return a;
    }

    /** 等列表显示出数据行 */
    private static ListView shown(View root, int id) {
        // The refresh view may be inflated late, so it is found first; more than two children
        // means a data row is attached beyond the header and footer frames.
        StandIn.until(() -> root.findViewById(id) != null);
        PullToRefreshListView p = root.findViewById(id);
        ListView lv = p.getRefreshableView();
        StandIn.until(() -> p.getVisibility() == View.VISIBLE && lv.getAdapter() != null && lv.getChildCount() > 2);
        return lv;
    }

    private static View row(ListView lv, int position) {
        // Positions are adapter positions, header frame included, and must not lie above the first
        // visible row; the wait holds until that row is attached.
        StandIn.until(() -> position - lv.getFirstVisiblePosition() < lv.getChildCount());
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals text exactly, or null
     * when none does.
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

    /** 点 AdapterView 里含文字 text 的那一项 */
    private static void tap(AdapterView<?> list, String text) {
        // Only attached children are searched; the item is clicked with its absolute position as
        // both position and id, and an AssertionError is thrown when no child shows the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                int p = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), p, p);
                return;
            }
        }
        throw new AssertionError(text);
    }

    private static Intent next() {
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", it);
        return it;
    }

    private static void drain() {
        // Discards every queued started intent, so that a following next() returns only what later
        // clicks open.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    private static void assertOpens(Class<?> c, Intent it) {
        assertEquals(c.getName(), it.getComponent().getClassName());
    }

    private static int gameOf(Intent it) {
        return ((AppDetailInfo) it.getSerializableExtra("appinfo")).getId();
    }

    private static void pullUp(PullToRefreshListView p) {
        ListView lv = p.getRefreshableView();
        // Scrolls by 2000 px until the list cannot scroll further down, so the drag below starts
        // at the end.
        StandIn.until(() -> {
            lv.scrollListBy(2000);
            return !lv.canScrollList(1);
        });
        long t = SystemClock.uptimeMillis();
        // Down at y 400, move to y 100 and up within 100 ms: a 300 px upward drag, the gesture
        // these tests use to load the next page.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static MainActivity main(int tab) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(tab).performClick();
        // until(() -> true) gives pending main-thread work a turn; drain then drops intents fired
        // during startup.
        StandIn.until(() -> true);
        drain();
        return m;
    }

    /**
     * Returns the first attached fragment of class c, or throws an AssertionError naming the
     * class.
     */
    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) {
                return c.cast(f);
            }
        }
        throw new AssertionError(c.getSimpleName());
    }

    /** 分类页列表：推荐一行加三组分类 */
    private static ListView sortList(MainActivity m) {
        ListView lv = fragment(m, SortFragment.class).getView().findViewById(R.id.sort_ListView);
        // Four children: the recommend row, then one row for each of the three groups.
        StandIn.until(() -> lv.getVisibility() == View.VISIBLE && lv.getChildCount() == 4);
        return lv;
    }

    /** 用户在分类页点子分类 child，得到打开分类详情的 Intent */
    private static Intent categoryIntent(String child) {
        ListView lv = sortList(main(R.id.ll_sort));
        // Starts at 1 to skip the recommend row, and taps the child in each group row that shows
        // it; next() then takes the first intent opened.
        for (int i = 1; i < lv.getChildCount(); i++) {
            if (find(lv.getChildAt(i), child) != null) {
                tap((AdapterView<?>) lv.getChildAt(i).findViewById(R.id.sort_child_grid), child);
            }
        }
        Intent it = next();
        assertOpens(SortDetailActivity.class, it);
        return it;
    }

    /** 分类详情里分类 id 那一页 */
    private static View tab(FragmentActivity a, int id) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // getInt returns 0 when "id" is absent, so a fragment without that key matches only id
            // 0.
            if (f.getArguments() != null && f.getArguments().getInt("id") == id) {
                return f.getView();
            }
        }
        throw new AssertionError("tab " + id);
    }

    /** 等应用发出的请求都已答复、答复都已在主线程处理 */
    private static void settle() throws Exception {
        // mOkHttpClient is read from OkHttpClientManager's instance; both running and queued calls
        // must reach zero. One more until(true) then lets the main thread handle the posted
        // answers.
        java.lang.reflect.Field f = OkHttpClientManager.class.getDeclaredField("mOkHttpClient");
        f.setAccessible(true);
        com.squareup.okhttp.Dispatcher d = ((com.squareup.okhttp.OkHttpClient) f.get(OkHttpClientManager.getInstance())).getDispatcher();
        StandIn.until(() -> d.getRunningCallCount() == 0 && d.getQueuedCallCount() == 0);
        StandIn.until(() -> true);
    }

    private static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** 一个对任何请求都答 200 和 body 的小服务器，返回端口 */
    private static int answering(String body) throws Exception {
        // Loopback-only socket with a backlog of 50. Each connection gets one read of up to 8192
        // bytes that is never parsed, then a 200 JSON reply with an exact Content-Length and
        // Connection: close.
        ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket c = s.accept()) {
                    byte[] in = new byte[8192];
                    c.getInputStream().read(in);
                    byte[] b = body.getBytes(StandardCharsets.UTF_8);
                    OutputStream out = c.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + b.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(b);
                    out.flush();
                } catch (Exception e) {
                    // Any exception, including a failed accept, ends the loop; the thread is a
                    // daemon, so it never keeps the JVM alive.
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return s.getLocalPort();
    }

    // ------------------------------------------------------------ rankings

    @Test
    public void rankTabsShowBannerAndRankedGamesWithMedals() {
        FragmentActivity a = host(new RankingFragment());
        ViewPager pager = a.findViewById(R.id.viewpager);
        // Three pages, with "热门榜" as the title of page 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("热门榜", pager.getAdapter().getPageTitle(1));
        String[][] names = {{"星际矿工2", "机甲风暴", "疯狂飞刀", "泡泡龙"}, {"龙之传说", "极速赛车", "星际矿工", "欢乐斗地主"},
                {"象棋大师", "欢乐斗地主", "麻将来了", "方块消消乐"}};
        int[] medals = {R.mipmap.one, R.mipmap.two, R.mipmap.three};
        for (int t = 0; t < 3; t++) {
            ListView lv = shown(a.getWindow().getDecorView(), LISTS[t]);
            // Each tab must request page 1 of its own type exactly once.
            assertEquals(1, hits("/rank?type=" + (t + 1) + "&p=1"));
            // 头部帧 + 横幅 + 第一页 10 个游戏 + 尾部帧
            assertEquals(13, lv.getCount());
            assertNotNull(row(lv, 1).findViewById(R.id.firest_item_ig));
            String banner = "/rank/" + (t + 1) + ".jpg";
            StandIn.until(() -> hits(banner) > 0);
            // Ranked games start at position 2. The first three show an empty number over the
            // mipmap one/two/three backgrounds; the fourth shows "4" with no background.
            for (int r = 0; r < 4; r++) {
                View v = row(lv, r + 2);
                assertEquals(names[t][r], text(v, R.id.mygift_name));
                TextView numb = v.findViewById(R.id.rank_numb);
                if (r < 3) {
                    assertEquals("", numb.getText().toString());
                    assertEquals(medals[r], shadowOf(numb.getBackground()).getCreatedFromResId());
                } else {
                    assertEquals("4", numb.getText().toString());
                    assertEquals(null, numb.getBackground());
                }
            }
        }
        // 类别 | 大小，标签
        View first = row(((PullToRefreshListView) a.findViewById(LISTS[1])).getRefreshableView(), 2);
        assertTrue(text(first, R.id.mygift_time).startsWith("角色扮演 | "));
    }

    @Test
    public void pullUpLoadsNextPageAndStopsAtTheLast() {
        FragmentActivity a = host(new RankingFragment());
        // Expected games per tab. After one pull the count is total + 3 (header, banner, footer);
        // e.g. the new-game tab gives 15 + 3 = 18.
        int[] totals = {15, 14, 12};
        for (int t = 0; t < 3; t++) {
            ListView lv = shown(a.getWindow().getDecorView(), LISTS[t]);
            PullToRefreshListView p = a.findViewById(LISTS[t]);
            assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, p.getMode());
            pullUp(p);
            int total = totals[t];
            StandIn.until(() -> lv.getCount() == total + 3);
            assertEquals(1, hits("/rank?type=" + (t + 1) + "&p=2"));
            // 最后一页不足 10 个：结束加载态、关掉上拉，再拉不再请求
            assertFalse(p.isRefreshing());
            assertEquals(PullToRefreshBase.Mode.DISABLED, p.getMode());
            // A second pull after the short last page must send no p=3 request and leave the count
            // unchanged.
            pullUp(p);
            StandIn.until(() -> true);
            assertEquals(0, hits("/rank?type=" + (t + 1) + "&p=3"));
            assertEquals(total + 3, lv.getCount());
        }
    }

    @Test
    public void bannerOpensAlbumOrGameAndRowOpensDetail() {
        FragmentActivity a = host(new RankingFragment());
        // Clears intents started while the fragment loaded, so each next() below belongs to its
        // click.
        drain();
        // 新游戏：横幅 action_type "1" 打开专辑 1
        ListView fresh = shown(a.getWindow().getDecorView(), LISTS[0]);
        // Position 1 is the banner. On the new-game tab it opens album 1 with sourcepage "2"; on
        // the hot tab it opens game 104 with source "2".
        fresh.performItemClick(row(fresh, 1), 1, 1);
        Intent it = next();
        assertOpens(AlbumDetailActivity.class, it);
        assertEquals(1, ((AlbumInfo) it.getSerializableExtra("albuminfo")).getId());
        assertEquals("2", it.getStringExtra("sourcepage"));
        // 热门榜：横幅 action_type "2" 打开游戏 104
        ListView hot = shown(a.getWindow().getDecorView(), LISTS[1]);
        hot.performItemClick(row(hot, 1), 1, 1);
        it = next();
        assertOpens(GameDetailActivity.class, it);
        assertEquals(104, gameOf(it));
        assertEquals("2", it.getStringExtra("source"));
        // 经典榜第 3 名
        ListView classic = shown(a.getWindow().getDecorView(), LISTS[2]);
        // Position 4 is the third ranked game (ranks start at 2): game 119 "麻将来了".
        classic.performItemClick(row(classic, 4), 4, 4);
        it = next();
        assertOpens(GameDetailActivity.class, it);
        assertEquals(119, gameOf(it));
        assertEquals("麻将来了", ((AppDetailInfo) it.getSerializableExtra("appinfo")).getGame_name());
        assertEquals("2", it.getStringExtra("source"));
    }

    @Test
    public void rankTabsSurviveAnAnswerWithoutListOrHead() throws Exception {
        // 服务器答了 {}（没有 list 和 head）：显示空列表，不崩溃，与另两个标签一样
        System.setProperty("http.proxyPort", String.valueOf(answering("{}")));
        FragmentActivity a = host(new NewGameFragment());
        PullToRefreshListView p = a.findViewById(R.id.rank_newgame_list);
        StandIn.until(() -> p.getVisibility() == View.VISIBLE);
        // With no data the list keeps only its two frames, pull-up is disabled and the failure
        // view stays hidden.
        assertEquals(PullToRefreshBase.Mode.DISABLED, p.getMode());
        assertEquals(2, p.getRefreshableView().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.faile).getVisibility());
        // 第一页有 list 没有 head：三个标签都显示游戏行，点横幅行什么也不打开，游戏行照常打开详情
        System.setProperty("http.proxyPort", String.valueOf(answering("{\"list\":[{\"id\":101,\"game_name\":\"无头\"}]}")));
        Fragment[] tabs = {new NewGameFragment(), new HotGameFragment(), new ClassicGameFragment()};
        for (int t = 0; t < 3; t++) {
            ListView lv = shown(host(tabs[t]).getWindow().getDecorView(), LISTS[t]);
            drain();
            lv.performItemClick(row(lv, 1), 1, 1);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            lv.performItemClick(row(lv, 2), 2, 2);
            assertEquals(101, gameOf(next()));
        }
    }

    // ------------------------------------------------------------ both tabs

    @Test
    public void searchBarAndDownloadBadgeOfBothTabs() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        // Both tabs are opened once so that both fragments have views before the checks.
        m.findViewById(R.id.ll_ranking).performClick();
        m.findViewById(R.id.ll_sort).performClick();
        StandIn.until(() -> true);
        List<View> tabs = new ArrayList<>();
        tabs.add(fragment(m, RankingFragment.class).getView());
        tabs.add(fragment(m, SortFragment.class).getView());
        int[] downloads = {R.id.ruanking_download, R.id.sort_download};
        for (int i = 0; i < 2; i++) {
            View v = tabs.get(i);
            // Both tabs show the same search hint; tapping it opens SearchActivity with keyword
            // "龙之传说", and the download icon opens AppMangerActivity.
            StandIn.until(() -> text(v, R.id.rank_search).equals("大家都在玩  “龙之传说”"));
            assertEquals(View.GONE, v.findViewById(R.id.down_number).getVisibility());
            drain();
            v.findViewById(R.id.ranking_search).performClick();
            Intent it = next();
            assertOpens(SearchActivity.class, it);
            assertEquals("龙之传说", it.getStringExtra("keyword"));
            v.findViewById(downloads[i]).performClick();
            assertOpens(AppMangerActivity.class, next());
        }
        // 两个下载进行中，回到页面时角标显示 2
        for (int id : new int[]{101, 102}) {
            AppDetailInfo game = new AppDetailInfo();
            game.setId(id);
            DBOperate.getInstance().insertDownData(game);
        }
        c.pause().resume();
        for (View v : tabs) {
            assertEquals(View.VISIBLE, v.findViewById(R.id.down_number).getVisibility());
            assertEquals("2", text(v, R.id.down_number));
        }
    }

    @Test
    public void badgesOfAllTabsHideOnceDownloadsComplete() {
        // 下载目录在类加载时按第一个测试的外部存储算出，让本测试的外部存储与它一致（完成后要安装）
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Contants.SD_PATH));
        wifi();
        // Wi‑Fi must be active so that the list buttons actually start downloads.
        MainActivity m = main(R.id.ll_ranking);
        ListView rank = shown(fragment(m, RankingFragment.class).getView(), LISTS[0]);
        // Position 4 on the new-game tab is 疯狂飞刀, game 121, downloaded from its row button.
        assertEquals("疯狂飞刀", text(row(rank, 4), R.id.mygift_name));
        row(rank, 4).findViewById(R.id.game_update).performClick();
        // 分类页：点子分类“动作冒险”，在分类详情里下载“深海探险”
        m.findViewById(R.id.ll_sort).performClick();
        StandIn.until(() -> true);
        ListView lv = sortList(m);
        tap((AdapterView<?>) lv.getChildAt(1).findViewById(R.id.sort_child_grid), "动作冒险");
        // The category intent opens the detail screen; tab 12 is 动作冒险, and 深海探险's text is traced
        // up its parents to the list row itself.
        SortDetailActivity s = Robolectric.buildActivity(SortDetailActivity.class, next()).setup().get();
        ListView games = shown(tab(s, 12), R.id.game_list);
        View row = find(games, "深海探险");
        while (row.getParent() != games) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.game_down).performClick();
        // 疯狂飞刀 121、深海探险 105 下载完成，下载管理里没有下载中的记录
        StandIn.until(() -> FileDownloader.getDownloadFile(121) != null && FileDownloader.getDownloadFile(121).getmStatus() == 4
                && FileDownloader.getDownloadFile(105) != null && FileDownloader.getDownloadFile(105).getmStatus() == 4
                && DBOperate.getInstance().queryDowningDate().isEmpty());
        // 下载都已完成：首页、排行、分类的角标都隐藏
        for (Class<? extends Fragment> c : Arrays.asList(HomeFragment.class, RankingFragment.class, SortFragment.class)) {
            View badge = fragment(m, c).getView().findViewById(R.id.down_number);
            StandIn.until(() -> badge.getVisibility() == View.GONE);
        }
    }

    // ------------------------------------------------------------ categories

    @Test
    public void categoriesShowRecommendAndGroupsAndOpenTheirScreens() {
        ListView lv = sortList(main(R.id.ll_sort));
        // The category page must be fetched once; the recommend grid holds three entries, and each
        // group row shows its name and children.
        assertEquals(1, hits("/category"));
        AdapterView<?> top = lv.getChildAt(0).findViewById(R.id.sort_top_grid);
        assertEquals(3, top.getCount());
        assertEquals("单机游戏", text(lv.getChildAt(1), R.id.sort_name));
        AdapterView<?> children = lv.getChildAt(2).findViewById(R.id.sort_child_grid);
        assertEquals(3, children.getCount());
        assertEquals("网络游戏", text(lv.getChildAt(2), R.id.sort_name));
        // 推荐：游戏、图片专辑、排序专辑
        tap(top, "龙之传说");
        Intent it = next();
        assertOpens(GameDetailActivity.class, it);
        assertEquals(106, gameOf(it));
        tap(top, "年度必玩");
        assertOpens(AlbumDetailActivity.class, next());
        tap(top, "策略合集");
        it = next();
        assertOpens(AlbumRankDetailActivity.class, it);
        assertEquals(2, ((AlbumInfo) it.getSerializableExtra("albuminfo")).getId());
        // 子分类：带着同组分类打开分类详情，先开点中的那个
        tap(children, "体育竞速");
        it = next();
        assertOpens(SortDetailActivity.class, it);
        SortTile tile = (SortTile) it.getSerializableExtra("tile");
        assertEquals(22, tile.getId());
        assertEquals("网络游戏", tile.getParent_name());
        assertEquals(3, tile.getCategory().size());
        assertEquals("棋牌桌游", tile.getCategory().get(2).getName());
    }

    @Test
    public void categoryScreenLoadsChosenTabFirstOthersWhenShown() throws Exception {
        SortDetailActivity s = Robolectric.buildActivity(SortDetailActivity.class, categoryIntent("动作冒险")).setup().get();
        // The title is the group name; the pager starts on index 1, the tab that was tapped.
        assertEquals("单机游戏", text(s.getWindow().getDecorView(), R.id.sort_title));
        ViewPager pager = s.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        ListView chosen = shown(tab(s, 12), R.id.game_list);
        // Four games plus the header and footer frames; only category 12 has been requested so
        // far.
        assertEquals(4 + 2, chosen.getCount());
        assertEquals(1, hits("/category/game?id=12&p=1"));
        assertEquals(0, hits("/category/game?id=11"));
        assertEquals(0, hits("/category/game?id=13"));
        // 用户点“休闲益智”标签，这时才加载；答复前切走又切回，不再请求一次
        find(s.findViewById(R.id.tabs), "休闲益智").performClick();
        find(s.findViewById(R.id.tabs), "动作冒险").performClick();
        find(s.findViewById(R.id.tabs), "休闲益智").performClick();
        StandIn.until(() -> hits("/category/game?id=11&p=1") >= 1);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, hits("/category/game?id=13"));
        drain();
        ListView casual = shown(tab(s, 11), R.id.game_list);
        // Waiting for all calls to finish makes the single-request count final before it is
        // asserted.
        settle();
        assertEquals(1, hits("/category/game?id=11&p=1"));
        assertEquals(6 + 2, casual.getCount());
        tap(casual, "像素农场");
        Intent it = next();
        assertOpens(GameDetailActivity.class, it);
        assertEquals(102, gameOf(it));
        // A game opened from a category list carries source "3".
        assertEquals("3", it.getStringExtra("source"));
        s.findViewById(R.id.back).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void categoryGamesPageByTenAndStopAfterAShortPage() {
        // A tile with one category (id 1) gives a screen with a single list; its first page fills
        // 10 rows, and the second holds 4 and disables pull-up.
        SortTile tile = new Gson().fromJson("{\"id\":1,\"parent_name\":\"单机游戏\",\"category\":[{\"id\":1,\"name\":\"全部\"}]}",
                SortTile.class);
        SortDetailActivity s = Robolectric.buildActivity(SortDetailActivity.class,
                new Intent().putExtra("tile", tile)).setup().get();
        PullToRefreshListView p = s.findViewById(R.id.game_list);
        ListView lv = shown(s.getWindow().getDecorView(), R.id.game_list);
        StandIn.until(() -> lv.getCount() == 10 + 2);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, p.getMode());
        pullUp(p);
        StandIn.until(() -> lv.getCount() == 14 + 2);
        assertEquals(PullToRefreshBase.Mode.DISABLED, p.getMode());
        assertEquals(1, hits("/category/game?id=1&p=2"));
    }

    @Test
    public void failedDownloadInCategoryLeavesRowReadyForAnotherTry() {
        wifi();
        SortDetailActivity s = Robolectric.buildActivity(SortDetailActivity.class, categoryIntent("异常下载")).setup().get();
        ListView lv = shown(s.getWindow().getDecorView(), R.id.game_list);
        // The text is traced up its parents to the row that is a direct child of the list, which
        // holds the download button.
        View row = find(lv, "服务器错误示例");
        while (row.getParent() != lv) {
            row = (View) row.getParent();
        }
        TextView down = row.findViewById(R.id.game_down);
        assertEquals("下载", down.getText().toString());
        down.performClick();
        StandIn.until(() -> hits("/fail/500/191.apk") >= 1);
        // 失败后行回到“下载”，不停在“等待中”（那时点击会被忽略）：再点就重新下载
        StandIn.until(() -> "下载".equals(down.getText().toString()));
        down.performClick();
        StandIn.until(() -> hits("/fail/500/191.apk") >= 2);
        StandIn.until(() -> "下载".equals(down.getText().toString()));
    }
}
