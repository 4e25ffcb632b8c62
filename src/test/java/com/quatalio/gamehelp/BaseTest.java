/*
 * Checks shared helpers under Robolectric with a plain Application: OkHttpClientManager callbacks,
 * SPUtils defaults and clearing, and PullToRefreshListView item positions and pull modes. A
 * loopback HttpServer, started once for the class, answers by path. Each test records callback
 * values, and whether they ran on the main looper, in Result objects, and waits through
 * StandIn.until before asserting.
 */
package com.quatalio.gamehelp;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.SPUtils;
import com.squareup.okhttp.Request;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * 共用基础的规则：网络回调（按类型解析、空内容、主线程、按类名取消）、SPUtils、下拉刷新列表。
 * 只用到基础类，所以用普通 Application，不依赖 MyApplication 的初始化。
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseTest {

    private static HttpServer http;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 takes any free port on the loopback address, and base is built from the port
        // actually bound, so no fixed port is needed.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Routes by path: /list returns a two-item JSON array whose second item has only an
            // id, /null returns the literal null, /empty returns no body, and anything else
            // returns plain text. /missing answers 404, and /slow waits 600 ms before replying.
            String body = path.equals("/list") ? "[{\"id\":\"7\",\"game_name\":\"甲\"},{\"id\":\"8\"}]"
                    : path.equals("/null") ? "null" : path.equals("/empty") ? "" : "plain text";
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] b = body.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, which is how /empty sends zero
            // bytes; a positive length is sent as a fixed-length body.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, b.length == 0 ? -1 : b.length);
            OutputStream os = ex.getResponseBody();
            os.write(b);
            os.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        http.stop(0);
    }

    /** 记下回调的结果和所在线程 */
    static class Result<T> {
        /**
         * Every value the callback received, in order, so a test can check both the count and the
         * content.
         */
        final List<Object> got = new ArrayList<>();
        /**
         * Starts true and is ANDed with each call's thread check, so a single callback off the
         * main looper makes it false for good.
         */
        boolean onMain = true;
    }

    /**
     * Called from every callback; adds the value and notes whether the current thread's looper is
     * the main one.
     */
    private static <T> void record(Result<T> r, Object value) {
        r.onMain &= Looper.myLooper() == Looper.getMainLooper();
        r.got.add(value);
    }

    @Test
    public void okHttpParsesByTypeAndDeliversOnMainThread() {
        final Result<List<NameGame>> list = new Result<>();
        OkHttpClientManager.getAsyn(base + "/list", new OkHttpClientManager.ResultCallback<List<NameGame>>() {
            public void onError(Request request, Exception e) { record(list, e); }
            public void onResponse(List<NameGame> response) { record(list, response); }
        });
        final Result<String> text = new Result<>();
        OkHttpClientManager.getAsyn(base + "/text", new OkHttpClientManager.ResultCallback<String>() {
            public void onError(Request request, Exception e) { record(text, e); }
            public void onResponse(String response) { record(text, response); }
        });
        final Result<NameGame> nul = new Result<>();
        OkHttpClientManager.getAsyn(base + "/null", new OkHttpClientManager.ResultCallback<NameGame>() {
            public void onError(Request request, Exception e) { record(nul, e); }
            public void onResponse(NameGame response) { record(nul, response); }
        });
        final Result<NameGame> empty = new Result<>();
        OkHttpClientManager.getAsyn(base + "/empty", new OkHttpClientManager.ResultCallback<NameGame>() {
            public void onError(Request request, Exception e) { record(empty, e); }
            public void onResponse(NameGame response) { record(empty, response); }
        });
        final Result<NameGame> missing = new Result<>();
        final Request[] errRequest = new Request[1];
        OkHttpClientManager.getAsyn(base + "/missing", new OkHttpClientManager.ResultCallback<NameGame>() {
            public void onError(Request request, Exception e) { errRequest[0] = request; record(missing, e); }
            public void onResponse(NameGame response) { record(missing, response); }
        });
        // All five requests are in flight at once; the test waits until each has produced one
        // callback before checking any of them.
        StandIn.until(() -> list.got.size() + text.got.size() + nul.got.size() + empty.got.size()
                + missing.got.size() >= 5);

        // The same kind of server answer becomes a List of NameGame here and a raw String for
        // /text, following each callback's declared type. The second entry, which lacks game_name,
        // still counts.
        List<?> games = (List<?>) list.got.get(0);
        assertEquals(2, games.size());
        assertEquals("7", ((NameGame) games.get(0)).getId());
        assertEquals("甲", ((NameGame) games.get(0)).getGame_name());
        assertEquals("plain text", text.got.get(0));
        // 空内容和 "null" 都是 onResponse(null)，不是 onError
        assertEquals(Arrays.asList((Object) null), nul.got);
        assertEquals(Arrays.asList((Object) null), empty.got);
        // HTTP 错误走 onError，且带着请求
        assertTrue(missing.got.get(0) instanceof Exception);
        // onError must carry the failed request, which is checked through the array captured by
        // the anonymous callback.
        assertNotNull(errRequest[0]);
        // Every callback, errors included, must have run on the main looper.
        for (Result<?> r : Arrays.asList(list, text, nul, empty, missing)) {
            assertTrue(r.onMain);
        }
    }

    @Test
    public void cancelByOuterClassNameStopsCallbacks() {
        final Result<String> cancelled = new Result<>();
        // 回调是本类里一个内部类中的匿名类：标签取最外层类名，和 Fragment 里 cancel(getClass().getName()) 一致
        new Object() {
            void go() {
                OkHttpClientManager.getAsyn(base + "/slow", new OkHttpClientManager.ResultCallback<String>() {
                    public void onError(Request request, Exception e) { record(cancelled, e); }
                    public void onResponse(String response) { record(cancelled, response); }
                });
            }
        }.go();
        final Result<String> direct = new Result<>();
        OkHttpClientManager.getAsyn(base + "/slow", new OkHttpClientManager.ResultCallback<String>() {
            public void onError(Request request, Exception e) { record(direct, e); }
            public void onResponse(String response) { record(direct, response); }
        });
        // Cancelling by BaseTest's name must stop both the nested callback and the direct callback
        // for the two /slow requests already sent.
        OkHttpClientManager.cancel(BaseTest.class.getName());
        // 取消之后发出的请求照常回调；它和被取消的请求一样慢，它回来时被取消的也早已结束
        final Result<String> later = new Result<>();
        OkHttpClientManager.getAsyn(base + "/slow", new OkHttpClientManager.ResultCallback<String>() {
            public void onError(Request request, Exception e) { record(later, e); }
            public void onResponse(String response) { record(later, response); }
        });
        StandIn.until(() -> later.got.size() >= 1);
        assertEquals("plain text", later.got.get(0));
        // Empty lists mean that neither onResponse nor onError ran for the cancelled requests.
        assertTrue(cancelled.got.isEmpty());
        assertTrue(direct.got.isEmpty());
    }

    @Test
    public void spUtilsDefaultsFollowTypeAndNullPutClears() {
        Context ctx = RuntimeEnvironment.getApplication();
        // An unset key returns the default passed in, whatever its type, null included.
        assertEquals(true, SPUtils.get(ctx, SPUtils.DataKey.SET_WIFI, true));
        assertEquals(1000, (int) SPUtils.get(ctx, SPUtils.DataKey.UPDATE_TIME, 1000));
        assertNull(SPUtils.get(ctx, SPUtils.DataKey.PACKAGENAME, null));

        SPUtils.put(ctx, SPUtils.DataKey.SET_WIFI, false);
        SPUtils.put(ctx, SPUtils.DataKey.ID, 12);
        SPUtils.put(ctx, SPUtils.DataKey.URL, "http://a/b.png");
        assertEquals(false, SPUtils.get(ctx, SPUtils.DataKey.SET_WIFI, true));
        assertEquals(12, (int) SPUtils.get(ctx, SPUtils.DataKey.ID, 0));
        // JSON 里缺的字段直接 put(null)：不抛出，之后读回默认值
        SPUtils.put(ctx, SPUtils.DataKey.URL, null);
        assertEquals("", SPUtils.get(ctx, SPUtils.DataKey.URL, ""));
    }

    private PullToRefreshListView laidOutList(final int[] pullDown, final int[] pullUp) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The list is built in code with three rows and a listener that counts pull-down and
        // pull-up refreshes in the given one-element arrays. It is then measured and laid out at
        // 480x800, so the rows exist as children before any touch events are sent.
        PullToRefreshListView ptr = new PullToRefreshListView(ctx);
        ptr.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1,
                new String[]{"第一行", "第二行", "第三行"}));
        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { pullDown[0]++; }
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { pullUp[0]++; }
        });
        ptr.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        ptr.layout(0, 0, 480, 800);
        return ptr;
    }

    /** 手指从 fromY 拖到 toY 再抬起 */
    private static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        // Sends a down, two moves through the midpoint, then an up, 50 ms apart, all at x = 100
        // and sharing the down time t.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void pullToRefreshHeaderShiftsPositionsByOne() {
        PullToRefreshListView ptr = laidOutList(new int[1], new int[1]);
        ListView lv = ptr.getRefreshableView();
        final int[] clicked = {-1};
        final Object[] item = new Object[1];
        ptr.setOnItemClickListener((parent, view, position, id) -> {
            clicked[0] = position;
            item[0] = parent.getItemAtPosition(position);
        });
        // 第一行数据是列表的第 1 项（第 0 项是刷新头）
        View firstRow = lv.getChildAt(1);
        // performItemClick takes the position from the ListView itself, so the click reports 1,
        // and getItemAtPosition(1) resolves to the first string once the header is accounted for.
        assertTrue(lv.performItemClick(firstRow, lv.getPositionForView(firstRow), 0));
        assertEquals(1, clicked[0]);
        assertEquals("第一行", item[0]);
    }

    @Test
    public void pullReachesListenerOnlyWhenModeAllows() {
        int[] down = new int[1];
        int[] up = new int[1];
        PullToRefreshListView ptr = laidOutList(down, up);

        // 默认只允许下拉
        drag(ptr, 600, 100);
        assertEquals(0, up[0]);
        drag(ptr, 100, 600);
        assertEquals(1, down[0]);
        // Ends the refresh so that later drags are not taken up by the refreshing state.
        ptr.onRefreshComplete();

        // DISABLED must ignore pulls in both directions.
        ptr.setMode(PullToRefreshBase.Mode.DISABLED);
        drag(ptr, 600, 100);
        drag(ptr, 100, 600);
        assertEquals(0, up[0]);
        assertEquals(1, down[0]);

        ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        assertSame(PullToRefreshBase.Mode.PULL_FROM_END, ptr.getMode());
        // With PULL_FROM_END only, dragging down from the top no longer counts.
        drag(ptr, 100, 600);
        assertEquals(1, down[0]);
        // 轻微移动不算上拉
        drag(ptr, 600, 590);
        assertEquals(0, up[0]);
        drag(ptr, 600, 100);
        assertEquals(1, up[0]);
        // 刷新中再拉不重复回调，onRefreshComplete 之后才可以再拉
        drag(ptr, 600, 100);
        assertEquals(1, up[0]);
        assertTrue(ptr.isRefreshing());
        ptr.onRefreshComplete();
        // After completion the same upward drag counts again, while the pull-down count stays at
        // one throughout.
        drag(ptr, 600, 100);
        assertEquals(2, up[0]);
        assertEquals(1, down[0]);
    }
}
