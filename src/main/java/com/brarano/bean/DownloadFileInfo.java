/*
 * Holds one download as a Serializable record and maps it to a kb_download_file row. The nested
 * Table class builds the current CREATE TABLE statement and the ALTER statements that bring an
 * older schema up to date. The two getContentValues overloads map the record to ContentValues for
 * writing and back from a Cursor row. ETag, last-modified and accept-range values exist only in
 * memory; they have no columns, so they are not stored and come back null after a read. The
 * instant-speed getter reports "0" whenever the stored text is null or empty.
 */
package com.brarano.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载的文件信息
 */
public class DownloadFileInfo implements Serializable {

    /**
     * 表字段
     */
    public static final class Table {

        /**
         * 表名
         */
        public static final String TABLE_DOWNLOAD_FILE_NAME = "kb_download_file";
        /**
         * 数据库主键
         */
        public static final String COLUMN_NAME_OF_FIELD_ID = "_id";
        /**
         * 应用ID
         */
        public static final String COLUMN_NAME_OF_FIELD_APP_ID = "app_id";
        /**
         * 下载文件的URL
         */
        public static final String COLUMN_NAME_OF_FIELD_URL = "url";
        /**
         * 已下载的文件长度
         */
        public static final String COLUMN_NAME_OF_FIELD_DOWNLOADED_SIZE = "downloaded_size";
        /**
         * 文件的总长度
         */
        public static final String COLUMN_NAME_OF_FIELD_FILE_SIZE = "file_size";
        /**
         * 文件的存储路径
         */
        public static final String COLUMN_NAME_OF_FIELD_FILE_DIR = "file_dir";
        /**
         * 文件名
         */
        public static final String COLUMN_NAME_OF_FIELD_FILE_NAME = "file_name";
        /**
         * 当前下载状态
         */
        public static final String COLUMN_NAME_OF_FIELD_STATUS = "status";
        /**
         * 下载耗时
         */
        public static final String COLUMN_NAME_OF_PAST_TIME = "past_time";
        /**
         * 当前瞬时速度
         */
        public static final String COLUMN_NAME_OF_INSTANT_SPEED = "instant_speed";
        /**
         * 任务来源
         */
        public static final String COLUMN_NAME_OF_FIELD_SOURCE = "source";

        /**
         * 获取创建表的 sql 语句
         *
         * @return sql
         */
        public static String getCreateTableSql() {

            // Builds the current schema in one statement. The url column is UNIQUE, so a second
            // row with the same URL violates the constraint, while app_id carries no such
            // constraint.
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(TABLE_DOWNLOAD_FILE_NAME);
            builder.append("(");
            //主键
            builder.append(COLUMN_NAME_OF_FIELD_ID);
            builder.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            //应用ID
            builder.append(COLUMN_NAME_OF_FIELD_APP_ID);
            builder.append(" INTEGER,");
            //下载文件的URL
            builder.append(COLUMN_NAME_OF_FIELD_URL);
            // UNIQUE applies to the URL alone, so two app ids cannot share one download URL.
            builder.append(" TEXT UNIQUE,");
            //已下载的文件长度
            builder.append(COLUMN_NAME_OF_FIELD_DOWNLOADED_SIZE);
            builder.append(" INTEGER,");
            //文件的总长度
            builder.append(COLUMN_NAME_OF_FIELD_FILE_SIZE);
            builder.append(" INTEGER,");
            //文件的存储路径
            builder.append(COLUMN_NAME_OF_FIELD_FILE_DIR);
            builder.append(" TEXT,");
            //文件名
            builder.append(COLUMN_NAME_OF_FIELD_FILE_NAME);
            builder.append(" TEXT,");
            //当前下载状态
            builder.append(COLUMN_NAME_OF_FIELD_STATUS);
            builder.append(" INTEGER,");
            //下载耗时
            builder.append(COLUMN_NAME_OF_PAST_TIME);
            builder.append(" INTEGER,");
            //当前瞬时速度
            builder.append(COLUMN_NAME_OF_INSTANT_SPEED);
            builder.append(" TEXT,");
            //任务来源
            builder.append(COLUMN_NAME_OF_FIELD_SOURCE);
            builder.append(" INTEGER)");
            return builder.toString();
        }

        /**
         * 获取更新表的 sql 语句集合
         *
         * @param oldVersion 旧版本号
         * @return sql 集合
         */
        public static List<String> getUpdateTableSql(int oldVersion) {

            // Returns the statements needed to move from oldVersion to the current schema; any
            // value other than 1, 2 or 3 gives an empty list.
            List<String> updateSqls = new ArrayList<>();
            // The cases have no break, so each one falls through to the later ones and statements
            // pile up in version order. From 1 this gives four statements (source, past_time,
            // instant_speed, block table), from 2 it gives three, and from 3 it gives one.
            switch (oldVersion) {
                case 1: {
                    //任务来源
                    updateSqls.add("ALTER TABLE " + DownloadFileInfo.Table.TABLE_DOWNLOAD_FILE_NAME
                            + " add column " + DownloadFileInfo.Table.COLUMN_NAME_OF_FIELD_SOURCE
                            + " INTEGER DEFAULT '0' ");
                }
                // Existing rows get past_time 0, but instant_speed has no default and stays NULL,
                // which getmInstantSpeed reports as "0".
                case 2: {
                    //下载耗时
                    updateSqls.add("ALTER TABLE " + DownloadFileInfo.Table.TABLE_DOWNLOAD_FILE_NAME
                            + " add column " + DownloadFileInfo.Table.COLUMN_NAME_OF_PAST_TIME
                            + " INTEGER DEFAULT '0' ");
                    //当前瞬时速度
                    updateSqls.add("ALTER TABLE " + DownloadFileInfo.Table.TABLE_DOWNLOAD_FILE_NAME
                            + " add column " + DownloadFileInfo.Table.COLUMN_NAME_OF_INSTANT_SPEED
                            + " TEXT ");
                }
                // Reuses the block table's own CREATE statement, whose IF NOT EXISTS makes it safe
                // even if the table is already there.
                case 3: {
                    //创建数据块表
                    updateSqls.add(ChildThreadInfo.Table.getCreateTableSql());
                }
            }
            return updateSqls;
        }
    }

    /**
     * 应用ID
     */
    private Integer mId;
    /**
     * 下载文件的URL
     */
    private String mUrl;
    /**
     * 已下载的文件长度
     */
    private long mDownloadedSize;
    /**
     * 文件的总长度
     */
    private long mFileSize;
    /**
     * 文件的本地路径
     */
    private String mFileDir;
    /**
     * 文件的文件名
     */
    private String mFileName;
    /**
     * 下载的状态
     */
    private int mStatus;
    /**
     * 任务来源
     */
    private int mTaskSource;
    /**
     * 文件唯一标识
     */
    private String mETag;
    /**
     * 文件最后修改时间
     */
    private String mLastModified;
    /**
     * 是否支持断点续传
     */
    private String mAcceptRangeType;
    /**
     * 下载耗时
     */
    private int mPastTime;

    /**
     * 当前瞬时速度
     */
    private String mInstantSpeed;


    /**
     * mId holds the app id stored in app_id, not the row's _id, and it is null on a
     * default-constructed record until set.
     */
    public Integer getmId() {
        return mId;
    }

    public void setmId(Integer mId) {
        this.mId = mId;
    }

    public String getmFileName() {
        return mFileName;
    }

    public void setmFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getmFileDir() {
        return mFileDir;
    }

    public void setmFileDir(String mFileDir) {
        this.mFileDir = mFileDir;
    }

    public long getmFileSize() {
        return mFileSize;
    }

    public void setmFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }

    public long getmDownloadedSize() {
        return mDownloadedSize;
    }

    public void setmDownloadedSize(long mDownloadedSize) {
        this.mDownloadedSize = mDownloadedSize;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public String getmETag() {
        return mETag;
    }

    public void setmETag(String mETag) {
        this.mETag = mETag;
    }

    public String getmLastModified() {
        return mLastModified;
    }

    public void setmLastModified(String mLastModified) {
        this.mLastModified = mLastModified;
    }

    public String getmAcceptRangeType() {
        return mAcceptRangeType;
    }

    public void setmAcceptRangeType(String mAcceptRangeType) {
        this.mAcceptRangeType = mAcceptRangeType;
    }

    public int getmTaskSource() {
        return mTaskSource;
    }

    public void setmTaskSource(int mTaskSource) {
        this.mTaskSource = mTaskSource;
    }

    public int getmPastTime() {
        return mPastTime;
    }

    public void setmPastTime(int mPastTime) {
        this.mPastTime = mPastTime;
    }

    public String getmInstantSpeed() {
        // Substitutes "0" for null or empty, so callers and the written column never see an empty
        // speed.
        return TextUtils.isEmpty(mInstantSpeed) ? "0" : mInstantSpeed;
    }

    public void setmInstantSpeed(String mInstantSpeed) {
        this.mInstantSpeed = mInstantSpeed;
    }

    /**
     * Every field keeps its default. The cursor reader fills this from whatever columns are
     * present.
     */
    public DownloadFileInfo() {
    }

    /**
     * 下载的文件信息
     *
     * @param appId          应用ID
     * @param url            下载文件的URL
     * @param fileSize       文件的总长度
     * @param eTag           文件的唯一标识
     * @param lastModified   文件最后修改时间
     * @param acceptRangeType 是否支持断点续传
     * @param fileDir        文件的存储路径
     * @param fileName       文件名
     * @param pastTime     文件下载耗时
     * @param instantSpeed    文件当前瞬时速度
     */
    public DownloadFileInfo(int appId, String url, long fileSize, String eTag, String lastModified, String acceptRangeType, String fileDir, String fileName, int pastTime, String instantSpeed) {
        // Status, downloaded size and task source are not arguments, so they start at 0 and must
        // be set afterwards.
        this.mId = appId;
        this.mUrl = url;
        this.mFileSize = fileSize;
        this.mETag = eTag;
        this.mLastModified = lastModified;
        this.mAcceptRangeType = acceptRangeType;
        this.mFileDir = fileDir;
        this.mFileName = fileName;
        this.mPastTime = pastTime;
        this.mInstantSpeed = instantSpeed;
    }

    /**
     * Reads and writes the same field as getmTaskSource and setmTaskSource, so the two pairs are
     * interchangeable.
     */
    public int getTaskSource() {
        return mTaskSource;
    }

    public void setTaskSource(int mTaskSource) {
        this.mTaskSource = mTaskSource;
    }

    /**
     * 根据实体构建插入数据内容
     *
     * @param downloadFileInfo 实体信息
     * @return ContentValues
     */
    public ContentValues getContentValues(DownloadFileInfo downloadFileInfo) {
        // Reads from the argument, not this object. It writes neither _id nor the ETag,
        // last-modified or accept-range fields, and because speed goes through its getter, a null
        // speed is stored as "0".
        ContentValues contentValues = new ContentValues();
        contentValues.put(Table.COLUMN_NAME_OF_FIELD_APP_ID, downloadFileInfo.getmId());
        contentValues.put(Table.COLUMN_NAME_OF_FIELD_URL, downloadFileInfo.getmUrl());
        contentValues.put(Table.COLUMN_NAME_OF_FIELD_DOWNLOADED_SIZE, downloadFileInfo.getmDownloadedSize());
        contentValues.put(Table.COLUMN_NAME_OF_FIELD_FILE_SIZE, downloadFileInfo.getmFileSize());
        contentValues.put(Table.COLUMN_NAME_OF_FIELD_FILE_DIR, downloadFileInfo.getmFileDir());
        contentValues.put(Table.COLUMN_NAME_OF_FIELD_FILE_NAME, downloadFileInfo.getmFileName());
        contentValues.put(Table.COLUMN_NAME_OF_FIELD_STATUS, downloadFileInfo.getmStatus());
        contentValues.put(Table.COLUMN_NAME_OF_FIELD_SOURCE, downloadFileInfo.getTaskSource());
        contentValues.put(Table.COLUMN_NAME_OF_PAST_TIME, downloadFileInfo.getmPastTime());
        contentValues.put(Table.COLUMN_NAME_OF_INSTANT_SPEED, downloadFileInfo.getmInstantSpeed());
        return contentValues;
    }

    /**
     * 从 cursor 中获取 对象属性
     *
     * @param cursor
     * @return DownloadFileInfo
     */
    public DownloadFileInfo getContentValues(Cursor cursor) {
        // Returns null for a null or closed cursor and reads only the current row. No _id is read,
        // since the record has no field for the row key.
        if (cursor != null && !cursor.isClosed()) {
            DownloadFileInfo downloadFileInfo = new DownloadFileInfo();
            int indexOfApp = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_APP_ID);
            // A column missing from the projection (index -1) leaves its field at the default, for
            // example status 0 or a null file name.
            if (indexOfApp != -1) {
                downloadFileInfo.setmId(cursor.getInt(indexOfApp));
            }

            int indexOfUrl = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_URL);
            if (indexOfUrl != -1) {
                downloadFileInfo.setmUrl(cursor.getString(indexOfUrl));
            }
            int indexOfDownloadSize = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_DOWNLOADED_SIZE);
            if (indexOfDownloadSize != -1) {
                downloadFileInfo.setmDownloadedSize(cursor.getLong(indexOfDownloadSize));
            }
            int indexOfFileSize = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_FILE_SIZE);
            if (indexOfFileSize != -1) {
                downloadFileInfo.setmFileSize(cursor.getLong(indexOfFileSize));
            }
            int indexOfFileDir = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_FILE_DIR);
            if (indexOfFileDir != -1) {
                downloadFileInfo.setmFileDir(cursor.getString(indexOfFileDir));
            }
            int indexOfFileName = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_FILE_NAME);
            if (indexOfFileName != -1) {
                downloadFileInfo.setmFileName(cursor.getString(indexOfFileName));
            }
            int indexOfStatus = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_STATUS);
            if (indexOfStatus != -1) {
                downloadFileInfo.setmStatus(cursor.getInt(indexOfStatus));
            }
            int indexOfSource = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_SOURCE);
            if (indexOfSource != -1) {
                downloadFileInfo.setTaskSource(cursor.getInt(indexOfSource));
            }
            int indexOfDownloadTime = cursor.getColumnIndex(Table.COLUMN_NAME_OF_PAST_TIME);
            if (indexOfDownloadTime != -1) {
                downloadFileInfo.setmPastTime(cursor.getInt(indexOfDownloadTime));
            }
            int indexOfInstantSpeed = cursor.getColumnIndex(Table.COLUMN_NAME_OF_INSTANT_SPEED);
            if (indexOfInstantSpeed != -1) {
                // Stores the raw text, so a NULL column stays null internally even though
                // getmInstantSpeed will report "0".
                downloadFileInfo.setmInstantSpeed(cursor.getString(indexOfInstantSpeed));
            }
            // Always a new record, even if no expected column was present.
            return downloadFileInfo;
        }
        return null;
    }
}
