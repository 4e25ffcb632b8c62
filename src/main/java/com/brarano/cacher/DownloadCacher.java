/*
 * Keeps download records in two SQLite tables: kb_download_file holds one row per download keyed
 * by app_id, and kb_download_block holds the blocks each file is split into. The file rows are
 * mirrored in an in-memory map keyed by the same id. The constructor loads every file row into
 * that map, repairs abnormal statuses and writes them back. Reads try the map first and fall back
 * to the database, and on the way they check that a partly downloaded file still exists on disk.
 * Every database write is made while holding one lock, and multi-row inserts and deletes run in
 * transactions.
 */
package com.brarano.cacher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brarano.bean.ChildThreadInfo;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadStatus;
import com.brarano.db.DatabaseHelper;
import com.brarano.utils.DownloadFileUtil;
import com.brarano.utils.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadCacher {
    private DatabaseHelper mDatabaseHelper;
    /**
     * A ConcurrentHashMap, so single get and put calls run without mModifyLock, while the
     * check-then-put in getDownloadFile takes the lock.
     */
    private Map<Integer, DownloadFileInfo> mDownloadFileInfoMap;
    /**
     * Number of blocks that divideFile splits each file into.
     */
    private static final long THREAD_SIZE = 2;
    /**
     * Guards every database write in this class. Java monitors are reentrant, so updateStatus can
     * call updateDownloadInfo while it already holds this lock.
     */
    private final Object mModifyLock = new Object();

    public DownloadCacher(Context context) {
        MyLog.e("下载：" ,"初始化下载器,从数据库中读取数据" );

        // The map must exist before loading, because getDownloadFilesFromCursor puts each row into
        // it.
        mDatabaseHelper = new DatabaseHelper(context);
        mDownloadFileInfoMap = new ConcurrentHashMap<>();
        initDownloadFileInfoMapFromDb();
    }

    /**
     * 从数据库中读取所有的下载信息并添加到map中
     */
    private void initDownloadFileInfoMapFromDb() {
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
        if (sqLiteDatabase != null) {
            // Reads every row with no filter. The rows end up in mDownloadFileInfoMap as a side
            // effect of getDownloadFilesFromCursor.
            Cursor cursor = sqLiteDatabase.query("kb_download_file",
                    null, null, null, null, null, null);
            List<DownloadFileInfo> downloadFileInfos = getDownloadFilesFromCursor(cursor);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (downloadFileInfos != null && downloadFileInfos.size() <= 0)
                return;
        }
    }

    public List<DownloadFileInfo> getDownloadFiles() {
        List<DownloadFileInfo> downloadFileInfos;
        if (mDownloadFileInfoMap != null && mDownloadFileInfoMap.size() > 0) {
            // The list is a new copy, but its elements are the same cached objects. So the disk
            // check below also changes what later map lookups return.
            downloadFileInfos = new ArrayList<>(mDownloadFileInfoMap.values());

            if (downloadFileInfos != null) {
                for (DownloadFileInfo downloadFileInfo : downloadFileInfos) {
                    checkDownloadFileStatus(downloadFileInfo);
                }
            }
        } else
            downloadFileInfos = new ArrayList<>();

        return downloadFileInfos;
    }


    /**
     * Parses each cursor row, skips rows the parser returns null for, and registers the rest in
     * the map. A null cursor yields an empty list.
     */
    private List<DownloadFileInfo> getDownloadFilesFromCursor(Cursor cursor) {
        List<DownloadFileInfo> downloadFileInfos = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            DownloadFileInfo downloadFileInfo = new DownloadFileInfo();
            downloadFileInfo = downloadFileInfo.getContentValues(cursor);
            if (downloadFileInfo != null) {
                //判断是否为非正常结束
                downloadFileInfo = DownloadFileUtil.recoveryExceptionStatus(downloadFileInfo);
                // This runs before the put, so the map has no entry for this id yet and
                // updateDownloadInfo writes the recovered values from this object straight back to
                // its row.
                updateDownloadInfo(downloadFileInfo);
                mDownloadFileInfoMap.put(downloadFileInfo.getmId(), downloadFileInfo);
                downloadFileInfos.add(downloadFileInfo);
            }
        }
        return downloadFileInfos;
    }

    /**
     * Progress is reset only when bytes have been recorded but nothing exists at the path from
     * getmFileDir, and the status is not DOWNLOAD_STATUS_WAITING. Records with a downloaded size
     * of 0 are never touched.
     */
    private void checkDownloadFileStatus(DownloadFileInfo downloadFileInfo) {
        try {
            if (downloadFileInfo != null && downloadFileInfo.getmDownloadedSize() > 0) {
                String saveFilePath = downloadFileInfo.getmFileDir();
                File saveFile = new File(saveFilePath);
                if (saveFile == null || !saveFile.exists()) {
                    // 文件已不存在且不处于状态1时，重置下载进度
                    if (downloadFileInfo.getmStatus() != FileDownloadStatus.DOWNLOAD_STATUS_WAITING) {
                        downloadFileInfo.setmDownloadedSize(0);
                        downloadFileInfo.setmStatus(FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT);
                        updateDownloadInfo(downloadFileInfo);
                    }
                }
            }
        } catch (Exception e) {
            // An exception, such as a NullPointerException from new File when the stored path is
            // null, is printed and swallowed, so callers still get the record back.
            e.printStackTrace();
        }
    }

    /**
     * Returns the same object once it passes DownloadFileUtil.isLegal and its rows are stored;
     * otherwise it returns null.
     */
    public DownloadFileInfo createDownloadFileInfo(DownloadFileInfo downloadFileInfo) {
        boolean isSucceed;
       boolean  isLegal = DownloadFileUtil.isLegal(downloadFileInfo);
        if (!isLegal) {
            downloadFileInfo = null;
        } else {
            //将下载存储到数据库中
            isSucceed = addDownloadFile(downloadFileInfo);
            if (!isSucceed)
                downloadFileInfo = null;
        }

        return downloadFileInfo;
    }

    /**
     * 将下载信息及其分块存入数据库
     */
    private boolean addDownloadFile(DownloadFileInfo downloadFileInfo) {
        boolean isSuccess = false;
        if (downloadFileInfo == null) {
            isSuccess = false;
        } else {
            //1.获取数据库
            SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
            if (sqLiteDatabase == null) {
                isSuccess = false;
            } else {
                long id;
                //将DownloadFileInfo的数据存储到数据库记录的一行中
                ContentValues values = downloadFileInfo.getContentValues(downloadFileInfo);
                List<ContentValues> childValues = new ArrayList<>();
                // The block rows come from divideFile and are inserted together with the file row,
                // so a new download starts with THREAD_SIZE block rows. Their generated row ids
                // are not kept here, unlike in createChildThreads.
                List<ChildThreadInfo> childs = divideFile(downloadFileInfo);
                for (ChildThreadInfo ch : childs) {
                    childValues.add(ch.getContentValues(ch));
                }
                if (values == null) {
                    isSuccess = false;
                } else {
                    synchronized (mModifyLock) {
                        try {
                            //使用事务进行操作
                            sqLiteDatabase.beginTransaction();

                            // If any insert throws, setTransactionSuccessful is never reached, and
                            // endTransaction in the finally block rolls back every row written by
                            // this call.
                            id = sqLiteDatabase.insert("kb_download_file", null, values);
                            for (ContentValues val : childValues) {
                                sqLiteDatabase.insert("kb_download_block", null, val);
                            }
                            //标示事务完成
                            sqLiteDatabase.setTransactionSuccessful();
                            // insert returns -1 on failure. Only a real row id makes the record
                            // visible in the map and lets the call report success.
                            if (id != -1) {
                                mDownloadFileInfoMap.put(downloadFileInfo.getmId(), downloadFileInfo);
                                isSuccess = true;
                            }
                        } catch (Exception ignored) {
                            isSuccess = false;
                        } finally {
                            sqLiteDatabase.endTransaction();
                        }
                    }
                }
            }
        }
        return isSuccess;
    }


    /**
     * Checks the map first; on a miss it loads the row matching app_id, caches it and returns it.
     * Either way the record goes through checkDownloadFileStatus, which may reset its progress.
     * Null means no database or no matching row.
     */
    public DownloadFileInfo getDownloadFile(int appId) {
        DownloadFileInfo downloadFileInfo = null;
        //从map中根据id取出DownloadFileInfo对象
        if (mDownloadFileInfoMap.get(appId) != null){
            downloadFileInfo = mDownloadFileInfoMap.get(appId);
        }
        //如果map中没有，则查询数据库，
        else {
            SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
            if (sqLiteDatabase == null)
                return null;
        Cursor cursor = sqLiteDatabase.query("kb_download_file",
                    null, "app_id= ?", new String[]{appId + ""}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
                downloadFileInfo = new DownloadFileInfo();
                downloadFileInfo = downloadFileInfo.getContentValues(cursor);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        if (downloadFileInfo == null)
            return null;
        //同时存入map中
        synchronized (mModifyLock) {
            // Another thread may have cached this id between the map miss and here. Putting only
            // when absent, then reading back, makes both callers share the one object held in the
            // map.
            if (!mDownloadFileInfoMap.containsKey(appId)) mDownloadFileInfoMap.put(appId, downloadFileInfo);
            downloadFileInfo = mDownloadFileInfoMap.get(appId);
        }
    }

        checkDownloadFileStatus(downloadFileInfo);
        return downloadFileInfo;
    }

    public boolean updateDownloadInfo(DownloadFileInfo downloadFileInfo) {
        boolean isSuccess = false;

        // The argument must not be null, since getmId is called on it straight away.
        DownloadFileInfo cachedFileInfo = mDownloadFileInfoMap.get(downloadFileInfo.getmId());

        ContentValues contentValues;
        // Copies the six changeable fields onto the cached object so anyone holding it sees the
        // change, then builds the row from that cached object. Its other fields, such as file
        // size, keep their cached values.
        if (cachedFileInfo != null) {
            cachedFileInfo.setmFileName(downloadFileInfo.getmFileName());
            cachedFileInfo.setmFileDir(downloadFileInfo.getmFileDir());
            cachedFileInfo.setmDownloadedSize(downloadFileInfo.getmDownloadedSize());
            cachedFileInfo.setmStatus(downloadFileInfo.getmStatus());
            cachedFileInfo.setmPastTime(downloadFileInfo.getmPastTime());
            cachedFileInfo.setmInstantSpeed(downloadFileInfo.getmInstantSpeed());
            contentValues = downloadFileInfo.getContentValues(cachedFileInfo);
        } else {
            contentValues = downloadFileInfo.getContentValues(downloadFileInfo);
        }

        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
        if (sqLiteDatabase != null) {
            synchronized (mModifyLock) {
                int result = sqLiteDatabase.update("kb_download_file", contentValues, "app_id=?",
                        new String[]{downloadFileInfo.getmId() + ""});
                // Success means exactly one row matched app_id. An id with no row returns false,
                // and no row is inserted.
                if (result == 1) {
                    isSuccess = true;
                }
            }
        }
        return isSuccess;

    }

    public boolean deleteDownloadFile(DownloadFileInfo downloadFileInfo) {
        boolean isSuccess = false;
        if (downloadFileInfo != null) {

            //删除数据库记录
            SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
            if (sqLiteDatabase != null) {
                int appId = downloadFileInfo.getmId();
                int rowCount;
                synchronized (mModifyLock) {
                    try {
                        // The file row and all its block rows are deleted in one transaction, so
                        // if an exception is thrown both tables stay as they were.
                        sqLiteDatabase.beginTransaction();
                        rowCount = sqLiteDatabase.delete("kb_download_file", "app_id= ?",
                                new String[]{downloadFileInfo.getmId() + ""});
                        sqLiteDatabase.delete("kb_download_block", "app_id= ?",
                                new String[]{downloadFileInfo.getmId() + ""});
                        sqLiteDatabase.setTransactionSuccessful();
                        // The map entry is dropped only when exactly one file row was deleted. If
                        // the row was already gone, the cached record stays.
                        if (rowCount == 1) {

                            mDownloadFileInfoMap.remove(appId);
                            isSuccess = true;
                        }
                    } catch (Exception e) {

                        isSuccess = false;
                    } finally {
                        sqLiteDatabase.endTransaction();
                    }
                }
            }
        }
        return isSuccess;
    }

    public void updateStatus(int appId, int status, int increaseSize) throws Exception {
        // Goes through getDownloadFile, so an uncached id is first loaded from the database and
        // checked against the disk. An unknown id is ignored.
        DownloadFileInfo downloadFileInfo = getDownloadFile(appId);
        if (downloadFileInfo != null) {

            boolean isStatusChange;
            synchronized (mModifyLock) {

                int oldStatus = downloadFileInfo.getmStatus();
                isStatusChange = status != oldStatus;

                // Writes to the database only when the status differs or the size grows. A zero or
                // negative increaseSize never changes the size.
                if (isStatusChange || increaseSize > 0) {
                    if (isStatusChange) {
                        downloadFileInfo.setmStatus(status);
                    }
                    if (increaseSize > 0) {
                        // An increment that would pass the file size is dropped, not clamped. With
                        // a file size of 100 and 90 bytes done, adding 20 leaves 90, while adding
                        // 10 gives 100.
                        if (downloadFileInfo.getmDownloadedSize() + increaseSize <= downloadFileInfo.getmFileSize())
                            downloadFileInfo.setmDownloadedSize(downloadFileInfo.getmDownloadedSize() + increaseSize);
                    }
                    updateDownloadInfo(downloadFileInfo);
                }
            }
        }
    }


    /**
     * 分割文件
     * 按THREAD_SIZE决定分割成几段，并计算每段的区间
     */
    public List<ChildThreadInfo> divideFile(DownloadFileInfo downloadFileInfo) {
        List<ChildThreadInfo> childs = new ArrayList<>();
        //计算每个线程应该下载的文件大小
        long extra = downloadFileInfo.getmFileSize() % THREAD_SIZE;
        // Integer division gives THREAD_SIZE equal blocks, and the last block also takes the
        // remainder. For a size of 101, total is 50 and extra is 1: the first block ends at 50
        // with size 50, and the second ends at 101 with size 51. A size of 0 gives two empty
        // blocks.
        long total = downloadFileInfo.getmFileSize() / THREAD_SIZE;
        for (int i = 0; i < THREAD_SIZE; ++i) {
            ChildThreadInfo child = new ChildThreadInfo(downloadFileInfo.getmId(), 0, i * total, (i + 1) * total, total, i * total);
            // Only the last block is patched, so the leftover bytes from the division are still
            // covered by a block.
            if (i == THREAD_SIZE - 1) {
                child.setBlockSize(total + extra);
                child.setEndPos((i + 1) * total + extra);
            }
            childs.add(child);
        }
        return childs;
    }

    /**
     * 读取指定应用的线程信息
     */
    public List<ChildThreadInfo> getChildThreadFromDB(String appId) {

        // Returns null when no database is available and an empty list when the app has no block
        // rows. The id is matched as text against app_id.
        List<ChildThreadInfo> childs = null;
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
        if (sqLiteDatabase != null) {
            Cursor cursor = sqLiteDatabase.query("kb_download_block", null, "app_id= ?", new String[]{appId + ""}, null, null, null);
            childs = getChildThreadFromCursor(cursor);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return childs;
    }

    private List<ChildThreadInfo> getChildThreadFromCursor(Cursor cursor) {
        List<ChildThreadInfo> childs = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            ChildThreadInfo childThreadInfo = new ChildThreadInfo();
            // Rows the parser returns null for are left out of the list.
            childThreadInfo = childThreadInfo.getContentValues(cursor);
            if (childThreadInfo != null) {
                childs.add(childThreadInfo);
            }
        }
        return childs;
    }


    /**
     * 更新子线程在数据库中的记录
     */
    public void updateChildThread(ChildThreadInfo childThreadInfo) {
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
        if (sqLiteDatabase != null) {
            synchronized (mModifyLock) {
                // A block row is updated only when both its _id and its app_id match the given
                // block.
                String whereCause = "_id=? and app_id=?";
                ContentValues contentValues = childThreadInfo.getContentValues(childThreadInfo);
                sqLiteDatabase.update("kb_download_block", contentValues, whereCause,
                        new String[]{childThreadInfo.get_id() + "", childThreadInfo.getParentId() + ""});

            }
        }
    }

    /**
     * 传入的childThreadInfo存入数据库后生成_id并返回
     */
    public long addThreadInfo(ChildThreadInfo childThreadInfo) {
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
        if (sqLiteDatabase == null) {
            return -1;
        }
        synchronized (mModifyLock) {
            ContentValues contentValues = childThreadInfo.getContentValues(childThreadInfo);
            // Returns the new row id, or -1 when the insert fails or no database is available.
            return sqLiteDatabase.insert("kb_download_block", null, contentValues);
        }
    }

    public void clearChildThread(String appId) {
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
        if (sqLiteDatabase != null) {
            synchronized (mModifyLock) {
                // Removes every block row of the app and leaves its row in kb_download_file alone.
                sqLiteDatabase.delete("kb_download_block",
                        "app_id=?", new String[]{appId});
            }
        }
    }

    /**
     * 将分割出的子线程信息保存到数据库中，并返回ChildThreadInfo,此处的ChildThreadInfo中的_id是数据库生成的
     */
    public List<ChildThreadInfo> createChildThreads(DownloadFileInfo downloadFileInfo) {
        // Uses the same split as divideFile, stores it in one transaction, and writes each
        // generated row id back into its ChildThreadInfo so later updateChildThread calls can
        // match the row.
        List<ChildThreadInfo> childs = divideFile(downloadFileInfo);
        List<ContentValues> childValues = new ArrayList<>();
        for (int i = 0; i < childs.size(); i++) {
            ChildThreadInfo ch = childs.get(i);
            childValues.add(ch.getContentValues(ch));
        }
        if (childValues == null || childValues.isEmpty())
            return null;
        SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabase();
        if (sqLiteDatabase == null) {
            return null;
        }
        synchronized (mModifyLock) {
            try {
                sqLiteDatabase.beginTransaction();
                for (int i = 0; i < childValues.size(); ++i) {
                    ContentValues val = childValues.get(i);
                    long id = sqLiteDatabase.insert("kb_download_block", null, val);
                    childs.get(i).set_id(id);
                }
                //标示事务完成
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                // An exception is only printed. endTransaction then rolls back the inserts, and
                // the list is still returned.
                e.printStackTrace();
            } finally {
                sqLiteDatabase.endTransaction();
            }
            return childs;
        }
    }
}
