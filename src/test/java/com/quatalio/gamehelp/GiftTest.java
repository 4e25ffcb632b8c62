/*
 * Robolectric tests for the gift screens: the newest-gifts list on the home page, the gifts tab of
 * a game's detail page, the gift detail page, and the claimable-gifts and my-gifts tabs. Each test
 * opens a screen, waits through StandIn.until for views or request hits to appear, and clicks rows
 * and buttons. It then checks the texts shown, the intents started, the request URLs recorded by
 * StandIn.hits, and the rows saved through DBOperate. Helpers find rows by visible text, read the
 * code dialog, copy codes to the clipboard and drain started intents. setUp and tearDown bracket
 * every test so that downloader state does not carry over.
 */
package com.quatalio.gamehelp;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brarano.FileDownloadManager;
import com.brarano.FileDownloader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatalio.gamehelp.adapter.CanGetGiftAdapter;
import com.quatalio.gamehelp.adapter.GiftDetailAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.GiftInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.ui.AppMangerActivity;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.ui.GiftDetailActivity;
import com.quatalio.gamehelp.ui.MyGiftActivity;
import com.quatalio.gamehelp.ui.fragment.HomeFragment;
import com.quatalio.gamehelp.ui.fragment.NewestGiftFragment;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.TimeUtil;
import com.squareup.okhttp.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 礼包：最新礼包、领取激活码（列表、游戏详情、礼包详情）、礼包详情、可领取礼包与我的礼包 */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test begins with a fresh StandIn.server() call.
        StandIn.server();
    }

    @After
    public void tearDown() throws Exception {
        // Pauses downloads first, so none keep running after the singleton below is cleared.
        FileDownloader.pauseAll();
        // sInstance is static, which is why f.set takes null as its target; setting it to null
        // makes the next test get a new FileDownloadManager.
        Field f = FileDownloadManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    // ------------------------------------------------------------ helpers

    /** 打开首页，返回"礼包"页 */
    private static View homeGiftsPage() {
        // A bare FragmentActivity is enough to host HomeFragment in android.R.id.content;
        // commitNow attaches it at once, so the tab strip exists before tab() looks it up.
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HomeFragment home = new HomeFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        // Index 2 selects the third tab; after that the gift page is searched for among
        // HomeFragment's child fragments, not the activity's.
        tab(a, 2);
        for (Fragment f : home.getChildFragmentManager().getFragments()) {
            if (f instanceof NewestGiftFragment) {
                return f.getView();
            }
        }
        // Reached only if no child fragment is a NewestGiftFragment.
        throw new AssertionError("NewestGiftFragment");
    }

    /** 首页切到"礼包"页，返回它的列表 */
    private static RecyclerView openNewestGifts() {
        RecyclerView list = homeGiftsPage().findViewById(R.id.listview);
        // Returns once the list has at least one child, so callers can scroll through real rows.
        StandIn.until(() -> list.getChildCount() > 0);
        return list;
    }

    /**
     * Clicks the i-th child of the first child of R.id.tabs, so the tab views must sit one level
     * inside that container; the always-true condition just makes one StandIn.until call after the
     * click.
     */
    private static void tab(android.app.Activity a, int i) {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i).performClick();
        StandIn.until(() -> true);
    }

    /** 滑动列表直到出现文字为 text 的视图，返回它所在的、id 为 id 的行 */
    private static View row(ViewGroup list, String text, int id) {
        // The condition scrolls 150 pixels and reports false while the text is missing, so each
        // check moves the list further until the text shows up.
        StandIn.until(() -> {
            if (find(list, text) == null) {
                // ListView needs scrollListBy to move through its adapter rows; RecyclerView's
                // scrollBy already scrolls its layout.
                if (list instanceof ListView) {
                    ((ListView) list).scrollListBy(150);
                } else {
                    list.scrollBy(0, 150);
                }
                return false;
            }
            return true;
        });
        // Searched again after the wait, since the condition does not hand back the view it found.
        View v = find(list, text);
        // Walks up from the matched TextView to the enclosing row; the text must lie inside a view
        // with this id, otherwise the walk leaves the row and the cast or getId fails.
        while (v.getId() != id) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose whole text equals
     * text exactly; partial matches do not count.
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
     * Collects every TextView text below v, including buttons since they are TextViews, in
     * depth-first order; it backs contains checks on strings that row() is not used for.
     */
    private static List<String> texts(View v) {
        List<String> r = new ArrayList<>();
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

    /**
     * findViewById also checks v itself; a missing id or a view that is not a TextView throws
     * instead of returning null.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** 点按钮领取，等激活码弹框出来，返回弹框 */
    private static Dialog claim(View button) {
        // Remembers the newest dialog before the click, so the wait only ends on a dialog opened
        // by this click and showing; reopening an old dialog object would not count.
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        StandIn.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // Every claim through this helper must succeed, because the dialog title is asserted to
        // read "领取成功".
        assertEquals("领取成功", text(d.getWindow().getDecorView(), R.id.cdkey_title));
        return d;
    }

    private static String key(Dialog d) {
        // The code appears as the dialog's message text.
        return text(d.getWindow().getDecorView(), R.id.cdkey_message);
    }

    /** 点"确认并复制"，返回剪贴板上的文字 */
    private static String copy(Dialog d) {
        // The positive button has to close the dialog as well as copy, which the next line
        // asserts.
        d.findViewById(R.id.cdkey_positive).performClick();
        assertFalse(d.isShowing());
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; an empty clipboard makes getPrimaryClip return
        // null and this line fail.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static Intent next() {
        // Robolectric removes each intent it returns here, so a call shows only activities started
        // since the previous call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Empties the queue of started intents, so the next call to next() sees only what the
     * following click starts.
     */
    private static void drain() {
        while (next() != null) {
        }
    }

    private static void pullUp(PullToRefreshListView p) {
        // The adapter count includes non-gift rows; the tests treat two of them as extra, so count
        // - 2 selects a row near the end.
        ListView lv = p.getRefreshableView();
        lv.setSelection(lv.getCount() - 2);
        // Waits until the list cannot scroll further down, since the pull gesture below has to
        // begin at the end of the list.
        StandIn.until(() -> !lv.canScrollList(1));
        long t = android.os.SystemClock.uptimeMillis();
        // A down at y=400 and a move to y=100 form a 300-pixel upward drag at the bottom, the
        // gesture that pulls up for the next page; all three events share downTime t and are 50 ms
        // apart.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** 我的礼包里的一条记录，结束于 days 天后（负数为之前） */
    private static GiftInfo stored(int id, int days) {
        // Builds a gift as it would be stored after a claim, with a fixed start time, remaining
        // "50" and key "KEY-" plus the id.
        GiftInfo g = new GiftInfo();
        g.setId(id);
        g.setGame_name("游戏" + id);
        g.setGiftbag_name("礼包" + id);
        g.setUsed("50");
        g.setStarttime("1690000000");
        // End time in Unix seconds; 86400L keeps the product in long, so for days = -40 the end is
        // now minus 3,456,000 seconds.
        g.setEndtime("" + (System.currentTimeMillis() / 1000 + days * 86400L));
        g.setKey("KEY-" + id);
        return g;
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void newestGiftsPageToTheEndAndOpenTheirDetail() {
        // Counts hits made before this test, so the checks below look only at its own page
        // requests.
        int before = StandIn.hits("/recommend/gift").size();
        RecyclerView list = openNewestGifts();
        View top = row(list, "球星礼包", R.id.layout);
        assertEquals("街头篮球 (剩余60%)", text(top, R.id.gift_name));
        // Only the start of the date is pinned; the day digit after "2030-01-0" is not checked.
        assertTrue(text(top, R.id.gift_time).startsWith("结束时间：2030-01-0"));
        assertEquals("领取", text(top, R.id.get));
        // Drains queued intents so next() below returns the one started by clicking the row.
        drain();
        top.performClick();
        Intent it = next();
        assertEquals(GiftDetailActivity.class.getName(), it.getComponent().getClassName());
        // The detail page gets the whole GiftInfo parcel under "gift_id" and the caller under
        // "source", "1" for this list.
        assertEquals("1", it.getStringExtra("source"));
        assertEquals(513, ((GiftInfo) it.getParcelableExtra("gift_id")).getId());
        // 一个没领完的礼包已经没有码了：淘号
        assertEquals("淘号", text(row(list, "节日礼包", R.id.layout), R.id.get));
        // 没有剩余数的礼包：已领完
        assertEquals("象棋大师(已领完)", text(row(list, "残局礼包", R.id.layout), R.id.gift_name));
        // 第 2 页、第 3 页为 []：没有更多
        row(list, "没有更多内容！", R.id.tv_content);
        // Reaching "没有更多内容！" has to have taken exactly three page requests, the third asking for
        // p=3.
        List<String> pages = StandIn.hits("/recommend/gift");
        assertEquals(before + 3, pages.size());
        assertTrue(pages.get(before + 2).endsWith("p=3"));
        // A gift with 0% left can still show its percentage form, with the space, separately from
        // the "(已领完)" row found above.
        assertTrue(texts(list).contains("象棋大师 (剩余0%)"));
    }

    @Test
    public void newestGiftsRetryPanelReloadsListAndSlider() throws Exception {
        // Keeps the current proxy port so it can be restored once the failure has been shown.
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 gets a free port, which is closed again when the try block ends; pointing
        // http.proxyPort at it makes the page's requests fail to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
        }
        View page = homeGiftsPage();
        StandIn.until(() -> page.findViewById(R.id.faile).getVisibility() == View.VISIBLE);
        // Once the failure panel shows, the loading view must be gone, not shown together with it.
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        System.setProperty("http.proxyPort", port);
        // Counts slider hits before the retry, so the wait below sees a new request and not one
        // from the first load.
        int slides = StandIn.hits("/recommend/slider").size();
        page.findViewById(R.id.search_update_again).performClick();
        RecyclerView list = page.findViewById(R.id.listview);
        // Both conditions are needed: rows in the list and the failure panel hidden again.
        StandIn.until(() -> list.getChildCount() > 0 && page.findViewById(R.id.faile).getVisibility() == View.GONE);
        assertNotNull(find(list, "球星礼包"));
        // 首页的轮播图也重新加载
        StandIn.until(() -> StandIn.hits("/recommend/slider").size() > slides);
    }

    @Test
    public void claimFromListShowsCodeCopiesStoresAndCanBeCopiedAgain() {
        RecyclerView list = openNewestGifts();
        View row = row(list, "勇者礼包", R.id.layout);
        assertEquals("剑与魔法 (剩余60%)", text(row, R.id.gift_name));
        Dialog d = claim(row.findViewById(R.id.get));
        String key = key(d);
        // The code shown has the form XXXX-XXXX with upper-case letters or digits; key is also the
        // assertion message so a mismatch prints it.
        assertTrue(key, key.matches("[A-Z0-9]{4}-[A-Z0-9]{4}"));
        // The claim itself updates the row: remaining drops from 60% to 40% and the button changes
        // from "领取" to "使用".
        assertEquals("剑与魔法 (剩余40%)", text(row, R.id.gift_name));
        assertEquals("使用", text(row, R.id.get));
        // The claimed gift is stored with id 512 under the same code the dialog shows.
        assertEquals(key, DBOperate.getInstance().queryGift(512).getKey());
        assertEquals(key, copy(d));
        // After a successful claim a gift_receive.php report ends with gameid 107, giftid 512 and
        // result=1.
        StandIn.until(() -> StandIn.hits("gift_receive.php").stream().anyMatch(h -> h.endsWith("&gameid=107&giftid=512&result=1")));
        // 再点"使用"：还是这个码，可再复制
        Dialog again = claim(row.findViewById(R.id.get));
        // Claiming a gift already claimed opens a new dialog with the stored code, not a new one.
        assertEquals(key, key(again));
        // The negative button closes the dialog without copying.
        again.findViewById(R.id.cdkey_negative).performClick();
        assertFalse(again.isShowing());
        // 码已发完的礼包领不到
        Dialog last = ShadowDialog.getLatestDialog();
        row(list, "节日礼包", R.id.layout).findViewById(R.id.get).performClick();
        StandIn.until(() -> "您来晚了！激活码已经木有了《@_@》".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(last == ShadowDialog.getLatestDialog());
        // A failed claim stores nothing for gift 505, and its report carries result=2.
        assertNull(DBOperate.getInstance().queryGift(505));
        StandIn.until(() -> StandIn.hits("gift_receive.php").stream().anyMatch(h -> h.endsWith("&giftid=505&result=2")));
    }

    @Test
    public void claimFromGameDetailGiftsTab() {
        // Only the id is set; the page loads the rest, and the tab strip turns visible once that
        // has happened.
        AppDetailInfo info = new AppDetailInfo();
        info.setId(108);
        GameDetailActivity a = Robolectric.buildActivity(GameDetailActivity.class,
                new Intent().putExtra("appinfo", info).putExtra("source", "1")).setup().get();
        StandIn.until(() -> a.findViewById(R.id.tab_layout).getVisibility() == View.VISIBLE);
        tab(a, 1);
        ListView list = a.findViewById(R.id.listview);
        // In this tab the rows use id outside, and remaining is shown in its own gift_number view.
        View row = row(list, "守城礼包", R.id.outside);
        assertEquals("(剩余100%)", text(row, R.id.gift_number));
        Dialog d = claim(row.findViewById(R.id.gamedetail_getgift));
        // One claim takes remaining from 100% to 66% here.
        assertEquals("(剩余66%)", text(row, R.id.gift_number));
        assertEquals(key(d), copy(d));
        assertEquals("使用", text(row, R.id.gamedetail_getgift));
        // The stored record keeps the remaining value as returned after the claim, "66", not the
        // 100 shown before.
        GiftInfo mine = DBOperate.getInstance().queryGift(506);
        assertEquals(key(d), mine.getKey());
        // 我的礼包里显示领取后的剩余数
        assertEquals("66", mine.getUsed());
    }

    @Test
    public void giftDetailShowsGiftGameAndOtherGiftsAndClaimUpdatesTheList() {
        RecyclerView list = openNewestGifts();
        View row = row(list, "公测礼包", R.id.layout);
        assertEquals("龙之传说 (剩余50%)", text(row, R.id.gift_name));
        // Drains intents so the detail activity is built from the intent this row click starts.
        drain();
        row.performClick();
        // Robolectric does not launch the started activity, so the test builds GiftDetailActivity
        // itself from that intent.
        GiftDetailActivity g = Robolectric.buildActivity(GiftDetailActivity.class, next()).setup().get();
        StandIn.until(() -> g.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        View root = g.getWindow().getDecorView();
        assertEquals("龙之传说", text(root, R.id.game_detail_gn));
        assertEquals("公测礼包", text(root, R.id.game_detail_jieri));
        assertEquals("50%", text(root, R.id.game_detail_numb));
        // Expected times come from TimeUtil itself, so only the matching fields and converters are
        // checked, not a fixed format.
        assertEquals(TimeUtil.converTime(1893456000L), text(root, R.id.game_detail_time));
        assertEquals(TimeUtil.getTime(1715259200L), text(root, R.id.game_detail_bt));
        assertEquals(TimeUtil.getTime(1893456000L), text(root, R.id.game_detail_ot));
        assertEquals("金币x4000，体力x13", text(root, R.id.game_detail_js));
        assertEquals("进入游戏后在设置-兑换码中输入", text(root, R.id.game_detail_umethod));
        // Opening the detail logs a detail_view.php hit with type=2, gameid=504 and the source
        // passed in, here "1".
        assertTrue(StandIn.hits("detail_view.php").stream().anyMatch(h -> h.endsWith("type=2&gameid=504&source=1")));
        // 同游戏的其他礼包
        ListView others = g.findViewById(R.id.gift_detail_list);
        // Only one other gift of the same game is listed; getView with a null convertView below
        // builds a fresh row to read.
        assertEquals(1, others.getAdapter().getCount());
        View other = others.getAdapter().getView(0, null, others);
        assertEquals("节日礼包", text(other, R.id.mygift_name));
        assertEquals("(剩余0%)", text(other, R.id.gift_detail_samenumb));
        assertEquals("进入游戏后在设置-兑换码中输入", text(other, R.id.gift_detail_same_umeath));
        assertEquals("淘号", text(other, R.id.get));
        // 游戏的下载条
        assertEquals(View.VISIBLE, g.findViewById(R.id.gift_detail_download_layout).getVisibility());
        assertEquals("下载", text(root, R.id.game_dowm));
        g.findViewById(R.id.rl_down).performClick();
        // Clicking the download bar changes its label from "下载" to "等待中" at once.
        assertEquals("等待中", text(root, R.id.game_dowm));
        // The download report carries type=1, game 106 and source=4 for this page.
        StandIn.until(() -> StandIn.hits("game_download.php").stream().anyMatch(h -> h.contains("type=1&gameid=106&source=4")));
        // Paused so the download does not run into the rest of the test.
        FileDownloader.pauseAll();
        drain();
        g.findViewById(R.id.gamedeitail_download).performClick();
        // The second download button opens AppMangerActivity instead of starting a download.
        assertEquals(AppMangerActivity.class.getName(), next().getComponent().getClassName());
        // 领取：码、剩余数、存入我的礼包，回到列表剩余数也变了
        Dialog d = claim(g.findViewById(R.id.game_detail_get));
        // Claiming here takes remaining from 50% to 40% and stores "40" as used for gift 504.
        assertEquals("40%", text(root, R.id.game_detail_numb));
        assertEquals("使用", text(root, R.id.game_detail_get));
        assertEquals(key(d), copy(d));
        assertEquals("40", DBOperate.getInstance().queryGift(504).getUsed());
        // Waits for the home list row, which is in a different activity, to show the same new
        // remaining value.
        StandIn.until(() -> "龙之传说 (剩余40%)".equals(text(row, R.id.gift_name)));
        assertEquals("使用", text(row, R.id.get));
        // 点其他礼包：换到那个礼包的详情
        others.performItemClick(other, 0, 0);
        assertTrue(g.isFinishing());
        Intent it = next();
        assertEquals("6", it.getStringExtra("source"));
        assertEquals(505, ((GiftInfo) it.getParcelableExtra("gift_id")).getId());
    }

    @Test
    public void giftDetailLeftBeforeItLoadedFollowsNoDownload() {
        GiftInfo gift = new GiftInfo();
        gift.setId(504);
        Intent it = new Intent().putExtra("gift_id", gift).putExtra("source", "6");
        // Only create() runs, then the page is finished and destroyed before its content has
        // loaded.
        ActivityController<GiftDetailActivity> left = Robolectric.buildActivity(GiftDetailActivity.class, it).create();
        left.get().finish();
        left.destroy();
        View leftRoot = left.get().getWindow().getDecorView();
        // The load still completes into the destroyed page's views, which this wait relies on
        // before the second page opens.
        StandIn.until(() -> leftRoot.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        GiftDetailActivity g = Robolectric.buildActivity(GiftDetailActivity.class, it).setup().get();
        View root = g.getWindow().getDecorView();
        StandIn.until(() -> g.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        g.findViewById(R.id.rl_down).performClick();
        assertEquals("等待中", text(root, R.id.game_dowm));
        // the open page hears the download go on; the page left before it loaded hears nothing
        StandIn.until(() -> !"等待中".equals(text(root, R.id.game_dowm)));
        // The page that was left never leaves its first download label.
        assertEquals("下载", text(leftRoot, R.id.game_dowm));
    }

    @Test
    public void giftsICanClaimAndMyGifts() {
        MyGiftActivity m = Robolectric.buildActivity(MyGiftActivity.class).setup().get();
        PullToRefreshListView can = m.findViewById(R.id.rank_newgame_list);
        // Waits until the pull list has an adapter, which is the sign that page 1 has arrived.
        StandIn.until(() -> can.getRefreshableView().getAdapter() != null);
        ListView lv = can.getRefreshableView();
        // Two adapter rows are not gifts, so this says page 1 brings 10 gifts.
        assertEquals(10, lv.getAdapter().getCount() - 2);
        pullUp(can);
        // More than 10 gifts after the pull means page 2 was added.
        StandIn.until(() -> lv.getAdapter().getCount() - 2 > 10);
        // 最后一页不满 10 个：上拉结束
        assertFalse(can.isRefreshing());
        // 第 2 页里过期的"周年礼包"不列出，没有结束时间的"永久礼包"列出
        List<String> names = new ArrayList<>();
        // Skips the first and last adapter rows, the two that are not gifts, and reads each gift's
        // name from mygift_kuaiba.
        for (int i = 1; i < lv.getAdapter().getCount() - 1; i++) {
            names.add(text(lv.getAdapter().getView(i, null, lv), R.id.mygift_kuaiba));
        }
        assertTrue(names.toString(), names.contains("永久礼包") && !names.contains("周年礼包") && !names.contains("节日礼包"));
        View row = row(lv, "仙缘礼包", R.id.item_layout);
        Dialog d = claim(row.findViewById(R.id.game_update));
        String key = copy(d);
        // The claim updates this row's remaining to 40% as well as opening the code dialog.
        assertEquals("仙侠奇缘 (剩余40%)", text(row, R.id.mygift_numb));
        // 再上拉取第 3 页，不再重复列出第 2 页
        int count = lv.getAdapter().getCount();
        pullUp(can);
        StandIn.until(() -> !can.isRefreshing());
        List<String> pages = StandIn.hits("/gift/list");
        // The last /gift/list hit must ask for p=3.
        assertTrue(pages.get(pages.size() - 1).endsWith("p=3"));
        assertEquals(count, lv.getAdapter().getCount());
        // 我的礼包：列出领到的码，可再复制
        tab(m, 1);
        ListView mine = m.findViewById(R.id.mygift_list);
        // The gift claimed above shows up in the my-gifts tab with the remaining value of its
        // claim.
        View stored = row(mine, "仙缘礼包", R.id.gift_layout);
        assertEquals("仙侠奇缘 (剩余40%)", text(stored, R.id.mygift_numb));
        Dialog again = claim(stored.findViewById(R.id.game_update));
        assertEquals(key, key(again));
        assertEquals(key, copy(again));
        drain();
        stored.performClick();
        Intent it = next();
        // Opening a stored gift starts the detail with source "4" for gift 509.
        assertEquals("4", it.getStringExtra("source"));
        assertEquals(509, ((GiftInfo) it.getParcelableExtra("gift_id")).getId());
    }

    @Test
    public void giftsICanClaimAfterAFailedLoad() throws Exception {
        // Same closed-port trick as the newest-gifts retry test, so the first load fails.
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
        }
        MyGiftActivity m = Robolectric.buildActivity(MyGiftActivity.class).setup().get();
        StandIn.until(() -> m.findViewById(R.id.faile).getVisibility() == View.VISIBLE);
        System.setProperty("http.proxyPort", port);
        // 列表没加载出来时，在礼包详情里领了一个礼包
        GiftInfo gift = new GiftInfo();
        gift.setId(503);
        GiftDetailActivity g = Robolectric.buildActivity(GiftDetailActivity.class,
                new Intent().putExtra("gift_id", (Parcelable) gift).putExtra("source", "4")).setup().get();
        StandIn.until(() -> g.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        // The claim succeeds while the list panel still shows its failure.
        copy(claim(g.findViewById(R.id.game_detail_get)));
        // 连点两下"重新加载"：两次应答后列表里第 1 页只有一份
        View again = m.findViewById(R.id.search_update_again);
        // Two quick retry clicks start two loads that both answer.
        again.performClick();
        again.performClick();
        // Reads the mOkHttpClient field through reflection so the wait can check the client's
        // dispatcher for calls still running.
        Field f = OkHttpClientManager.class.getDeclaredField("mOkHttpClient");
        f.setAccessible(true);
        OkHttpClient client = (OkHttpClient) f.get(OkHttpClientManager.getInstance());
        ListView lv = ((PullToRefreshListView) m.findViewById(R.id.rank_newgame_list)).getRefreshableView();
        // Waiting for zero running calls ensures both retry answers have arrived, not just the
        // first one.
        StandIn.until(() -> lv.getAdapter() != null && client.getDispatcher().getRunningCallCount() == 0);
        StandIn.until(() -> true);
        // After both answers only 10 gift rows remain, one copy of page 1.
        assertEquals(10, lv.getAdapter().getCount() - 2);
    }

    /** 列表里的一个礼包 */
    private static GiftInfo listed(int id, String game, String name, String used, String endtime) {
        // Only id, game, name, used and end time are set; key and start time stay unset.
        GiftInfo g = new GiftInfo();
        g.setId(id);
        g.setGame_name(game);
        g.setGiftbag_name(name);
        g.setUsed(used);
        g.setEndtime(endtime);
        return g;
    }

    @Test
    public void claimAnsweredAfterItsRowShowsAnotherGiftLeavesThatRow() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ListView lv = new ListView(host);
        List<GiftInfo> gifts = new ArrayList<>();
        // Both gifts have 100 left and end at 1893456000, so only the id, game and name tell the
        // rows apart.
        gifts.add(listed(501, "星际矿工", "新手礼包", "100", "1893456000"));
        gifts.add(listed(503, "忍者跑酷", "新手礼包", "100", "1893456000"));
        // 可领取礼包：领取的应答回来前，这一行已滑动复用给另一个礼包
        CanGetGiftAdapter can = new CanGetGiftAdapter(host, gifts);
        // Builds a row view outside any list layout, so the test controls reuse itself.
        View row = can.getView(0, null, lv);
        Dialog before = ShadowDialog.getLatestDialog();
        row.findViewById(R.id.game_update).performClick();
        // Rebinding the same view to position 1 before the claim answers copies what happens when
        // a scrolled row is reused.
        can.getView(1, row, lv);
        StandIn.until(() -> ShadowDialog.getLatestDialog() != before);
        // The late answer must leave the reused row showing gift 503's values, while gift 501 is
        // still saved.
        assertEquals("忍者跑酷 (剩余100%)", text(row, R.id.mygift_numb));
        assertEquals("领取", text(row, R.id.game_update));
        assertNotNull(DBOperate.getInstance().queryGift(501));
        // 礼包详情的其他礼包：同样
        gifts.set(0, listed(502, "星际矿工", "至尊礼包", "100", "1893456000"));
        GiftDetailAdapter others = new GiftDetailAdapter(host, gifts);
        row = others.getView(0, null, lv);
        Dialog first = ShadowDialog.getLatestDialog();
        row.findViewById(R.id.get).performClick();
        others.getView(1, row, lv);
        StandIn.until(() -> ShadowDialog.getLatestDialog() != first);
        assertEquals("(剩余100%)", text(row, R.id.gift_detail_samenumb));
        assertEquals("领取", text(row, R.id.get));
        assertNotNull(DBOperate.getInstance().queryGift(502));
        // 最新礼包：同样
        RecyclerView newest = openNewestGifts();
        int p = newest.findContainingViewHolder(row(newest, "名将礼包", R.id.layout)).getAdapterPosition();
        RecyclerView.Adapter ad = newest.getAdapter();
        // A separate holder is created and bound, so rebinding it to position p + 1 does not
        // disturb the list's own rows.
        RecyclerView.ViewHolder holder = ad.createViewHolder(newest, ad.getItemViewType(p));
        ad.bindViewHolder(holder, p);
        Dialog third = ShadowDialog.getLatestDialog();
        holder.itemView.findViewById(R.id.get).performClick();
        ad.bindViewHolder(holder, p + 1);
        StandIn.until(() -> ShadowDialog.getLatestDialog() != third);
        // The holder ends up showing the next gift, at 75%, while gift 511 is stored from the
        // earlier click.
        assertEquals("机甲风暴 (剩余75%)", text(holder.itemView, R.id.gift_name));
        assertEquals("领取", text(holder.itemView, R.id.get));
        assertNotNull(DBOperate.getInstance().queryGift(511));
        // 游戏详情的礼包页：同样
        AppDetailInfo info = new AppDetailInfo();
        info.setId(113);
        GameDetailActivity a = Robolectric.buildActivity(GameDetailActivity.class,
                new Intent().putExtra("appinfo", info).putExtra("source", "1")).setup().get();
        StandIn.until(() -> a.findViewById(R.id.tab_layout).getVisibility() == View.VISIBLE);
        tab(a, 1);
        ListView tab = a.findViewById(R.id.listview);
        // The position of the row that will be bound into the view after the click.
        int other = tab.getPositionForView(row(tab, "永久礼包", R.id.outside));
        // A fresh view for the "周年礼包" row is built from the adapter so the test controls reuse.
        View game = tab.getAdapter().getView(tab.getPositionForView(row(tab, "周年礼包", R.id.outside)), null, tab);
        Dialog fourth = ShadowDialog.getLatestDialog();
        game.findViewById(R.id.gamedetail_getgift).performClick();
        // Rebinding that view to the "永久礼包" position before the answer arrives.
        tab.getAdapter().getView(other, game, tab);
        StandIn.until(() -> ShadowDialog.getLatestDialog() != fourth);
        assertEquals("永久礼包", text(game, R.id.gift_name));
        assertEquals("(剩余50%)", text(game, R.id.gift_number));
        assertEquals("领取", text(game, R.id.gamedetail_getgift));
        // Gift 515 is stored from the click even though the view now shows another gift.
        assertNotNull(DBOperate.getInstance().queryGift(515));
    }

    // ------------------------------------------------------------ rules

    @Test
    public void goneAndExpiredGiftRowIsDisabledAndOpensNothing() {
        RecyclerView list = openNewestGifts();
        // Scrolls to the end first so every page, including the one with "开局礼包", is loaded.
        row(list, "没有更多内容！", R.id.tv_content);
        View row = row(list, "开局礼包", R.id.layout);
        TextView get = row.findViewById(R.id.get);
        assertEquals("领取", get.getText().toString());
        // The button keeps the "领取" label but takes no clicks.
        assertFalse(get.isClickable());
        // 过期但还有码的礼包照常可领
        assertEquals("领取", text(row(list, "周年礼包", R.id.layout), R.id.get));
        drain();
        // Clicking the row itself also starts no activity, which the null next() confirms after
        // the drain.
        row.performClick();
        assertNull(next());
        // 礼包详情的其他礼包：没有结束时间的礼包排在过期礼包之后，照常可淘号
        List<GiftInfo> others = new ArrayList<>();
        // Remaining "0" with an end time already past, which gives a disabled button.
        others.add(listed(514, "象棋大师", "开局礼包", "0", "1700000000"));
        // Remaining "0" with no end time, which gives a clickable "淘号" button.
        others.add(listed(517, "象棋大师", "长期礼包", "0", null));
        ListView lv = new ListView(list.getContext());
        com.quatalio.gamehelp.adapter.GiftDetailAdapter adapter = new com.quatalio.gamehelp.adapter.GiftDetailAdapter(list.getContext(), others);
        assertFalse(adapter.getView(0, null, lv).findViewById(R.id.get).isClickable());
        TextView open = adapter.getView(1, null, lv).findViewById(R.id.get);
        assertEquals("淘号", open.getText().toString());
        assertTrue(open.isClickable());
        // 没有剩余数的礼包照常可领
        others.add(listed(517, "象棋大师", "残局礼包", null, "1893456000"));
        assertEquals("领取", ((TextView) adapter.getView(2, null, lv).findViewById(R.id.get)).getText().toString());
    }

    @Test
    public void myGiftsDropEveryGiftEndedOverThirtyDaysAgo() {
        // Ends 40 and 35 days ago and 5 days ahead; only the last should survive.
        DBOperate.getInstance().insertGiftData(stored(601, -40));
        DBOperate.getInstance().insertGiftData(stored(602, -35));
        DBOperate.getInstance().insertGiftData(stored(603, 5));
        MyGiftActivity m = Robolectric.buildActivity(MyGiftActivity.class).setup().get();
        tab(m, 1);
        ListView mine = m.findViewById(R.id.mygift_list);
        // The my-gifts list shows one row.
        assertEquals(1, mine.getAdapter().getCount());
        // The older records are also gone from the database, not only hidden from the list.
        assertEquals(1, DBOperate.getInstance().queryGiftDate().size());
        assertEquals(603, DBOperate.getInstance().queryGiftDate().get(0).getId());
    }
}
