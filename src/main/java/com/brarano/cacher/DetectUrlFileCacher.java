/*
 * Holds DownloadFileInfo objects in a HashMap keyed by their id, apart from the persisted download
 * records. Every read and write of the map happens under one private lock, because HashMap itself
 * is not thread-safe.
 */
package com.brarano.cacher;

import com.brarano.bean.DownloadFileInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于缓存那些只想获取下载文件信息的对象
 */
public class DetectUrlFileCacher {
    private Map<Integer, DownloadFileInfo> mDetectUrlFileInfoMap;
    private Object mModifyLock;

    public DetectUrlFileCacher() {
        mDetectUrlFileInfoMap = new HashMap<>();
        mModifyLock = new Object();
    }

    /**
     * Stores the record only when its id is not present yet, so an existing record is kept
     * unchanged. Any non-null argument returns true; only null returns false.
     */
    public boolean addOrUpdateFileInfo(DownloadFileInfo detectFile) {
        boolean isSuccess = true;
        if (detectFile == null)
            isSuccess = false;
        else {
            int appId = detectFile.getmId();
            synchronized (mModifyLock) {
                DownloadFileInfo hadFileInfo = mDetectUrlFileInfoMap.get(appId);
                if (hadFileInfo == null) {
                    mDetectUrlFileInfoMap.put(appId, detectFile);
                }
            }
        }
        return isSuccess;
    }

    public void removeDetectUrlFile(int appId) {
        synchronized (mModifyLock) {
            mDetectUrlFileInfoMap.remove(appId);
        }
    }

    public DownloadFileInfo getDetectFileInfo(int appId) {
        DownloadFileInfo downloadFileInfo;
        synchronized (mModifyLock) {
            downloadFileInfo = mDetectUrlFileInfoMap.get(appId);
        }
        return downloadFileInfo;
    }
}
