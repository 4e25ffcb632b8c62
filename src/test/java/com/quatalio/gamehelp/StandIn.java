package com.quatalio.gamehelp;

import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StoreServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * 测试支持：在本 JVM 里启动替身服务器（stubs/server/stubserver/StoreServer），并设置 JVM 的 HTTP 代理，
 * 让应用代码里所有 http:// 地址都到达它；等待主线程与网络应答；查看服务器收到的请求。
 */
public class StandIn {

    private static StoreServer server;

    /** 启动服务器（每个 JVM 一次，空闲端口），并把 http.proxyHost/http.proxyPort 指向它 */
    public static synchronized StoreServer server() {
        if (server == null) {
            try {
                server = StoreServer.start(0);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // The properties are set on every call, not only when the server starts, so a later call
        // puts them back if something changed them in between.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** 空转主线程 Looper 并小步等待，直到 cond 成立；约 10 秒仍不成立则测试失败 */
    public static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs what is already posted to the main thread, such as callbacks of
            // finished network calls, so the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("等待超时（10 秒）");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** 服务器收到的、含 pathPart 的请求（路径+查询串，按到达顺序） */
    public static List<String> hits(String pathPart) {
        List<String> list = new ArrayList<>();
        for (String hit : server().hits()) {
            if (hit.contains(pathPart)) {
                list.add(hit);
            }
        }
        return list;
    }
}
