/*
 * Drives the FileDownloader library end to end under Robolectric against the StandIn server, with
 * a local Relay socket forwarder in between that records each request's Range header and can slow
 * or cut responses. setUp registers one status listener that turns every callback into a "kind:id"
 * string in events, tracks the peak number of downloading records and flags any callback delivered
 * off the main looper. The tests then start, pause, delete or re-create downloads and compare
 * those events, the stored records, the Range requests seen by the relay and the bytes on disk
 * with what served() fetches directly. tearDown pauses everything, closes the relay and clears the
 * FileDownloadManager singleton so each test builds a fresh manager.
 */
package com.quatalio.gamehelp;

import android.database.Cursor;
import android.os.Looper;

import com.brarano.FileDownloadManager;
import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadConfiguration;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.db.DatabaseHelper;
import com.brarano.listener.OnDeleteDownloadFileListener;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.quatalio.gamehelp.contents.Contants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** 下载库：开始、暂停继续、删除、失败与重试、重启后的记录、.kpk 改名 .zip（替身服务器的游戏文件） */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Base of the download URLs; tests append "<id>.apk" or "<id>.kpk" and pass the same id to
     * start, so events, records and file names all carry that number.
     */
    private static final String DOWN = "http://down.appstore.example/game/";
    /** 回调记录，如 "waiting:102"、"downloading:102"、"failed:190:10002:10" */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Sticky flag, set once any listener callback runs on a thread whose looper is not the main
     * looper and never reset within a test.
     */
    private volatile boolean offMain;
    /**
     * Highest count of records in status 2 seen during any downloading callback; the first test
     * expects exactly 2 for three started files.
     */
    private volatile int maxDownloading;
    /**
     * Built fresh in every setUp; its ServerSocket is closed in tearDown.
     */
    private Relay relay;

    private final OnFileDownloadStatusListener listener = new OnFileDownloadStatusListener() {
        public void onFileDownloadStatusWaiting(int appId) {
            add("waiting:" + appId);
        }

        public void onFileDownloadPrepared(DownloadFileInfo f) {
            add("prepared:" + f.getmId());
        }

        // At every progress callback it counts how many known records are in status 2, so a third
        // download running alongside two others would push maxDownloading to 3.
        public void onFileDownloadStatusDownloading(DownloadFileInfo f, int speed, long remaining) {
            int n = 0;
            for (DownloadFileInfo d : FileDownloader.getDownloadFiles()) {
                n += d.getmStatus() == 2 ? 1 : 0;
            }
            maxDownloading = Math.max(maxDownloading, n);
            add("downloading:" + f.getmId());
        }

        public void onFileDownloadStatusPaused(DownloadFileInfo f) {
            add("paused:" + f.getmId());
        }

        public void onFileDownloadStatusCompleted(DownloadFileInfo f) {
            add("completed:" + f.getmId());
        }

        public void onFileDownloadStatusFailed(int appId, DownloadFileInfo f, FileDownloadFailStatus s) {
            // Failure entries carry appId, the library's error code and the record's status, or
            // "null" when no record is passed, e.g. "failed:190:10002:10".
            add("failed:" + appId + ":" + s.erroeCode + ":" + (f == null ? "null" : f.getmStatus()));
        }

        private void add(String e) {
            // The compound OR keeps the flag true once set, so one callback on a worker thread is
            // enough to fail the main-thread checks.
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            events.add(e);
        }
    };

    @Before
    public void setUp() throws Exception {
        StandIn.server();
        relay = new Relay(StandIn.server().port());
        // Points http.proxyPort at the relay's ephemeral port; the tests read relay.ranges, so
        // downloader traffic is expected to reach the relay through this setting.
        System.setProperty("http.proxyPort", String.valueOf(relay.server.getLocalPort()));
        // Registered before any start so the first waiting event of each test is captured.
        FileDownloader.registerDownloadStatusListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        // Pausing and zeroing the delay let the running transfers stop quickly before the relay
        // socket is closed.
        FileDownloader.pauseAll();
        relay.delayMs = 0;
        Thread.sleep(1200); // 让暂停的任务结束轮询
        relay.server.close();
        // sInstance is private, so it is reached by reflection and made accessible before being
        // set to null.
        Field f = FileDownloadManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null); // 下一个测试的应用重新建下载器
        StandIn.server();
    }

    /**
     * Three downloads under a 40 ms per 4 KB throttle: all must complete, callbacks must stay on
     * the main thread, at most two may run at once, and each record and file must match the served
     * bytes.
     */
    @Test
    public void startDownloadsTwoAtOnceAndFileEqualsServed() throws Exception {
        relay.delayMs = 40;
        for (int id : new int[]{102, 105, 107}) {
            FileDownloader.start(DOWN + id + ".apk", id, 3);
        }
        StandIn.until(() -> events.containsAll(Arrays.asList("completed:102", "completed:105", "completed:107")));
        assertFalse(offMain);
        assertEquals(2, maxDownloading);
        for (int id : new int[]{102, 105, 107}) {
            List<String> own = own(id);
            // Each id's own events begin with waiting, prepared, downloading and end with
            // completed; repeated downloading progress events may sit in between.
            assertEquals(Arrays.asList("waiting:" + id, "prepared:" + id, "downloading:" + id), own.subList(0, 3));
            assertEquals("completed:" + id, own.get(own.size() - 1));
            DownloadFileInfo info = FileDownloader.getDownloadFile(id);
            // Completed records are expected to hold status 4 and keep the task source passed to
            // start.
            assertEquals(4, info.getmStatus());
            assertEquals(3, info.getTaskSource());
            assertEquals(info.getmFileSize(), info.getmDownloadedSize());
            // The file is saved under Contants.DOWNLOAD_PATH with the URL's file name, e.g.
            // DOWNLOAD_PATH/102.apk.
            assertEquals(new File(Contants.DOWNLOAD_PATH, id + ".apk").getPath(), info.getmFileDir());
            assertArrayEquals(served(DOWN + id + ".apk"), Files.readAllBytes(new File(info.getmFileDir()).toPath()));
        }
        // 第三个文件等前两个中的一个完成才开始下载
        List<Integer> firstDownloading = new ArrayList<>();
        // Starts at events.size() as an upper bound so the minimum below picks the index of the
        // earliest completion.
        int firstCompleted = events.size();
        for (int id : new int[]{102, 105, 107}) {
            firstDownloading.add(events.indexOf("downloading:" + id));
            firstCompleted = Math.min(firstCompleted, events.indexOf("completed:" + id));
        }
        Collections.sort(firstDownloading);
        // Example: first downloading events at indexes 1, 4 and 13 with the first completion at 11
        // pass, since the second start (4) precedes 11 and the third (13) follows it; a third task
        // starting before any completion fails.
        assertTrue(firstDownloading.get(1) < firstCompleted && firstDownloading.get(2) > firstCompleted);
    }

    /**
     * Pausing after more than 60000 bytes and resuming must continue both halves from where their
     * stored blocks stopped, not from zero.
     */
    @Test
    public void pauseAndResumeGoOnFromStoredBlocks() throws Exception {
        // At 60 ms per 4096-byte chunk each relay connection passes roughly 68 KB per second, so
        // progress can be observed mid-transfer.
        relay.delayMs = 60;
        FileDownloader.start(DOWN + "105.apk", 105, 2);
        StandIn.until(() -> FileDownloader.getDownloadFile(105) != null && FileDownloader.getDownloadFile(105).getmDownloadedSize() > 60000);
        FileDownloader.pause(105);
        StandIn.until(() -> events.contains("paused:105"));
        // Waits past the paused callback so the stopped task's last writes land before the record
        // is read.
        Thread.sleep(1200);
        DownloadFileInfo info = FileDownloader.getDownloadFile(105);
        // A paused record is expected to read status 3.
        assertEquals(3, info.getmStatus());
        long half = info.getmFileSize() / 2;
        // Snapshot of the Range headers so far; entry 0 is skipped as the request without a Range
        // header (compare the "none" expected in the retry test), and entries 1 and 2 must be the
        // two halves.
        List<String> first = new ArrayList<>(relay.ranges);
        // Example: a 200000-byte file gives half 100000 and expected ranges "bytes=0-99999" and
        // "bytes=100000-199999", sorted by start because the two requests race.
        assertEquals(Arrays.asList("bytes=0-" + (half - 1), "bytes=" + half + "-" + (info.getmFileSize() - 1)), sorted(first.subList(1, 3)));

        relay.delayMs = 0;
        FileDownloader.start(info.getmUrl(), 105, 5);
        StandIn.until(() -> events.contains("completed:105"));
        // Only the requests made after the snapshot, i.e. those of the resumed download.
        List<String> resumed = sorted(relay.ranges.subList(first.size(), relay.ranges.size()));
        // Exactly two requests, and the start check below rules out -1, so the resume issues no
        // request without a Range header.
        assertEquals(2, resumed.size());
        // The first resumed block starts inside the first half past 0 and the second past the
        // midpoint, so both continue from stored progress.
        assertTrue(start(resumed.get(0)) > 0 && start(resumed.get(0)) < half && start(resumed.get(1)) > half);
        // A single paused event shows that resuming does not report a second pause.
        assertEquals(1, Collections.frequency(events, "paused:105"));
        assertArrayEquals(served(DOWN + "105.apk"), Files.readAllBytes(new File(FileDownloader.getDownloadFile(105).getmFileDir()).toPath()));
    }

    /**
     * A pause issued right after the first downloading event, followed by an immediate restart,
     * must still end with the full size both in the record and on disk.
     */
    @Test
    public void earlyPauseAndResumeStoreFullSize() throws Exception {
        relay.delayMs = 60;
        FileDownloader.start(DOWN + "114.apk", 114, 2);
        StandIn.until(() -> events.contains("downloading:114"));
        FileDownloader.pause(114); // 第一秒内暂停：记录还是 0 字节，旧任务还在收尾
        StandIn.until(() -> events.contains("paused:114"));
        relay.delayMs = 0;
        FileDownloader.start(DOWN + "114.apk", 114, 5);
        StandIn.until(() -> FileDownloader.getDownloadFile(114).getmStatus() == 4);
        DownloadFileInfo info = FileDownloader.getDownloadFile(114);
        assertEquals(info.getmFileSize(), info.getmDownloadedSize());
        // Comparing the disk length with getmFileSize catches a file left longer or shorter than
        // the recorded size.
        assertEquals(info.getmFileSize(), new File(info.getmFileDir()).length());
        assertArrayEquals(served(DOWN + "114.apk"), Files.readAllBytes(new File(info.getmFileDir()).toPath()));
    }

    /**
     * Deleting the partial file while paused must reset the record and make the next start fetch
     * both halves again from byte 0.
     */
    @Test
    public void fileRemovedWhilePausedStartsOver() throws Exception {
        relay.delayMs = 60;
        FileDownloader.start(DOWN + "121.apk", 121, 2);
        StandIn.until(() -> FileDownloader.getDownloadFile(121) != null && FileDownloader.getDownloadFile(121).getmDownloadedSize() > 0);
        FileDownloader.pause(121);
        StandIn.until(() -> events.contains("paused:121"));
        Thread.sleep(1200);
        assertTrue(new File(FileDownloader.getDownloadFile(121).getmFileDir()).delete()); // 用户清理了存储
        DownloadFileInfo info = FileDownloader.getDownloadFile(121);
        // Right after the file is removed, the record must already read status 0 and 0 downloaded
        // bytes.
        assertEquals(0, info.getmStatus());
        assertEquals(0, info.getmDownloadedSize());
        // Requests made before the restart are skipped when the new ranges are checked.
        int requests = relay.ranges.size();
        relay.delayMs = 0;
        FileDownloader.start(info.getmUrl(), 121, 5);
        StandIn.until(() -> events.contains("completed:121"));
        long half = info.getmFileSize() / 2;
        // Exactly the two full halves and no request without a Range header, so the halves are
        // computed from the size already in the record.
        assertEquals(Arrays.asList("bytes=0-" + (half - 1), "bytes=" + half + "-" + (info.getmFileSize() - 1)),
                sorted(relay.ranges.subList(requests, relay.ranges.size())));
        assertEquals(info.getmFileSize(), info.getmDownloadedSize());
        assertArrayEquals(served(DOWN + "121.apk"), Files.readAllBytes(new File(info.getmFileDir()).toPath()));
    }

    /**
     * Deleting an active download must report success, remove the file, the record and its
     * kb_download_block rows and stop further requests; deleting it again must fail.
     */
    @Test
    public void deleteStopsTaskAndRemovesFileRecordAndBlocks() throws Exception {
        relay.delayMs = 60;
        FileDownloader.start(DOWN + "111.apk", 111, 2);
        StandIn.until(() -> FileDownloader.getDownloadFile(111) != null && FileDownloader.getDownloadFile(111).getmDownloadedSize() > 0);
        File file = new File(FileDownloader.getDownloadFile(111).getmFileDir());
        assertTrue(file.exists());
        List<String> deleted = new CopyOnWriteArrayList<>();
        FileDownloader.delete(111, deleteListener(deleted, null));
        StandIn.until(() -> deleted.size() >= 1);
        assertTrue(deleted.get(0).startsWith("success"));
        // Gives the stopped task time to end before the file and tables are checked.
        Thread.sleep(1500);
        // Request count after the settle; the later comparison shows no new request arrives during
        // the next second.
        int hits = relay.ranges.size();
        assertFalse(file.exists());
        assertNull(FileDownloader.getDownloadFile(111));
        assertEquals(0, blockRows(111));
        // A further second without new requests or a recreated file shows the task did not keep
        // running.
        Thread.sleep(1000);
        assertEquals(hits, relay.ranges.size());
        assertFalse(file.exists());

        FileDownloader.delete(111, deleteListener(deleted, null));
        StandIn.until(() -> deleted.size() >= 2);
        // For an id with no record the failed callback receives null, which the listener formats
        // as "failed:null".
        assertEquals("failed:null", deleted.get(1));
    }

    /**
     * Three starts that cannot succeed — a malformed scheme, the 190.kpk URL and a /fail/500/ path
     * — must each yield waiting then a failure with the asserted code; then a delete-and-restart
     * retry must request the file again without a Range and fetch both halves from zero.
     */
    @Test
    public void failuresReportCodesAndRetryStartsAgain() throws Exception {
        FileDownloader.start("htp:/down.appstore.example/game/bad", 150, 2);
        FileDownloader.start(DOWN + "190.kpk", 190, 2);
        FileDownloader.start("http://down.appstore.example/fail/500/191.apk", 191, 2);
        StandIn.until(() -> own(150).size() >= 2 && own(190).size() >= 2 && own(191).size() >= 2);
        // Exactly two events per id: no prepared or downloading event comes before the failure.
        assertEquals(Arrays.asList("waiting:150", "failed:150:10001:10"), own(150));
        assertEquals(Arrays.asList("waiting:190", "failed:190:10002:10"), own(190));
        assertEquals(Arrays.asList("waiting:191", "failed:191:10002:10"), own(191));
        // Although the failure callback for 190 carried a record, none is kept afterwards.
        assertNull(FileDownloader.getDownloadFile(190));
        assertFalse(offMain);

        // 重试：先删除，在删除的回调里重新开始（应用的做法）
        relay.delayMs = 60;
        FileDownloader.start(DOWN + "118.apk", 118, 2);
        StandIn.until(() -> events.contains("downloading:118") && FileDownloader.getDownloadFile(118).getmDownloadedSize() > 0);
        int requests = relay.ranges.size();
        List<String> deleted = new CopyOnWriteArrayList<>();
        // The restart runs inside the delete callback, so it begins only after the delete has been
        // reported.
        FileDownloader.delete(118, deleteListener(deleted, () -> FileDownloader.start(DOWN + "118.apk", 118, 2)));
        // Delay dropped after the delete so the new download completes quickly.
        relay.delayMs = 0;
        StandIn.until(() -> events.contains("completed:118"));
        Thread.sleep(1500); // 旧任务结束后的写入
        // Read after the settle so any write from the deleted task would already show in the
        // record.
        DownloadFileInfo info = FileDownloader.getDownloadFile(118);
        assertEquals(4, info.getmStatus());
        assertEquals(info.getmFileSize(), info.getmDownloadedSize());
        // 重新探测并从头下载两块
        assertEquals(Arrays.asList("none", "bytes=0-" + (info.getmFileSize() / 2 - 1), "bytes=" + info.getmFileSize() / 2 + "-" + (info.getmFileSize() - 1)),
                sorted(relay.ranges.subList(requests, relay.ranges.size())));
        assertArrayEquals(served(DOWN + "118.apk"), Files.readAllBytes(new File(info.getmFileDir()).toPath()));
    }

    /**
     * Closing every relay connection mid-transfer must be recovered by the library itself: no
     * paused event and a complete, byte-identical file.
     */
    @Test
    public void networkDropWhileDownloadingIsRetried() throws Exception {
        relay.delayMs = 60;
        FileDownloader.start(DOWN + "119.apk", 119, 2);
        StandIn.until(() -> FileDownloader.getDownloadFile(119) != null && FileDownloader.getDownloadFile(119).getmDownloadedSize() > 0);
        // cut closes only the client sockets currently in open; connections made afterwards pass
        // normally.
        relay.cut();
        relay.delayMs = 0;
        // Waiting for either outcome lets the assertions below report which one happened instead
        // of timing out.
        StandIn.until(() -> events.contains("completed:119") || events.contains("paused:119"));
        // Extra time so a late paused or completed event would still be recorded.
        Thread.sleep(500);
        assertEquals("completed:119", own(119).get(own(119).size() - 1));
        assertFalse(events.contains("paused:119"));
        DownloadFileInfo info = FileDownloader.getDownloadFile(119);
        assertEquals(info.getmFileSize(), info.getmDownloadedSize());
        assertArrayEquals(served(DOWN + "119.apk"), Files.readAllBytes(new File(info.getmFileDir()).toPath()));
    }

    /**
     * A record still downloading when the manager is dropped must load from the database as
     * paused, with url, task source and size intact.
     */
    @Test
    public void afterRestartRecordLeftDownloadingReadsPaused() throws Exception {
        relay.delayMs = 60;
        FileDownloader.start(DOWN + "117.apk", 117, 6);
        // Waits for status 2 so the database holds the record of an active download.
        StandIn.until(() -> FileDownloader.getDownloadFile(117) != null && FileDownloader.getDownloadFile(117).getmStatus() == 2);
        // 进程被杀后重新启动：新的下载器从数据库读出记录
        Field f = FileDownloadManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        // Keeps the running manager so it can be put back at the end.
        Object old = f.get(null);
        f.set(null, null);
        FileDownloader.init(new FileDownloadConfiguration.Builder(RuntimeEnvironment.getApplication())
                .configFileDownloadDir(Contants.DOWNLOAD_PATH).configDownloadTaskSize(2).configConnectTimeout(30000).build());
        DownloadFileInfo info = FileDownloader.getDownloadFile(117);
        assertEquals(3, info.getmStatus());
        assertEquals(DOWN + "117.apk", info.getmUrl());
        assertEquals(6, info.getTaskSource());
        assertTrue(info.getmFileSize() > 0);
        // Only the record started here exists; an id never started is absent.
        assertEquals(1, FileDownloader.getDownloadFiles().size());
        assertNull(FileDownloader.getDownloadFile(118));
        // Restores the manager that still owns the running task before tearDown pauses and clears
        // it.
        f.set(null, old);
    }

    /**
     * A finished .kpk download must end up named <id>.zip in the download dir, with no .kpk left
     * and the served bytes intact.
     */
    @Test
    public void finishedKpkIsRenamedZip() throws Exception {
        FileDownloader.start(DOWN + "101.kpk", 101, 3);
        StandIn.until(() -> events.contains("completed:101"));
        DownloadFileInfo info = FileDownloader.getDownloadFile(101);
        assertEquals("101.zip", info.getmFileName());
        assertEquals(new File(Contants.DOWNLOAD_PATH, "101.zip").getPath(), info.getmFileDir());
        assertFalse(new File(Contants.DOWNLOAD_PATH, "101.kpk").exists());
        assertArrayEquals(served(DOWN + "101.kpk"), Files.readAllBytes(new File(info.getmFileDir()).toPath()));
    }

    /**
     * Keeps, in arrival order, the events whose second colon-separated field equals id, e.g.
     * "failed:190:10002:10" belongs to 190.
     */
    private List<String> own(int id) {
        List<String> list = new ArrayList<>();
        for (String e : events) {
            if (e.split(":")[1].equals("" + id)) {
                list.add(e);
            }
        }
        return list;
    }

    private static List<String> sorted(List<String> ranges) {
        List<String> list = new ArrayList<>(ranges);
        // Sorts on the parsed start, so "none" (-1) always comes first.
        list.sort((x, y) -> Long.compare(start(x), start(y)));
        return list;
    }

    private static long start(String range) {
        // Extracts the first number of "bytes=N-M", e.g. "bytes=100000-199999" gives 100000; a
        // request without a Range header yields -1.
        return range.equals("none") ? -1 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
    }

    /**
     * Records "success:<id>" or "failed:<info>" and then runs then, when given, on either outcome.
     */
    private static OnDeleteDownloadFileListener deleteListener(List<String> got, Runnable then) {
        return new OnDeleteDownloadFileListener() {
            public void onDeleteDownloadFileSuccess(DownloadFileInfo f) {
                got.add("success:" + f.getmId());
                if (then != null) then.run();
            }

            public void onDeleteDownloadFileFailed(DownloadFileInfo f) {
                got.add("failed:" + f);
                if (then != null) then.run();
            }
        };
    }

    private static int blockRows(int id) {
        // Opens the library's database through its DatabaseHelper and counts kb_download_block
        // rows for the app_id; try-with-resources closes the cursor.
        try (Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select count(*) from kb_download_block where app_id=?", new String[]{"" + id})) {
            // count(*) returns one row, so moving to the first row is enough.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** 服务器给出的文件（直接问服务器，不经过慢速中转） */
    private static byte[] served(String url) throws Exception {
        // Uses the StandIn server's port directly as the HTTP proxy, bypassing the relay, so
        // neither throttling nor cuts affect the reference bytes and no entry lands in
        // relay.ranges.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", StandIn.server().port()));
        try (InputStream in = new URL(url).openConnection(proxy).getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the whole body in 8 KB reads until end of stream.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** 测试用的慢速中转：把应用的请求转给替身服务器，应答按 delayMs 每 4 KB 慢慢送回，并记下 Range 头 */
    static class Relay {
        /**
         * Loopback listener on an ephemeral port; its port is what setUp puts in http.proxyPort.
         */
        final ServerSocket server;
        /**
         * One entry per connection in arrival order: the Range header value, or "none" without
         * one.
         */
        final List<String> ranges = new CopyOnWriteArrayList<>();
        /**
         * Client sockets still being piped; each is removed when its pipe ends, so cut reaches
         * only live transfers.
         */
        final List<Socket> open = new CopyOnWriteArrayList<>();
        /**
         * Milliseconds slept after each 4096-byte chunk; read on every chunk, so a change applies
         * to transfers already running.
         */
        volatile int delayMs;

        /** 断开正在传送的连接（网络中断） */
        void cut() throws Exception {
            // Closing the client socket makes the pipe's next write fail and ends the app's read
            // of that response.
            for (Socket c : open) {
                c.close();
            }
        }

        Relay(int port) throws Exception {
            // Port 0 picks a free port; the backlog is 50.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                // After tearDown closes the socket, accept throws, the exception is swallowed and
                // this check ends the loop.
                while (!server.isClosed()) {
                    try {
                        Socket c = server.accept();
                        open.add(c);
                        // Each connection gets its own daemon thread, so slow transfers don't
                        // block accepting the next one and none keep the JVM alive.
                        Thread p = new Thread(() -> pipe(c, port));
                        p.setDaemon(true);
                        p.start();
                    } catch (Exception ignored) {
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }

        private void pipe(Socket c, int port) {
            // Both sockets are closed by try-with-resources when the response ends or any step
            // throws.
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port); Socket cc = c) {
                InputStream in = cc.getInputStream();
                OutputStream up = s.getOutputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                // Reads the request one byte at a time until the blank line that ends the header
                // block.
                while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
                    head.write(in.read());
                }
                String range = "none";
                for (String line : head.toString("UTF-8").split("\r\n")) {
                    // Header names are case-insensitive, so the line is lowercased before
                    // matching; with several Range lines the last one wins.
                    if (line.toLowerCase().startsWith("range:")) {
                        range = line.substring(6).trim();
                    }
                }
                ranges.add(range);
                // Only the header block is forwarded upstream.
                up.write(head.toByteArray());
                up.flush();
                InputStream down = s.getInputStream();
                OutputStream out = cc.getOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = down.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    out.flush();
                    // Example: at 60 ms per 4096-byte chunk one connection delivers about 68 KB
                    // per second.
                    if (delayMs > 0) Thread.sleep(delayMs);
                }
            } catch (Exception ignored) {
            } finally {
                // Runs even after a swallowed error, so open keeps no socket of a finished
                // transfer.
                open.remove(c);
            }
        }
    }
}
