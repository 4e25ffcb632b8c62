/*
 * Builds GET connections with the configured timeout. One kind probes a URL with redirects turned
 * off; the other fetches a byte range. Both call connect() before returning, so the caller
 * receives a connection that has already been opened.
 */
package com.brarano.utils;

import com.brarano.FileDownloadManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 创建下载用的Http连接
 */
public class HttpConnectionHelper {

    /**
     * 请求参数
     */
    public static class RequestParam {
        /**
         * 开始位置
         */
        long mStartPos;
        /**
         * 结束位置（不包含）
         */
        long mEndPos;
        String mUrl;

        public RequestParam(long startPos, long endPos, String url) {
            mStartPos = startPos;
            mEndPos = endPos;
            mUrl = url;
        }
    }

    /**
     * 创建下载数据块的连接，Range为[startPos, endPos)
     */
    public static HttpURLConnection createDownloadFileConnection(RequestParam requestParam) throws IOException {
        HttpURLConnection conn = createConnection(requestParam.mUrl);
        // The header's end is inclusive, so one is subtracted from endPos. For example, start 0
        // and end 1024 request bytes=0-1023, exactly 1024 bytes.
        conn.setRequestProperty("Range", "bytes=" + requestParam.mStartPos + "-" + (requestParam.mEndPos - 1));
        conn.connect();
        return conn;
    }

    /**
     * 创建探测下载文件的连接，不自动重定向
     */
    public static HttpURLConnection createDetectConnection(String url) throws IOException {
        HttpURLConnection conn = createConnection(url);
        // The caller follows redirects itself by reading each Location header.
        conn.setInstanceFollowRedirects(false);
        conn.connect();
        return conn;
    }

    private static HttpURLConnection createConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int timeout = FileDownloadManager.getFileDownloadConfiguration().getConnectTimeout();
        conn.setConnectTimeout(timeout);
        // The same value limits both connecting and each read, so a stalled stream fails after
        // that many milliseconds.
        conn.setReadTimeout(timeout);
        conn.setRequestMethod("GET");
        // 不压缩，保证Range和长度正确
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }
}
