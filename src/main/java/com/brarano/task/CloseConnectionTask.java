/*
 * Closes a download's input stream and then disconnects its connection. Each step catches its own
 * exception, so a failing close still lets disconnect run, and null arguments are skipped.
 */
package com.brarano.task;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 关闭连接
 */
class CloseConnectionTask implements Runnable {

    private HttpURLConnection mConnection;
    private InputStream mInputStream;

    CloseConnectionTask(HttpURLConnection connection, InputStream inputStream) {
        mConnection = connection;
        mInputStream = inputStream;
    }

    @Override
    public void run() {
        try {
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (mConnection != null) {
                mConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
