/*
 * Gives a static entry point over the FileDownloadManager singleton. init takes the context from
 * the configuration, creates or fetches the singleton and stores the configuration in it. Every
 * other call looks up that stored configuration first, throws IllegalStateException if it is
 * missing, and then forwards to the manager. Unlike the manager itself, the query methods here
 * also require init.
 */
package com.brarano;

import android.content.Context;

import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadConfiguration;
import com.brarano.listener.OnDeleteDownloadFileListener;
import com.brarano.listener.OnFileDownloadStatusListener;

import java.util.List;

/**
 * 文件下载类
 */
public class FileDownloader {


    public static void init(FileDownloadConfiguration configuration) {
        // A null configuration is ignored, leaving the downloader uninitialised without an error.
        if (null != configuration) {
            Context context = configuration.getContext();
            FileDownloadManager.getInstance(context).init(configuration);
        }
    }

    /**
     * 判断是否初始化
     *
     * @return 是否初始化
     */
    public static boolean isInit() {

        // Checks the static configuration first, so an uninitialised downloader returns false here
        // instead of reaching getFileDownloadManager, which would throw.
        return FileDownloadManager.getFileDownloadConfiguration() == null ? false : getFileDownloadManager().isInit();
    }

    /**
     * 根据应用ID 获取 下载文件
     *
     * @param appId 应用ID
     * @return DownloadFileInfo
     */
    public static DownloadFileInfo getDownloadFile(int appId) {
        return getFileDownloadManager().getDownloadFile(appId);
    }

    /**
     * 获取所有 下载文件
     *
     * @return List<DownloadFileInfo>
     */
    public static List<DownloadFileInfo> getDownloadFiles() {
        return getFileDownloadManager().getDownloadFiles();
    }

    /**
     * 开始下载
     *
     * @param url
     * @param appId 应用ID
     * @param source 任务来源
     */
    public static void start(String url, int appId, int source) {
        getFileDownloadManager().start(url, appId, source);
    }

    /**
     * 重新开始下载
     *
     * @param url
     * @param appId 应用ID
     */
    public static void restart(String url, int appId) {
        // Same as start with the task source fixed at 0, which is also the value the schema
        // upgrade gives older rows for that column.
        getFileDownloadManager().start(url, appId, 0);
    }

    /**
     * 暂停下载
     *
     * @param appId 应用ID
     */
    public static void pause(int appId) {
        getFileDownloadManager().pause(appId);
    }

    /**
     * 删除下载的文件和数据库中的缓存
     * @param appId                    应用ID
     * @param onDeleteDownloadFileListener   删除文件的监听
     */
    public static void delete(int appId, OnDeleteDownloadFileListener onDeleteDownloadFileListener) {
        getFileDownloadManager().delete(appId, onDeleteDownloadFileListener);
    }

    /**
     * 暂停所有下载任务
     */
    public static void pauseAll() {
        getFileDownloadManager().pauseAll();
    }

    /**
     * 下载监听
     * @param onFileDownloadStatusListener 下载监听
     */
    public static void registerDownloadStatusListener(OnFileDownloadStatusListener onFileDownloadStatusListener) {
        getFileDownloadManager().registerDownloadStatusListener(onFileDownloadStatusListener);
    }

    /**
     * 注销下载监听
     * @param onFileDownloadStatusListener 下载监听
     */
    public static void unregisterDownloadStatusListener(OnFileDownloadStatusListener onFileDownloadStatusListener) {
        getFileDownloadManager().unregisterDownloadStatusListener(onFileDownloadStatusListener);
    }

    /**
     * 获取下载文件管理
     *
     * @return FileDownloadManager
     */
    private static FileDownloadManager getFileDownloadManager() {
        // A non-null configuration means the singleton already exists, so getInstance only returns
        // it and ignores the context passed.
        if (FileDownloadManager.getFileDownloadConfiguration() == null) {
            throw new IllegalStateException("下载器未初始化 !");
        }
        // Reads the configuration a second time just to get a context for getInstance.
        return FileDownloadManager.getInstance(FileDownloadManager.getFileDownloadConfiguration().getContext());
    }
}
