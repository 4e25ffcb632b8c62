/*
 * Robolectric tests that drive SearchActivity and SearchActivity2 through their widgets and check
 * what the screens show, which activities they launch and which requests they cause. Each test
 * builds its activity with search() or results(). It then acts through clicks, text entry and
 * synthetic key or touch events, and reads launched intents with next(). Asynchronous work is
 * awaited by handing a condition to StandIn.until, and requests are checked through the strings
 * StandIn.hits returns for a URL fragment. setUp calls StandIn.server before every test.
 */
package com.quatalio.gamehelp;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.ui.SearchActivity;
import com.quatalio.gamehelp.ui.SearchActivity2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 搜索：热词、换一批、联想、结果、无结果、空关键字、统计、返回 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        StandIn.server();
    }

    /**
     * The "keyword" extra is what the tests later expect as the edit box hint and as the search
     * content when the box is left empty.
     */
    private static SearchActivity search() {
        Intent it = new Intent().putExtra("keyword", "龙之传说");
        return Robolectric.buildActivity(SearchActivity.class, it).setup().get();
    }

    /**
     * Returns only after search_success is visible, so callers can read the count and rows at
     * once; the no-result test also relies on this, so that view must appear even for zero
     * results.
     */
    private static SearchActivity2 results(String content) {
        Intent it = new Intent().putExtra("content", content);
        SearchActivity2 a = Robolectric.buildActivity(SearchActivity2.class, it).setup().get();
        StandIn.until(() -> a.findViewById(R.id.search_success).getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Each call takes one recorded started activity, so tests call it once per launch they expect.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Builds a fresh cell from the adapter instead of reading a laid-out child, so any position
     * can be read regardless of scrolling.
     */
    private static String cell(GridView g, int i) {
        return ((TextView) g.getAdapter().getView(i, null, g).findViewById(R.id.game_name)).getText().toString();
    }

    /**
     * The adapter holds one extra entry before the data rows and one after, as the final count
     * check minus 2 shows, so row(list, 10) reads the eleventh result.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i + 1, null, list).findViewById(R.id.game_name)).getText().toString();
    }

    /** 滑到列表底部后手指上拉 */
    private static void pullUp(PullToRefreshListView p) {
        ListView lv = p.getRefreshableView();
        StandIn.until(() -> {
            // Scrolls half a screen at a time until the list cannot scroll further down, because
            // the pull-up only triggers loading from the bottom edge.
            lv.scrollListBy(lv.getHeight() / 2);
            return !lv.canScrollList(1);
        });
        long t = SystemClock.uptimeMillis();
        // A 300-pixel upward drag, from y=400 to y=100 over 100 ms, is the gesture that asks for
        // the next page.
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static void back(Activity a) {
        // Calls onKeyDown directly with only the key-down event, since that is where the activity
        // handles back.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void opensWithHotKeywordShowsHotWordsChangesPageAndHotWordOpensDetail() {
        SearchActivity a = search();
        EditText edit = a.findViewById(R.id.search_edit);
        assertEquals("龙之传说", edit.getHint().toString());
        GridView grid = a.findViewById(R.id.search_gridview);
        StandIn.until(() -> grid.getAdapter() != null);
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals("星际矿工", cell(grid, 0));
        // 换一批：在 1..total(2) 页中随机取一页
        int n = StandIn.hits("search/recommend").size();
        a.findViewById(R.id.search_update).performClick();
        StandIn.until(() -> StandIn.hits("search/recommend").size() >= n + 1);
        String p = StandIn.hits("search/recommend").get(n);
        assertTrue(p, p.contains("p=1&") || p.contains("p=2&"));
        StandIn.until(() -> cell(grid, 0).equals(p.contains("p=1&") ? "星际矿工" : "剑与魔法"));
        // 点热词打开详情
        grid.performItemClick(null, 1, 1);
        Intent it = next();
        assertEquals(GameDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("5", it.getStringExtra("source"));
        AppDetailInfo info = (AppDetailInfo) it.getSerializableExtra("appinfo");
        assertEquals(cell(grid, 1), info.getGame_name());
        assertTrue(info.getId() > 100);
    }

    @Test
    public void typingShowsMarkedSuggestionsOneOpensDetailAndBackHidesThem() {
        SearchActivity a = search();
        ((EditText) a.findViewById(R.id.search_edit)).setText("星际");
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_cancle).getVisibility());
        ListView keys = a.findViewById(R.id.search_containkey_list);
        StandIn.until(() -> keys.getVisibility() == View.VISIBLE && keys.getAdapter() != null);
        assertEquals(View.GONE, a.findViewById(R.id.search_homepage).getVisibility());
        assertEquals(2, keys.getAdapter().getCount());
        // The second suggestion must colour exactly characters 0 to 2, the typed "星际", with a
        // single span.
        TextView row = keys.getAdapter().getView(1, null, keys).findViewById(R.id.game_name);
        assertEquals("星际矿工2", row.getText().toString());
        Spanned marked = (Spanned) row.getText();
        ForegroundColorSpan[] spans = marked.getSpans(0, marked.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, marked.getSpanStart(spans[0]));
        assertEquals(2, marked.getSpanEnd(spans[0]));
        keys.performItemClick(null, 1, 1);
        Intent it = next();
        assertEquals(GameDetailActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(124, ((AppDetailInfo) it.getSerializableExtra("appinfo")).getId());
        assertEquals("5", it.getStringExtra("source"));
        // Opening a suggestion must also cause a request carrying the typed keyword with result=1,
        // unlike an IME submit, which uses result=0.
        StandIn.until(() -> !StandIn.hits("&keyword=星际&result=1").isEmpty());
        // 返回先收起联想，再离开
        back(a);
        // The first back only collapses the suggestions and shows the homepage again; the activity
        // finishes on the second.
        assertEquals(View.GONE, keys.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_homepage).getVisibility());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void submitOpensResultsWithDownloadButtonsAndSendsStat() {
        SearchActivity a = search();
        EditText edit = a.findViewById(R.id.search_edit);
        edit.setText("乐");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent it = next();
        assertEquals(SearchActivity2.class.getName(), it.getComponent().getClassName());
        assertEquals("乐", it.getStringExtra("content"));
        StandIn.until(() -> !StandIn.hits("&keyword=乐&result=0").isEmpty());
        // 框空着时搜提示的热门关键字
        a.findViewById(R.id.search_cancle).performClick();
        a.findViewById(R.id.search_sou).performClick();
        assertEquals("龙之传说", next().getStringExtra("content"));

        SearchActivity2 r = results("乐");
        assertEquals("乐", ((EditText) r.findViewById(R.id.search_edit)).getText().toString());
        // "乐" yields 3 results, each name containing 乐 and each row's button labelled 下载.
        assertEquals("3", ((TextView) r.findViewById(R.id.search_result_numb)).getText().toString());
        ListView list = ((PullToRefreshListView) r.findViewById(R.id.search_success_result_list)).getRefreshableView();
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i + 1, null, list);
            assertTrue(((TextView) row.findViewById(R.id.game_name)).getText().toString().contains("乐"));
            assertEquals("下载", ((TextView) row.findViewById(R.id.game_down)).getText().toString());
        }
        // Position 1 is the first data row because of the leading extra adapter entry.
        list.performItemClick(null, 1, 1);
        Intent detail = next();
        assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5", detail.getStringExtra("source"));
        r.findViewById(R.id.search_back).performClick();
        assertTrue(r.isFinishing());
    }

    @Test
    public void noResultSaysSoAndEmptyTextAsksForKeyword() {
        SearchActivity2 r = results("没有这款游戏");
        assertEquals("0", ((TextView) r.findViewById(R.id.search_result_numb)).getText().toString());
        // With the box cleared, retrying must show the toast instead of searching.
        r.findViewById(R.id.search_cancle).performClick();
        r.findViewById(R.id.search_update_again).performClick();
        assertEquals("请输入搜索内容！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullUpPagesToTheEndAndANewSearchPagesFromPageOne() throws Exception {
        SearchActivity2 r = results("单机"); // 14 款：10 + 4
        PullToRefreshListView p = r.findViewById(R.id.search_success_result_list);
        ListView list = p.getRefreshableView();
        TextView numb = r.findViewById(R.id.search_result_numb);
        // Pages hold 10, so the first page shows 10 and one pull brings the count to 14, with 泡泡龙
        // as the eleventh row.
        assertEquals("10", numb.getText().toString());
        pullUp(p);
        StandIn.until(() -> numb.getText().toString().equals("14"));
        assertEquals("泡泡龙", row(list, 10));
        // 拉到空页即到底
        pullUp(p);
        // The third page is empty; the test only needs its request to have been made.
        StandIn.until(() -> !StandIn.hits("search?q=单机&p=3&").isEmpty());
        // 输入新词、看到联想后用输入法搜索：翻页从第 1 页重新开始
        EditText edit = r.findViewById(R.id.search_edit);
        edit.setText("游戏"); // 24 款：10 + 10 + 4
        // Waiting for the suggestion list makes the submit happen while suggestions are showing.
        StandIn.until(() -> r.findViewById(R.id.search_containkey_list).getVisibility() == View.VISIBLE);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A count of 10 again shows the new search replaced the list instead of appending to the
        // old 14.
        StandIn.until(() -> r.findViewById(R.id.search_success).getVisibility() == View.VISIBLE
                && numb.getText().toString().equals("10"));
        pullUp(p);
        // Waiting for any change and then asserting 20 would catch a pull that skipped or repeated
        // a page.
        StandIn.until(() -> !numb.getText().toString().equals("10"));
        assertEquals("20", numb.getText().toString());
        assertEquals("街头篮球", row(list, 10));
        pullUp(p);
        StandIn.until(() -> numb.getText().toString().equals("24"));
        assertEquals("星际矿工2", row(list, 23));
        // 空页即到底：再拉也不再请求
        pullUp(p);
        StandIn.until(() -> !StandIn.hits("search?q=游戏&p=4&").isEmpty());
        pullUp(p);
        // Real sleep plus a condition that is already true gives a pending p=5 request the chance
        // to appear before it is checked absent.
        Thread.sleep(300);
        StandIn.until(() -> true);
        assertTrue(StandIn.hits("search?q=游戏&p=5&").isEmpty());
        // 24 data rows, 10 + 10 + 4, after removing the two extra adapter entries.
        assertEquals(24, list.getAdapter().getCount() - 2);
    }

    // ------------------------------------------------------------ rules

    @Test
    public void keywordWithAmpersandIsSearchedWhole() {
        // 0 results, although "星际" alone matches, shows the text after the ampersand is kept as
        // part of the keyword.
        SearchActivity2 r = results("星际&矿工");
        assertEquals("0", ((TextView) r.findViewById(R.id.search_result_numb)).getText().toString());
    }
}
