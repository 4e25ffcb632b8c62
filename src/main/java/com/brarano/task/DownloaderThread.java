/*
 * Downloads one byte range of a file on its own thread and keeps that range's progress in the
 * cacher. run() opens an HTTP range request, follows one redirect, and passes the response stream
 * to a FileSaver. The saver's start, progress and end callbacks update the child record, a byte
 * counter and the FinishState. DownloaderTask polls getIncreaseSize, isStopped, isRunning,
 * getFinishState and getTimeStap, and stops the thread through stopDown; run() can be entered
 * again for a retry through a wrapping Thread.
 */
package com.brarano.task;

import android.os.Handler;
import android.os.Looper;

import com.brarano.bean.ChildThreadInfo;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.bean.FinishState;
import com.brarano.cacher.DownloadCacher;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.contans.FileDownloadStatus;
import com.brarano.manager.FileSaver;
import com.brarano.utils.HttpConnectionHelper;
import com.brarano.utils.MyLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

class DownloaderThread extends Thread implements FileSaver.OnFileSaveListener {

    private DownloadFileInfo mDownloadFileInfo;
    private ChildThreadInfo mChildThreadInfo;
    private DownloadCacher mDownloadCacher;
    private FileSaver mSaver;
    private FinishState mFinishState;
    private Thread mCurrentTaskThread;
    private String TAG = "线程：" + getId() + "下载：";
    private CloseConnectionTask mCloseConnectionTask;
    private ExecutorService mCloseConnectionEngine;
    /**
     * Time of the last save end or stop; DownloaderTask compares it to find the earliest-stopped
     * unfinished child.
     */
    private long mTimeStap;
    /**
     * Bytes saved since the last getIncreaseSize call, kept atomic because the poller resets it
     * from another thread.
     */
    private AtomicInteger mIncreaseSize = new AtomicInteger(0);
    /**
     * mIsRunning covers only the network and saving phase, while mIsTaskStop is set on every stop
     * path and cleared at the start of each run().
     */
    private boolean mIsRunning = false;
    private boolean mIsTaskStop = false;

    public DownloaderThread(DownloadFileInfo downloadFileInfo, ChildThreadInfo childThreadInfo, DownloadCacher downloadCacher) {
        mDownloadFileInfo = downloadFileInfo;
        mChildThreadInfo = childThreadInfo;
        mDownloadCacher = downloadCacher;
        // The saver is built once per thread, so a retried run() reuses it.
        mSaver = new FileSaver(mDownloadFileInfo.getmFileDir(), mChildThreadInfo.getBlockSize(), mChildThreadInfo.getEndPos());
        mSaver.setOnFileSaveListener(this);
        mTimeStap = 0;
    }

    @Override
    public void run() {
        MyLog.e("线程ID " + getId(), "开始run");
        // 重试时清除上次运行的停止标记和结束状态
        mIsTaskStop = false;
        mFinishState = null;
        // An empty remaining range, where start equals end, completes at once without opening a
        // connection.
        if (mChildThreadInfo.getStartPos() == mChildThreadInfo.getEndPos()) {
            mFinishState = new FinishState(FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED, 0);
            mIsTaskStop = true;
            mIsRunning = false;
        } else {
            // Recorded so that stopInternalImpl can tell calls made on the download thread itself
            // from calls made by the poller.
            mCurrentTaskThread = Thread.currentThread();
            HttpConnectionHelper.RequestParam requestParam = new HttpConnectionHelper.RequestParam(mChildThreadInfo.getStartPos(), mChildThreadInfo.getEndPos(), mDownloadFileInfo.getmUrl());
            try {
                mIsRunning = true;
                HttpURLConnection conn = HttpConnectionHelper.createDownloadFileConnection(requestParam);
                int respCode = conn.getResponseCode();
                // A 302 that the connection did not follow (e.g. to another protocol) is followed
                // once to its Location; the second reply is checked below.
                if (respCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    MyLog.e(getId() + " 线程 :", "重定向");
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    requestParam = new HttpConnectionHelper.RequestParam(mChildThreadInfo.getStartPos(), mChildThreadInfo.getEndPos(),
                            new URL(new URL(mDownloadFileInfo.getmUrl()), location).toString());
                    conn = HttpConnectionHelper.createDownloadFileConnection(requestParam);
                    respCode = conn.getResponseCode();
                }
                // 206 is the expected partial reply, while 200 means the server sent the whole
                // body starting at byte 0.
                if (respCode == HttpURLConnection.HTTP_PARTIAL
                        || (respCode == HttpURLConnection.HTTP_OK)) {
                    // Progress made before a 200 reply no longer matches what arrives, so the
                    // child restarts at initPos and its bytes are taken off the file total. For
                    // example, a child holding 400 bytes in a file at 700 leaves the file at 300.
                    if ((respCode == HttpURLConnection.HTTP_OK) && (mChildThreadInfo.getStartPos() > mChildThreadInfo
                            .getInitPos())) {
                        // 记录重置前已下载的大小
                        long childDownloadedSize = mChildThreadInfo.getDownloadedSize();
                        mChildThreadInfo.setDownloadedSize(0);
                        mChildThreadInfo.setStartPos(mChildThreadInfo.getInitPos());

                        mDownloadFileInfo.setmDownloadedSize(mDownloadFileInfo.getmDownloadedSize() -
                                childDownloadedSize);
                        mDownloadCacher.updateDownloadInfo(mDownloadFileInfo);
                        mDownloadCacher.updateChildThread(mChildThreadInfo);
                    }
                    InputStream inputStream = conn.getInputStream();
                    mCloseConnectionTask = new CloseConnectionTask(conn, inputStream);
                    // Saving progress and the end of saving arrive through this class's
                    // OnFileSaveListener callbacks.
                    mSaver.saveData(inputStream, mChildThreadInfo.getStartPos());
                } else {
                    MyLog.e(getId() + " 线程 :", "连接错误" + respCode);
                    // Any other response code fails this child with 10100, which isTaskStopped
                    // does not retry because it reruns only the error state.
                    mFinishState = new FinishState(10100, new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_BAD_HTTP_RESPONSE_CODE));
                }
                // The connection is closed on the engine when one is set, and otherwise on this
                // thread.
                if (mCloseConnectionTask != null) {
                    if (mCloseConnectionEngine != null) {
                        mCloseConnectionEngine.execute(mCloseConnectionTask);
                    } else {
                        mCloseConnectionTask.run();
                    }
                }
            } catch (Exception e) {
                // Any exception, including a bad redirect URL, also fails the child with 10100 and
                // is not retried.
                mFinishState = new FinishState(10100, new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_URL_UNKNOW));
            } finally {
                // Runs whatever the outcome: the running flag is cleared and the saver is stopped.
                mIsRunning = false;
                stopInternalImpl();
            }
        }

    }

    /**
     * Sets the stop flag, stops the saver if it is still running and stamps the time. On the
     * download thread itself the saver stop is posted to the Android main looper and runs later;
     * from any other thread it runs at once.
     */
    void stopInternalImpl() {
        mIsTaskStop = true;
        if (Thread.currentThread() == mCurrentTaskThread) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mSaver.isStopped()) {
                        mSaver.stop();
                    }
                }
            });
        } else {
            if (!mSaver.isStopped()) {
                mSaver.stop();
            }
        }
        mTimeStap = System.currentTimeMillis();
    }

    /**
     * Adds the saved bytes to this child, capped at blockSize, and moves startPos past them so a
     * resumed run skips them. Example: block 1000 with 900 done and 300 more gives 1000, and
     * startPos becomes initPos + 1000.
     */
    private boolean notifyStatusDownloading(int increaseSize) {

        long downloadedSize = mChildThreadInfo.getDownloadedSize();
        long blockSize = mChildThreadInfo.getBlockSize();
        downloadedSize = downloadedSize + increaseSize;
        if (downloadedSize > blockSize) {
            downloadedSize = blockSize;
        }
        mChildThreadInfo.setDownloadedSize(downloadedSize);
        mChildThreadInfo.setStartPos(mChildThreadInfo.getDownloadedSize() + mChildThreadInfo.getInitPos());
        mDownloadCacher.updateChildThread(mChildThreadInfo);
        return true;
    }

    @Override
    public void onSaveDataStart() {
        if (!notifyStatusDownloading(0)) {
            stopInternalImpl();
        }
    }

    @Override
    public void onSavingData(int increaseSize, long totalSize) {
        // 更新本地文件表和数据库，检查是否继续下载
        mIncreaseSize.addAndGet(increaseSize);
        if (!notifyStatusDownloading(increaseSize)) {
            stopInternalImpl();
        } else if (mIsTaskStop) {
            stopInternalImpl();
        }
    }

    @Override
    public void onSaveDataEnd(int downLoadSize, boolean result, Exception ex) {
        // Stamped before the state is set so that DownloaderTask can order children by when they
        // ended.
        mTimeStap = System.currentTimeMillis();
        if (!result) {
            if (ex != null) { // 异常造成下载停止
                FileDownloadFailStatus failReason = new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_URL_UNKNOW);
                // 区分网络中断问题
                if ((ex instanceof SocketException) || (ex instanceof SocketTimeoutException)) {
                    failReason.erroeCode = FileDownloadFailStatus.TYPE_NETWORK_DENIED;
                } else if (ex instanceof IOException) {
                    failReason.erroeCode = FileDownloadFailStatus.TYPE_STORAGE_SPACE_IS_FULL;
                }
                // This is the only state that DownloaderTask.isTaskStopped reruns.
                mFinishState = new FinishState(FileDownloadStatus.DOWNLOAD_STATUS_ERROR, downLoadSize, failReason);
            } else {
                // Ending without success and without an exception, as after a stop, counts as
                // paused.
                mFinishState = new FinishState(FileDownloadStatus.DOWNLOAD_STATUS_PAUSED, downLoadSize);
            }
            MyLog.e(getId() + " 异常：", "暂停下载，appId：" + mDownloadFileInfo.getmId() + "：线程" + getId());
        } else {
            MyLog.e(getId() + " 正常：", "完成下载，appId：" + mDownloadFileInfo.getmId() + "：线程" + getId());
            mFinishState = new FinishState(FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED, downLoadSize);
        }

    }

    boolean isStopped() {
        // Repeats the saver stop when the flag is set but the saver has not yet stopped, for
        // example while a posted stop is still pending.
        if (mIsTaskStop) {
            if (!mSaver.isStopped()) {
                stopInternalImpl();
            }
        }
        return mIsTaskStop;
    }

    boolean isRunning() {
        return mIsRunning;
    }

    void stopDown() {
        stopInternalImpl();
    }

    FinishState getFinishState() {
        // A thread that never ended its save counts as paused, and that state is kept from then
        // on.
        if (mFinishState == null) {
            mFinishState = new FinishState(FileDownloadStatus.DOWNLOAD_STATUS_PAUSED);
        }
        return mFinishState;
    }

    int getIncreaseSize() {
        // Returns the counter and resets it, so two calls in a row give the bytes and then 0.
        return mIncreaseSize.getAndSet(0);
    }

    long getTimeStap() {
        return mTimeStap;
    }

    public void setCloseConnectionEngine(ExecutorService closeConnectionEngine) {
        mCloseConnectionEngine = closeConnectionEngine;
    }
}
