/*
 * Keeps one process-wide downloader that owns a DownloadCacher and a DownloadStatusObserver, both
 * built from the application context, plus a configuration that init supplies later. The task
 * manager and the delete manager are built lazily on first use from that configuration, the cacher
 * and the observer. This means init must run before start, pause, delete or the listener calls, or
 * those calls throw IllegalStateException. The two query methods go straight to the cacher and
 * work even before init. The delete manager is handed the same task manager, so both share one
 * cacher and one observer.
 */
package com.brarano;

import android.content.Context;

import com.brarano.bean.DownloadFileInfo;
import com.brarano.cacher.DownloadCacher;
import com.brarano.cacher.DownloadStatusObserver;
import com.brarano.contans.FileDownloadConfiguration;
import com.brarano.listener.OnDeleteDownloadFileListener;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.brarano.manager.DownloadDeleteManager;
import com.brarano.manager.DownloadTaskManager;

import java.util.List;

/**
 * 文件下载管理 类
 */
public class FileDownloadManager {

    /**
     * Set once by getInstance. After that, later calls return this instance and ignore the context
     * they pass.
     */
    private static FileDownloadManager sInstance;
    private FileDownloadConfiguration mConfiguration;
    private DownloadDeleteManager mDownloadDeleteManager;
    private DownloadTaskManager mDownloadTaskManager;
    /**
     * Guards reads and writes of mConfiguration in init, isInit and getFileDownloadConfiguration,
     * so they see a consistent value.
     */
    private Object mInitLock = new Object();
    private DownloadCacher mDownloadCacher;
    private DownloadStatusObserver mDownloadStatusObserver;

    private FileDownloadManager(Context context) {
        // Keeps the application context rather than the caller's, so the cacher never holds on to
        // a short-lived component such as an Activity.
        context = context.getApplicationContext();
        mDownloadCacher = new DownloadCacher(context);
        mDownloadStatusObserver = new DownloadStatusObserver();
    }

    /**
     * @param context 上下文
     * @return 下载器
     */
    public static FileDownloadManager getInstance(Context context) {

        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each building an instance.
        if (sInstance == null) {
            synchronized (FileDownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new FileDownloadManager(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * 初始化下载器
     *
     * @param configuration
     */
    public void init(FileDownloadConfiguration configuration) {
        // May be called again to replace the configuration, but managers already built by the lazy
        // getters keep the configuration they were created with.
        synchronized (mInitLock) {
            mConfiguration = configuration;
        }
    }

    /**
     * 下载器是否已经初始化
     *
     * @return 是否已初始化
     */
    public boolean isInit() {
        synchronized (mInitLock) {
            return mConfiguration != null;
        }
    }

    /**
     * 获取下载器的配置
     *
     * @return 下载器的配置
     */
    public static FileDownloadConfiguration getFileDownloadConfiguration() {
        // Static so that callers without a context can read the configuration. Returns null when
        // no instance exists or init has not stored one yet.
        if (sInstance != null) {
            synchronized (sInstance.mInitLock) {
                if (sInstance != null) {
                    return sInstance.mConfiguration;
                }
            }
        }
        return null;
    }

    /**
     * 根据应用ID 获取 下载文件
     *
     * @param appId 应用ID
     * @return DownloadFileInfo
     */
    public DownloadFileInfo getDownloadFile(int appId) {
        // Does not call checkInit, so this lookup works before init.
        return mDownloadCacher.getDownloadFile(appId);
    }

    /**
     * 获取所有 下载文件
     *
     * @return List<DownloadFileInfo>
     */
    public List<DownloadFileInfo> getDownloadFiles() {
        return mDownloadCacher.getDownloadFiles();
    }

    /**
     * 开始下载
     *
     * @param url
     * @param appId 应用ID
     * @param source 任务来源
     */
    public void start(String url, int appId, int source) {
        getDownloadTaskManager().start(url, appId, source);
    }

    /**
     * 暂停下载
     *
     * @param appId 应用ID
     */
    public void pause(int appId) {
        getDownloadTaskManager().pause(appId);
    }

    /**
     * 暂停所有下载任务
     */
    public void pauseAll() {
        getDownloadTaskManager().pauseAll();
    }

    /**
     * 删除下载的文件和数据库中的缓存
     * @param appId                    应用ID
     * @param onDeleteDownloadFileListener   删除文件的监听
     */
    public void delete(int appId, OnDeleteDownloadFileListener onDeleteDownloadFileListener) {
        getDownloadDeleteManager().delete(appId, onDeleteDownloadFileListener);
    }

    /**
     * 下载监听
     * @param onFileDownloadStatusListener 下载监听
     */
    public void registerDownloadStatusListener(OnFileDownloadStatusListener onFileDownloadStatusListener) {
        getDownloadTaskManager().registerDownloadStatusListener(onFileDownloadStatusListener);
    }

    /**
     * 注销下载监听
     * @param onFileDownloadStatusListener 下载监听
     */
    public void unregisterDownloadStatusListener(OnFileDownloadStatusListener onFileDownloadStatusListener) {
        getDownloadTaskManager().unregisterDownloadStatusListener(onFileDownloadStatusListener);
    }

    /**
     * 获得下载任务管理
     *
     * @return DownloadTaskManager
     */
    private DownloadTaskManager getDownloadTaskManager() {
        // Throws before anything is built when init has not run. The manager is then created once,
        // with the configuration current at that moment, and reused.
        checkInit();

        if (mDownloadTaskManager == null) {
            mDownloadTaskManager = new DownloadTaskManager(mConfiguration, mDownloadCacher, mDownloadStatusObserver);
        }
        return mDownloadTaskManager;
    }

    /**
     * 获得删除下载的文件管理
     *
     * @return DownloadDeleteManager
     */
    private DownloadDeleteManager getDownloadDeleteManager() {
        checkInit();

        if (mDownloadDeleteManager == null) {
            // Passes getDownloadTaskManager so that deletes act on the same task manager that
            // start and pause use. That call runs checkInit a second time.
            mDownloadDeleteManager = new DownloadDeleteManager(mConfiguration.getFileOperationEngine(), mDownloadCacher, getDownloadTaskManager(), mDownloadStatusObserver);
        }
        return mDownloadDeleteManager;
    }

    private void checkInit() {
        if (!isInit()) {
            throw new IllegalStateException("下载器未初始化 !");
        }
    }
}
