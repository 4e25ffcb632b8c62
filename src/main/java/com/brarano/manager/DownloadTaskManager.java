/*
 * Coordinates downloads by appId. start either resumes a stored record or first probes the URL on
 * the detect pool, then wraps the record in a DownloaderTask and submits it to the fixed-size
 * download pool. Three structures share state: the detect cache holds probes in flight,
 * mRunningDownloadTaskMap holds queued and running tasks, and mPendingStartMap holds restarts
 * deferred until a stopped task's run() ends. start, pause and the other mutators run under the
 * manager's monitor, as do the probe's final hand-off and the task-finish callback.
 */
package com.brarano.manager;

import android.text.TextUtils;

import com.brarano.bean.DownloadFileInfo;
import com.brarano.cacher.DetectUrlFileCacher;
import com.brarano.cacher.DownloadCacher;
import com.brarano.cacher.DownloadStatusObserver;
import com.brarano.contans.FileDownloadConfiguration;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.contans.FileDownloadStatus;
import com.brarano.listener.DownloadTask;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.brarano.listener.OnStopFileDownloadTaskListener;
import com.brarano.listener.OnTaskRunFinishListener;
import com.brarano.task.DownloaderTask;
import com.brarano.utils.DownloadFileUtil;
import com.brarano.utils.HttpConnectionHelper;
import com.brarano.utils.MyLog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 下载任务管理：探测下载地址，创建下载记录，按配置的任务数执行下载任务
 */
public class DownloadTaskManager {

    /**
     * 最大重定向次数
     */
    private static final int MAX_REDIRECT_TIMES = 5;

    private FileDownloadConfiguration mConfiguration;
    private DownloadCacher mDownloadCacher;
    private DownloadStatusObserver mDownloadStatusObserver;
    /**
     * 正在探测的下载文件
     */
    private DetectUrlFileCacher mDetectUrlFileCacher;
    /**
     * 等待中和正在下载的任务
     */
    private ConcurrentHashMap<Integer, DownloaderTask> mRunningDownloadTaskMap = new ConcurrentHashMap<>();
    /**
     * 暂停后还在收尾的任务结束时才开始的继续下载
     */
    private ConcurrentHashMap<Integer, Runnable> mPendingStartMap = new ConcurrentHashMap<>();

    public DownloadTaskManager(FileDownloadConfiguration configuration, DownloadCacher downloadCacher, DownloadStatusObserver downloadStatusObserver) {
        mConfiguration = configuration;
        mDownloadCacher = downloadCacher;
        mDownloadStatusObserver = downloadStatusObserver;
        mDetectUrlFileCacher = new DetectUrlFileCacher();
    }

    public void registerDownloadStatusListener(OnFileDownloadStatusListener onFileDownloadStatusListener) {
        mDownloadStatusObserver.addOnFileDownloadStatusListener(onFileDownloadStatusListener);
    }

    public void unregisterDownloadStatusListener(OnFileDownloadStatusListener onFileDownloadStatusListener) {
        mDownloadStatusObserver.removeOnFileDownloadStatusListener(onFileDownloadStatusListener);
    }

    /**
     * 获取等待中或正在下载的任务，没有时返回null
     */
    public DownloadTask getRunningDownloadTask(int appId) {
        return mRunningDownloadTaskMap.get(appId);
    }

    /**
     * 开始下载
     *
     * @param url    下载地址
     * @param appId  应用ID
     * @param source 任务来源
     */
    public synchronized void start(final String url, final int appId, final int source) {
        // 已在等待、下载或探测中的不重复开始
        DownloadTask task = mRunningDownloadTaskMap.get(appId);
        // A task whose stop was requested but whose entry is still mapped falls through to the
        // deferred path below.
        if (task != null && !task.isStopped()) {
            return;
        }
        // 已暂停的任务还在写最后的进度，等它结束后再开始，免得两个任务写同一条记录
        if (task != null) {
            // put replaces any older deferred start for this appId. For example, if start is
            // called for app 7 while its paused task is still writing, the start is stored here
            // and listeners hear waiting. When that task's run() ends, the callback removes the
            // task and replays start(url, 7, source) under the lock.
            mPendingStartMap.put(appId, new Runnable() {
                @Override
                public void run() {
                    start(url, appId, source);
                }
            });
            mDownloadStatusObserver.onFileDownloadStatusWaiting(appId);
            return;
        }
        // A probe already in flight creates the task itself, so a repeated start does nothing and
        // sends no waiting event.
        if (mDetectUrlFileCacher.getDetectFileInfo(appId) != null) {
            return;
        }
        // Waiting is reported before the record lookup, so it is sent for both resumed and new
        // downloads, even if the probe later fails.
        mDownloadStatusObserver.onFileDownloadStatusWaiting(appId);
        DownloadFileInfo downloadFileInfo = mDownloadCacher.getDownloadFile(appId);
        if (downloadFileInfo != null) {
            // The stored record takes this call's source, replacing the source it was saved with.
            downloadFileInfo.setTaskSource(source);
            // 没有下载进度时清除旧的数据块，重新分块
            if (downloadFileInfo.getmDownloadedSize() == 0) {
                mDownloadCacher.clearChildThread("" + appId);
            }
            addAndRunTask(downloadFileInfo);
        } else {
            // 新的下载，先探测下载地址
            final DownloadFileInfo detectFileInfo = new DownloadFileInfo();
            detectFileInfo.setmId(appId);
            detectFileInfo.setmUrl(url);
            detectFileInfo.setTaskSource(source);
            // The probe record is registered before it is submitted, so pause can remove it and
            // the probe can later check by identity that it is still current.
            mDetectUrlFileCacher.addOrUpdateFileInfo(detectFileInfo);
            mConfiguration.getFileDetectEngine().execute(new Runnable() {
                @Override
                public void run() {
                    detectUrlFile(detectFileInfo);
                }
            });
        }
    }

    /**
     * 创建下载任务并交给线程池执行，线程池的大小即同时下载的任务数
     */
    private synchronized void addAndRunTask(DownloadFileInfo downloadFileInfo) {
        final int appId = downloadFileInfo.getmId();
        final DownloaderTask downloaderTask = new DownloaderTask(downloadFileInfo, mDownloadCacher, mDownloadStatusObserver);
        downloaderTask.setCloseConnectionEngine(mConfiguration.getCloseConnectionEngine());
        downloaderTask.setOnTaskRunFinishListener(new OnTaskRunFinishListener() {
            @Override
            public void onTaskRunFinish() {
                synchronized (DownloadTaskManager.this) {
                    // The two-argument remove deletes the entry only if it still maps to this
                    // task, so a newer task for the same appId is kept. The deferred start is
                    // replayed only after a successful removal, under the same lock.
                    if (mRunningDownloadTaskMap.remove(appId, downloaderTask) && mPendingStartMap.containsKey(appId)) {
                        mPendingStartMap.remove(appId).run();
                    }
                }
            }
        });
        // The task is mapped before it is submitted, so even a very quick run() finds its entry
        // when the finish callback fires.
        mRunningDownloadTaskMap.put(appId, downloaderTask);
        mConfiguration.getFileDownloadEngine().execute(downloaderTask);
    }

    /**
     * 探测下载地址，成功后创建下载记录并开始下载，在子线程中执行
     */
    private void detectUrlFile(DownloadFileInfo detectFileInfo) {
        int appId = detectFileInfo.getmId();
        String url = detectFileInfo.getmUrl();
        HttpURLConnection conn = null;
        FileDownloadFailStatus failStatus;
        try {
            if (!DownloadFileUtil.isUrlLegal(url)) {
                throw new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_URL_ILLEGAL);
            }
            conn = HttpConnectionHelper.createDetectConnection(url);
            int respCode = conn.getResponseCode();
            int redirectTimes = 0;
            // 处理重定向，保留最终的下载地址
            while (respCode == 301 || respCode == 302 || respCode == 303 || respCode == 307 || respCode == 308) {
                if (++redirectTimes > MAX_REDIRECT_TIMES) {
                    throw new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_URL_OVER_REDIRECT_COUNT);
                }
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                url = new URL(new URL(url), location).toString();
                if (!DownloadFileUtil.isUrlLegal(url)) {
                    throw new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_URL_ILLEGAL);
                }
                conn = HttpConnectionHelper.createDetectConnection(url);
                respCode = conn.getResponseCode();
            }
            // After redirects, only 200 and 206 are accepted. Any other code, such as 404, fails
            // the probe.
            if (respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_BAD_HTTP_RESPONSE_CODE);
            }
            String contentLength = conn.getHeaderField("Content-Length");
            // A missing or empty Content-Length gives -1. A non-numeric value throws, and the
            // generic catch below maps it to an unknown failure.
            long fileSize = TextUtils.isEmpty(contentLength) ? -1 : Long.parseLong(contentLength.trim());
            // Zero and unknown sizes are rejected, so records created here always have a positive
            // size.
            if (fileSize <= 0) {
                throw new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_BAD_HTTP_RESPONSE_CODE);
            }
            String eTag = conn.getHeaderField("ETag");
            String lastModified = conn.getHeaderField("Last-Modified");
            String acceptRanges = conn.getHeaderField("Accept-Ranges");
            // The headers are read before disconnecting. conn is then nulled so the finally block
            // skips it.
            conn.disconnect();
            conn = null;

            // A URL path that ends in a slash yields an empty name and fails here.
            String fileName = DownloadFileUtil.getFileNameFromUrl(url);
            if (TextUtils.isEmpty(fileName)) {
                throw new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_DOWN_FILE_NAME_ERROR);
            }
            String fileDir = mConfiguration.getFileDownloadDir();
            File dir = new File(fileDir);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_SAVE_FILE_NOT_EXIST);
            }
            if (!DownloadFileUtil.isSpaceEnough(fileDir, fileSize)) {
                throw new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_STORAGE_SPACE_IS_FULL);
            }
            // The lock ties the identity check to record creation. If pause removed this probe, or
            // a later start registered a new one, the result is dropped without creating a record
            // or reporting anything.
            synchronized (this) {
                // 探测期间已被暂停
                if (mDetectUrlFileCacher.getDetectFileInfo(appId) != detectFileInfo) {
                    return;
                }
                DownloadFileInfo downloadFileInfo = new DownloadFileInfo(appId, url, fileSize, eTag, lastModified, acceptRanges,
                        fileDir + File.separator + fileName, fileName, 0, "0");
                downloadFileInfo.setTaskSource(detectFileInfo.getTaskSource());
                // The cacher's returned record replaces the local one. A null return fails the
                // probe.
                downloadFileInfo = mDownloadCacher.createDownloadFileInfo(downloadFileInfo);
                if (downloadFileInfo == null) {
                    throw new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_URL_UNKNOW);
                }
                // The probe entry is removed and the task is added under one lock, so start never
                // sees both a probe and a task for the same appId.
                mDetectUrlFileCacher.removeDetectUrlFile(appId);
                addAndRunTask(downloadFileInfo);
            }
            return;
        } catch (FileDownloadFailStatus e) {
            failStatus = e;
        } catch (IOException e) {
            failStatus = new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_NETWORK_DENIED, e);
        } catch (Exception e) {
            failStatus = new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_URL_UNKNOW, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        MyLog.e("下载：", "探测失败：" + failStatus.erroeCode);
        // A failure whose probe was paused or replaced is dropped silently. Otherwise the probe
        // leaves the cache so a later start can probe again, and the failure is reported outside
        // the lock.
        synchronized (this) {
            if (mDetectUrlFileCacher.getDetectFileInfo(appId) != detectFileInfo) {
                return;
            }
            mDetectUrlFileCacher.removeDetectUrlFile(appId);
        }
        detectFileInfo.setmStatus(FileDownloadStatus.DOWNLOAD_DETECT_ERROR);
        mDownloadStatusObserver.onFileDownloadStatusFailed(appId, detectFileInfo, failStatus);
    }

    /**
     * 暂停下载
     *
     * @param appId 应用ID
     */
    public synchronized void pause(int appId) {
        // 取消正在进行的探测和等待中的继续下载
        mDetectUrlFileCacher.removeDetectUrlFile(appId);
        // Dropping the deferred start keeps a pause-then-start sequence from restarting the task
        // when the old one ends.
        mPendingStartMap.remove(appId);
        DownloaderTask task = mRunningDownloadTaskMap.get(appId);
        // A task that was already asked to stop is not stopped a second time.
        if (task != null && !task.isStopped()) {
            stopTask(appId, task);
        }
    }

    /**
     * 暂停所有下载任务
     */
    public synchronized void pauseAll() {
        // The key view of a ConcurrentHashMap tolerates pause removing entries during the loop.
        // The call into pause reenters the lock this method already holds.
        for (Integer appId : mRunningDownloadTaskMap.keySet()) {
            pause(appId);
        }
    }

    /**
     * 暂停任务，结果通知给onStopFileDownloadTaskListener
     */
    public synchronized void pauseInternal(int appId, OnStopFileDownloadTaskListener onStopFileDownloadTaskListener) {
        // Unlike pause, this method does not check isStopped. A missing task reports failure at
        // once, on the calling thread.
        DownloaderTask task = mRunningDownloadTaskMap.get(appId);
        if (task == null) {
            onStopFileDownloadTaskListener.onStopFileDownloadTaskFailed(appId);
            return;
        }
        task.setOnStopFileDownloadTaskListener(onStopFileDownloadTaskListener);
        stopTask(appId, task);
    }

    private void stopTask(int appId, DownloaderTask task) {
        // 还在排队的任务从线程池中移除，不再执行
        if (((ThreadPoolExecutor) mConfiguration.getFileDownloadEngine()).remove(task)) {
            mRunningDownloadTaskMap.remove(appId, task);
        }
        // stop is called in both cases, so a dequeued task is marked stopped and a running task is
        // asked to end.
        task.stop();
    }
}
