/*
 * Fans each download status callback out to a set of registered listeners, passing every delivery
 * to OnFileDownloadStatusListener.MainThreadHelper instead of calling the listener directly.
 * Listeners are added and removed by object reference. During dispatch, null entries and the
 * observer itself are skipped. Callbacks that carry a DownloadFileInfo are dropped unless
 * DownloadFileUtil.isLegal accepts it, while the failure callback only rejects an app id of 0.
 */
package com.brarano.cacher;

import android.support.annotation.NonNull;

import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.brarano.utils.DownloadFileUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 将下载状态分发给已注册的监听器
 */
public class DownloadStatusObserver implements OnFileDownloadStatusListener {

    /**
     * CopyOnWriteArraySet iterates over a snapshot, so listeners can be added or removed during a
     * dispatch without a ConcurrentModificationException.
     */
    private Set<OnFileDownloadStatusListener> mDownloadStatusListenerInfos;

    public DownloadStatusObserver() {
        mDownloadStatusListenerInfos = new CopyOnWriteArraySet<>();
    }

    /**
     * Scans by reference before adding, so the same listener object is registered only once; null
     * is ignored.
     */
    public void addOnFileDownloadStatusListener(OnFileDownloadStatusListener onFileDownloadStatusListener) {
        if (onFileDownloadStatusListener != null) {
            Iterator<OnFileDownloadStatusListener> iterator = mDownloadStatusListenerInfos.iterator();
            OnFileDownloadStatusListener listenerInfo;
            while (iterator.hasNext()) {
                listenerInfo = iterator.next();
                if (listenerInfo == onFileDownloadStatusListener) {
                    return;
                }
            }
            mDownloadStatusListenerInfos.add(onFileDownloadStatusListener);
        }
    }

    /**
     * Removes the entry that is the same object as the argument. A listener that was never
     * registered leaves the set unchanged.
     */
    public void removeOnFileDownloadStatusListener(OnFileDownloadStatusListener onFileDownloadStatusListener) {
        if (onFileDownloadStatusListener != null) {
            Iterator<OnFileDownloadStatusListener> iterator = mDownloadStatusListenerInfos.iterator();
            OnFileDownloadStatusListener listenerInfo;
            while (iterator.hasNext()) {
                listenerInfo = iterator.next();
                if (listenerInfo == null || listenerInfo != onFileDownloadStatusListener) {
                    continue;
                }
                mDownloadStatusListenerInfos.remove(listenerInfo);
                break;
            }
        }
    }

    /**
     * Each notify helper passes one event for one listener to MainThreadHelper rather than
     * invoking the listener itself.
     */
    private void notifyStatusWaiting(int appId, OnFileDownloadStatusListener listener) {
        OnFileDownloadStatusListener.MainThreadHelper.onFileDownloadStatusWaiting(appId, listener);
    }

    private void notifyStatusPrepared(DownloadFileInfo fileInfo, OnFileDownloadStatusListener listener) {
        OnFileDownloadStatusListener.MainThreadHelper.onFileDownloadStatusPrepared(fileInfo, listener);

    }

    private void notifyStatusDownloading(DownloadFileInfo fileInfo, int downloadSpeed, long remainingTime, OnFileDownloadStatusListener listener) {
        OnFileDownloadStatusListener.MainThreadHelper.onFileDownloadStatusDownloading(fileInfo, downloadSpeed, remainingTime, listener);

    }

    private void notifyStatusPaused(DownloadFileInfo fileInfo, OnFileDownloadStatusListener listener) {
        OnFileDownloadStatusListener.MainThreadHelper.onFileDownloadStatusPaused(fileInfo, listener);

    }

    private void notifyStatusCompleted(DownloadFileInfo fileInfo, OnFileDownloadStatusListener listener) {
        OnFileDownloadStatusListener.MainThreadHelper.onFileDownloadStatusCompleted(fileInfo, listener);

    }

    private void notifyStatusFailed(int appId, @NonNull DownloadFileInfo fileInfo, FileDownloadFailStatus failReason, OnFileDownloadStatusListener listener) {
        OnFileDownloadStatusListener.MainThreadHelper.onFileDownloadStatusFailed(appId, fileInfo, failReason, listener);
    }

    @Override
    public void onFileDownloadStatusWaiting(int appId) {
        // Waiting events carry only an app id, so unlike the other callbacks nothing is validated
        // before the loop.
        Iterator<OnFileDownloadStatusListener> iterator = mDownloadStatusListenerInfos.iterator();
        OnFileDownloadStatusListener listenerInfo;
        while (iterator.hasNext()) {
            listenerInfo = iterator.next();
            // Skipping this object keeps the observer from forwarding an event to itself if it was
            // ever added to its own set.
            if (listenerInfo == null || listenerInfo == this) {
                continue;
            }
            notifyStatusWaiting(appId, listenerInfo);
        }
    }

    @Override
    public void onFileDownloadPrepared(DownloadFileInfo fileInfo) {
        // A record that fails DownloadFileUtil.isLegal reaches no listener. The paused,
        // downloading and completed callbacks below apply the same rule.
        if (DownloadFileUtil.isLegal(fileInfo)) {
            Iterator<OnFileDownloadStatusListener> iterator = mDownloadStatusListenerInfos.iterator();
            OnFileDownloadStatusListener listenerInfo;
            while (iterator.hasNext()) {
                listenerInfo = iterator.next();
                if (listenerInfo == null || listenerInfo == this) {
                    continue;
                }
                notifyStatusPrepared(fileInfo, listenerInfo);
            }
        }
    }

    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo fileInfo, int downloadSpeed, long remainingTime) {
        if (DownloadFileUtil.isLegal(fileInfo)) {
            Iterator<OnFileDownloadStatusListener> iterator = mDownloadStatusListenerInfos.iterator();
            OnFileDownloadStatusListener listenerInfo;
            while (iterator.hasNext()) {
                listenerInfo = iterator.next();
                if (listenerInfo == null || listenerInfo == this) {
                    continue;
                }
                // Speed and remaining time are passed through unchanged to each listener.
                notifyStatusDownloading(fileInfo, downloadSpeed, remainingTime, listenerInfo);
            }
        }
    }

    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo fileInfo) {
        if (DownloadFileUtil.isLegal(fileInfo)) {
            Iterator<OnFileDownloadStatusListener> iterator = mDownloadStatusListenerInfos.iterator();
            OnFileDownloadStatusListener listenerInfo;
            while (iterator.hasNext()) {
                listenerInfo = iterator.next();
                if (listenerInfo == null || listenerInfo == this) {
                    continue;
                }
                notifyStatusPaused(fileInfo, listenerInfo);
            }
        }
    }

    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo fileInfo) {
        if (DownloadFileUtil.isLegal(fileInfo)) {
            Iterator<OnFileDownloadStatusListener> iterator = mDownloadStatusListenerInfos.iterator();
            OnFileDownloadStatusListener listenerInfo;
            while (iterator.hasNext()) {
                listenerInfo = iterator.next();
                if (listenerInfo == null || listenerInfo == this) {
                    continue;
                }
                notifyStatusCompleted(fileInfo, listenerInfo);
            }
        }
    }

    @Override
    public void onFileDownloadStatusFailed(int appId, @NonNull DownloadFileInfo fileInfo, FileDownloadFailStatus failStatus) {
        // 此处不判断fileInfo的合法性，只校验appId
        if (appId == 0)
            return;

        Iterator<OnFileDownloadStatusListener> iterator = mDownloadStatusListenerInfos.iterator();
        OnFileDownloadStatusListener listenerInfo;
        while (iterator.hasNext()) {
            listenerInfo = iterator.next();
            if (listenerInfo == null || listenerInfo == this) {
                continue;
            }
            // fileInfo is passed on as given, even when isLegal would reject it.
            notifyStatusFailed(appId, fileInfo, failStatus, listenerInfo);
        }
    }

    /**
     * Drops every listener, so later events reach no one until listeners are added again.
     */
    public void release() {
        mDownloadStatusListenerInfos.clear();
    }
}
