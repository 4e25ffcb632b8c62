package com.quatalio.gamehelp;

import com.brarano.FileDownloader;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.google.gson.Gson;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.*;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ScratchManageTest {
    @Test
    public void t() throws Exception {
        DownloadTest.Relay relay = new DownloadTest.Relay(StandIn.server().port());
        System.setProperty("http.proxyPort", String.valueOf(relay.server.getLocalPort()));
        AppDetailInfo g;
        try (InputStream in = new URL("http://api.appstore.example/game/info?id=102").openStream()) {
            g = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), AppDetailInfo.class);
        }
        System.out.println("URL " + g.getDownload_address() + " " + g.getId());
        FileDownloader.start(g.getDownload_address(), g.getId(), 2);
        for (int i = 0; i < 30; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(200);
            com.brarano.bean.DownloadFileInfo r = FileDownloader.getDownloadFile(102);
            System.out.println("ST " + (r == null ? "null" : r.getmStatus() + " " + r.getmDownloadedSize()) + " " + relay.ranges);
        }
    }
}
