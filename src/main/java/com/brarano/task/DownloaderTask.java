/*
 * Runs one file download by supervising several DownloaderThread children, each fetching one byte
 * range recorded in the DownloadCacher. run() loads or creates the child records and starts one
 * thread per record. It then polls every second, writing the bytes each child gained since the
 * last poll into the cacher, the file info and the status listener, while isTaskStopped may
 * restart errored children for up to MAX_RETRY rounds. Once every child has stopped and left its
 * run(), one FinishState is derived, and stopInternalImpl writes the final status and fires the
 * paused, completed or failed callback. stop() can reach that same path from another thread at any
 * time.
 */
package com.brarano.task;

import com.brarano.bean.ChildThreadInfo;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.bean.FinishState;
import com.brarano.cacher.DownloadCacher;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.contans.FileDownloadStatus;
import com.brarano.listener.DownloadTask;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.brarano.listener.OnStopFileDownloadTaskListener;
import com.brarano.listener.OnTaskRunFinishListener;
import com.brarano.utils.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloaderTask implements DownloadTask {

    /**
     * Number of all-stopped checks in isTaskStopped that may restart errored children, so a child
     * is rerun at most twice.
     */
    private static final int MAX_RETRY = 2;
    /**
     * Outcome read by notifyTaskFinish. It is set to 10100 when a progress write or the child
     * setup fails, otherwise it is taken from the children by getFinishState, and it is treated as
     * paused while still null.
     */
    private FinishState mFinishState;
    private DownloadFileInfo mDownloadFileInfo;
    private DownloadCacher mDownloadCacher;
    private DownloaderThread[] mChildThreads;
    private OnFileDownloadStatusListener mOnFileDownloadStatusListener;
    private int retryTimes = 0;
    private ExecutorService mCloseConnectionEngine;
    private CloseConnectionTask closeConnectionTask;
    /**
     * Starts true and turns false only at the end of the constructor. Once stop(), stopChild or
     * stopInternalImpl sets it, nothing clears it again, and it also silences the downloading
     * callback.
     */
    private boolean mTaskIsStop = true;
    private OnTaskRunFinishListener mOnTaskRunFinishListener;
    /**
     * Holds the latest per-second speed samples in KB, which notifyStatusDownloading averages to
     * smooth the reported speed.
     */
    private final LimitQueue<Integer> mSpeedQueue = new LimitQueue<>(5);
    /**
     * Shared by the paused branch and the error branch of notifyTaskFinish, so at most one of
     * those reports is ever sent, and only once.
     */
    private AtomicBoolean mIsNotifyTaskFinish = new AtomicBoolean(false);
    private AtomicBoolean mIsNotifyCompleted = new AtomicBoolean(false);
    private OnStopFileDownloadTaskListener mOnStopFileDownloadTaskListener;

    /**
     * 创建实例
     */
    public DownloaderTask(DownloadFileInfo downloadFileInfo, DownloadCacher downloadCacher, OnFileDownloadStatusListener onFileDownloadStatusListener) {
        mDownloadFileInfo = downloadFileInfo;
        mDownloadCacher = downloadCacher;
        mOnFileDownloadStatusListener = onFileDownloadStatusListener;
        // The record is marked waiting with no added bytes before the listener hears it is
        // prepared. A failure to store this is only logged, and the task goes on.
        try {
            mDownloadCacher.updateStatus(downloadFileInfo.getmId(), FileDownloadStatus.DOWNLOAD_STATUS_WAITING, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mOnFileDownloadStatusListener.onFileDownloadPrepared(downloadFileInfo);
        // Only from here on may run() download; a task stopped before run() starts goes straight
        // to the final report.
        mTaskIsStop = false;
    }

    @Override
    public void setOnTaskRunFinishListener(OnTaskRunFinishListener onTaskRunFinishListener) {
        mOnTaskRunFinishListener = onTaskRunFinishListener;
    }

    /**
     * Handed to every child when run() creates them, so it only takes effect if set before run()
     * starts.
     */
    public void setCloseConnectionEngine(ExecutorService closeConnectionEngine) {
        mCloseConnectionEngine = closeConnectionEngine;
    }

    /**
     * Returns the cacher's current object for this id. notifyTaskFinish compares it by identity
     * with mDownloadFileInfo to tell whether the record still belongs to this task.
     */
    private DownloadFileInfo getDownloadFile() {
        return (mDownloadCacher == null) ? null : mDownloadCacher.getDownloadFile(mDownloadFileInfo.getmId());
    }

    @Override
    public void run() {
        // A task stopped before running reports its preset state, or paused if none is set,
        // without creating children, so mChildThreads stays null on this path.
        if (mTaskIsStop) {
            stopInternalImpl(0);
        } else {
            // 获取子线程
            List<ChildThreadInfo> childs = mDownloadCacher.getChildThreadFromDB("" + mDownloadFileInfo.getmId());
            if (childs == null || childs.isEmpty()) {
                // A file with progress but no child records resumes as a single child spanning the
                // whole file, while a file with no progress gets its split from the cacher.
                if (mDownloadFileInfo.getmDownloadedSize() > 0) {
                    ChildThreadInfo ch = compatibleTask(mDownloadFileInfo);
                    // If the child record cannot be stored or created, the task ends as failed
                    // with 10100 and reports that it finished.
                    if (ch == null) {
                        mFinishState = new FinishState(10100, new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_URL_UNKNOW));
                        stopInternalImpl(0);
                        if (mOnTaskRunFinishListener != null) {
                            mOnTaskRunFinishListener.onTaskRunFinish();
                        }
                        return;
                    }
                    childs = new ArrayList<>();
                    childs.add(ch);
                } else {
                    childs = mDownloadCacher.createChildThreads(mDownloadFileInfo);
                    if (childs == null) {
                        mFinishState = new FinishState(10100, new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_URL_UNKNOW));
                        stopInternalImpl(0);
                        if (mOnTaskRunFinishListener != null) {
                            mOnTaskRunFinishListener.onTaskRunFinish();
                        }
                        return;
                    }
                }
            }
            // One thread per child record; each thread owns its range and hands its new bytes to
            // this loop through getIncreaseSize.
            mChildThreads = new DownloaderThread[childs.size()];
            // 创建子线程并运行
            for (int i = 0; i < childs.size(); i++) {
                mChildThreads[i] = new DownloaderThread(mDownloadFileInfo, childs.get(i), mDownloadCacher);
                mChildThreads[i].setCloseConnectionEngine(mCloseConnectionEngine);
                mChildThreads[i].start();
            }
            // 更新任务信息
            while (!isTaskStopped()) {
                if (mTaskIsStop) { //可在任意时刻暂停下载任务
                    stopChild();
                }
				/* 更新任务信息 */
                int increaseSize = 0;
                // getIncreaseSize resets each child's counter, so every byte is added once, either
                // in one poll or in the final sum after the loop.
                for (DownloaderThread thread : mChildThreads) {
                    increaseSize += thread.getIncreaseSize();
                }
                notifyStatusDownloading(increaseSize);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Waiting for every child to leave run() lets each finish state and its last bytes
            // settle before they are read.
            while (isTaskRunning()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Bytes saved after the last poll, passed to stopInternalImpl so the final status
            // write includes them.
            int increaseSize = 0;
			/* 更新任务信息 */
            for (DownloaderThread thread : mChildThreads) {
                increaseSize += thread.getIncreaseSize();
            }
            MyLog.e("最后一次增长", "" + increaseSize);
            // 更新任务状态；保存进度失败（10100）时保留失败状态
            if (mFinishState == null || mFinishState.status != 10100) {
                mFinishState = getFinishState();
            }
            stopInternalImpl(increaseSize);
        }
        // 最后一次写入之后才通知任务结束，等待中的继续下载这时才开始
        if (mOnTaskRunFinishListener != null) {
            mOnTaskRunFinishListener.onTaskRunFinish();
        }
    }

    /**
     * Writes the downloading status with this tick's bytes, then derives speed and remaining time
     * for the listener. Any exception marks the task failed with 10100, and run() keeps that over
     * the children's outcome. Example: an averaged speed of 200 KB with 2,048,000 bytes left gives
     * 2,048,000 / 1024 / 200 = 10 seconds.
     */
    private boolean notifyStatusDownloading(int increaseSize) {
        boolean ret = false;
        try {
            mDownloadCacher.updateStatus(mDownloadFileInfo.getmId(), FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING, increaseSize);
            // -1 means unknown, and it stays -1 when the speed is 0 or nothing remains.
            long remainingTime = -1; //单位秒
            // Whole KB gained in this tick, so fewer than 1024 bytes give a speed of 0.
            int speed = (int) (increaseSize / 1024.0); //KB
            // When the queue accepts the sample, the reported speed becomes the integer mean of
            // the queued samples; for example, 100, 200 and 300 give 200.
            if (mSpeedQueue.offer(speed)) {
                speed = 0;
                for (int s : mSpeedQueue) {
                    speed += s;
                }
                speed /= mSpeedQueue.size();
            }
            if (speed > 0) {
                long remainingSize = mDownloadFileInfo.getmFileSize() - mDownloadFileInfo.getmDownloadedSize();
                if (remainingSize > 0) {
                    remainingTime = (long) (remainingSize / 1024.0 / speed);
                }
            }
            // Counts polls, so the past time grows by one for each roughly one-second tick.
            mDownloadFileInfo.setmPastTime(mDownloadFileInfo.getmPastTime() + 1);
            mDownloadFileInfo.setmInstantSpeed("" + speed);
            mDownloadCacher.updateDownloadInfo(mDownloadFileInfo);
            // Skipped once stopping has begun, so this method sends no downloading report after a
            // stop.
            if (mOnFileDownloadStatusListener != null && !mTaskIsStop) {
                // 回调查询
                mOnFileDownloadStatusListener.onFileDownloadStatusDownloading(mDownloadFileInfo, speed, remainingTime);
            }
            ret = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            mFinishState = new FinishState(10100, new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_URL_UNKNOW));
        }
        return ret;
    }

	/*任务停止时调用, 通知任务完成状态*/

    private void notifyTaskFinish(int increaseSize) {
        if (mFinishState == null) {
            mFinishState = new FinishState(FileDownloadStatus.DOWNLOAD_STATUS_PAUSED);
        }
        // 更新数据库
        int state = mFinishState.status;
        switch (state) {
            case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
            case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
                // 记录已被删除、重新创建或因文件丢失被重置时，不再写入
                if (getDownloadFile() != mDownloadFileInfo || mDownloadFileInfo.getmStatus() == FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT) {
                    break;
                }
                try {
                    mDownloadCacher.updateStatus(mDownloadFileInfo.getmId(), state, increaseSize);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        switch (state) {
            case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
                // compareAndSet lets the finish callbacks fire at most once, although
                // stopInternalImpl is reached from both stop() and run(); completed has its own
                // flag, so it still follows a paused reported by a stop that met the last bytes
                // (only while the record is still this task's).
                if (mOnFileDownloadStatusListener != null && mIsNotifyTaskFinish.compareAndSet(false, true)) {
                    mOnFileDownloadStatusListener.onFileDownloadStatusPaused(getDownloadFile());
                }
                break;
            case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
                if (mOnFileDownloadStatusListener != null && getDownloadFile() == mDownloadFileInfo && mIsNotifyCompleted.compareAndSet(false, true)) {
                    /*特殊处理*/
                    DownloadFileInfo downloadFileInfo = getDownloadFile();
                    // A completed file whose name ends in .kpk is renamed on disk with .zip in
                    // place of .kpk (a.kpk becomes a.zip). The record is updated only if the
                    // rename succeeds, and other files are reported unchanged.
                    String endStr = ".kpk";
                    if (downloadFileInfo.getmFileName().endsWith(endStr)) {
                        String newFileName = downloadFileInfo.getmFileName().replace(endStr, ".zip");
                        String newFileDir = downloadFileInfo.getmFileDir().replace(endStr, ".zip");
                        File oldFile = new File(downloadFileInfo.getmFileDir());
                        boolean isOk = false;
                        if (oldFile != null && oldFile.exists()) {
                            isOk = oldFile.renameTo(new File(newFileDir));
                        }
                        if (isOk) {
                            downloadFileInfo.setmFileName(newFileName);
                            downloadFileInfo.setmFileDir(newFileDir);
                            mDownloadCacher.updateDownloadInfo(downloadFileInfo);
                        }
                    }
                    mOnFileDownloadStatusListener.onFileDownloadStatusCompleted(getDownloadFile());
                }
                break;
            case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
            case 10002:
            // Error states are stored as paused rather than as error, together with the final
            // bytes. The listener then receives paused followed by failed, and a missing reason
            // falls back to TYPE_URL_UNKNOW.
            case 10100: {
                if (mOnFileDownloadStatusListener != null && mIsNotifyTaskFinish.compareAndSet(false, true)) {
                    try {
                        MyLog.e("非缓存大小:", mDownloadFileInfo.getmDownloadedSize()+"");
                        MyLog.e("更新数据 下载大小", "已下载: "+mDownloadCacher.getDownloadFile(mDownloadFileInfo.getmId()).getmDownloadedSize()+
                                "  增长多少"+increaseSize+"   总大小 "+mDownloadFileInfo.getmFileSize());
                        mDownloadCacher.updateStatus(getappId(), FileDownloadStatus.DOWNLOAD_STATUS_PAUSED, increaseSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mOnFileDownloadStatusListener.onFileDownloadStatusPaused(getDownloadFile());
                    FileDownloadFailStatus failReason = mFinishState.failReason == null ? new FileDownloadFailStatus(FileDownloadFailStatus.TYPE_URL_UNKNOW) : mFinishState.failReason;
                    mOnFileDownloadStatusListener.onFileDownloadStatusFailed(getappId(), getDownloadFile(), failReason);
                }
                break;
            }
        }
    }

    @Override
    public boolean isStopped() {
        return mTaskIsStop;
    }

    @Override
    public void stop() {
        // Sets the flag first so that run()'s loop and the downloading callback see it, then stops
        // the children if they exist and reports at once.
        mTaskIsStop = true;
        if (mChildThreads != null) {
            stopChild();
        }
        stopInternalImpl(0);
    }

    /**
     * Called from run()'s poll loop as well as from stop(), and needs mChildThreads to be set.
     */
    void stopChild() {
        mTaskIsStop = true;
        for (DownloaderThread child : mChildThreads) {
            child.stopDown();
        }
    }

    /**
     * Common end path for stop() and run(): it reports the finish state, then tells any stop
     * listener that the stop succeeded.
     */
    private void stopInternalImpl(int inCreaseSize) {
        mTaskIsStop = true;
        MyLog.e("下载：", "暂停下载任务");
        notifyTaskFinish(inCreaseSize);
        notifyStopTaskSucceedIfNecessary();
    }

    public int getappId() {
        return mDownloadFileInfo.getmId();
    }

    @Override
    public void setOnStopFileDownloadTaskListener(OnStopFileDownloadTaskListener onStopFileDownloadTaskListener) {
        mOnStopFileDownloadTaskListener = onStopFileDownloadTaskListener;
    }

    /**
     * The listener is cleared after one call, so each registered stop listener hears of success at
     * most once.
     */
    private void notifyStopTaskSucceedIfNecessary() {
        if (mOnStopFileDownloadTaskListener != null) {
            mOnStopFileDownloadTaskListener.onStopFileDownloadTaskSucceed(getappId());
            mOnStopFileDownloadTaskListener = null;
        }
    }

    private void notifyStopTaskFailedIfNecessary() {
        if (mOnStopFileDownloadTaskListener != null) {
            mOnStopFileDownloadTaskListener.onStopFileDownloadTaskFailed(getappId());
            mOnStopFileDownloadTaskListener = null;
        }
    }

    /**
     * True while any child is still inside its run(), and false for an empty array.
     */
    boolean isTaskRunning() {
        boolean isRunning = false;
        for (DownloaderThread thread : mChildThreads) {
            isRunning = thread.isRunning();
            if (isRunning) {
                break;
            }
        }
        return isRunning;
    }

    /**
     * True only when every child reports stopped. Within MAX_RETRY rounds, each child in the error
     * state is then run again on a fresh Thread that wraps it, because a finished Thread cannot be
     * started twice, and the result becomes false. retryTimes rises on each all-stopped check,
     * even when no child was rerun.
     */
    boolean isTaskStopped() {
        boolean isStop = true;
        for (DownloaderThread thread : mChildThreads) {
            isStop = thread.isStopped();
            if (!isStop) {
                break;
            }
        }
        if (isStop && (retryTimes < MAX_RETRY)) {
            // 对需要重新下载的资源进行重新下载处理
            for (DownloaderThread thread : mChildThreads) {
                if (thread.getFinishState().status == FileDownloadStatus.DOWNLOAD_STATUS_ERROR) {
                    new Thread(thread).start();
                    isStop = false;
                }
            }
            retryTimes++;
        }
        return isStop;
    }

    /**
     * Picks, among the children that did not complete, the one with the smallest stop timestamp,
     * with ties going to the later child in the array; if there is none, the task counts as
     * completed. Example: an error child stamped 500 followed by a paused child stamped 300 yields
     * paused.
     */
    FinishState getFinishState() {
        DownloaderThread errorThread = null;
        // 以最早结束的未完成线程为根据
        for (DownloaderThread thread : mChildThreads) {
            MyLog.e("获取线程" + thread.getId() + "停止状态：", "" + thread.getFinishState().status);
            if (errorThread == null) {
                if (thread.getFinishState().status != FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED) {
                    errorThread = thread;
                } else {
                    errorThread = null;
                }
            } else if (errorThread.getTimeStap() >= thread.getTimeStap()) {
                if (thread.getFinishState().status != FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED) {
                    errorThread = thread;
                }
            }
        }
        // 如果errorThread != null,下载过程中出现异常，根据errorThreadde获得错误号
        // 否则，则为下载完成
        FinishState state;
        if (errorThread == null) {
            state = new FinishState(FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED);
        } else {
            MyLog.e("得到的FinishState ：", "" + errorThread.getFinishState().status);
            state = errorThread.getFinishState();
        }
        return state;
    }

    /**
     * Example: a 1000-byte file with 400 bytes downloaded gives init 0, start 400, end 1000, block
     * 1000 and 400 already downloaded, tied to the file id.
     */
    private ChildThreadInfo compatibleTask(DownloadFileInfo downloadFileInfo) {
        ChildThreadInfo child = new ChildThreadInfo();
        child.setInitPos(0);
        child.setEndPos(downloadFileInfo.getmFileSize());
        child.setDownloadedSize(downloadFileInfo.getmDownloadedSize());
        child.setStartPos(downloadFileInfo.getmDownloadedSize());
        child.setBlockSize(downloadFileInfo.getmFileSize());
        child.setParentId(downloadFileInfo.getmId());
        long id = mDownloadCacher.addThreadInfo(child);
        // An id of -1 yields null, and run() then ends as failed without starting children.
        if (id != -1) {
            child.set_id(id);
        } else {
            child = null;
        }
        return child;
    }
}
