/*
 * Models one row of the kb_download_block table, which is a per-app byte range holding its
 * initial, start and end positions, downloaded size and block size. The nested Table class names
 * the columns and builds the CREATE TABLE statement. The ContentValues overload turns an entity
 * into column values for writing, and the Cursor overload rebuilds an entity from the current row.
 * _id is read back from a cursor but never written, so the database assigns it.
 */
package com.brarano.bean;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 子线程实体信息
 */
public class ChildThreadInfo {

    /**
     * 表字段
     */
    public static final class Table {

        /**
         * 表名
         */
        public static final String TABLE_DOWNLOAD_BLOCK_NAME = "kb_download_block";
        /**
         * 数据库主键
         */
        public static final String COLUMN_NAME_OF_FIELD_ID = "_id";
        /**
         * 应用ID
         */
        public static final String COLUMN_NAME_OF_FIELD_APP_ID = "app_id";
        /**
         * 已下载的文件长度
         */
        public static final String COLUMN_NAME_OF_FIELD_DOWNLOADED_SIZE = "downloaded_size";
        /**
         * 每条线程下载的大小
         */
        public static final String COLUMN_NAME_OF_BLOCK_SIZE = "block_size";
        /**
         * 初始位置
         */
        public static final String COLUMN_NAME_OF_FIELD_INIT_POS = "init_pos";
        /**
         * 开始位置
         */
        public static final String COLUMN_NAME_OF_START_POS = "start_pos";
        /**
         * 结束位置
         */
        public static final String COLUMN_NAME_OF_END_POS = "end_pos";

        /**
         * 获取创建表的 sql 语句
         *
         * @return sql
         */
        public static String getCreateTableSql() {

            // Produces CREATE TABLE IF NOT EXISTS kb_download_block(_id INTEGER PRIMARY KEY
            // AUTOINCREMENT,app_id INTEGER,downloaded_size INTEGER,block_size INTEGER,init_pos
            // INTEGER,start_pos INTEGER,end_pos INTEGER). IF NOT EXISTS makes a second run
            // harmless, which matters because the download-file upgrade path also emits this
            // statement.
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(TABLE_DOWNLOAD_BLOCK_NAME);
            builder.append("(");
            //主键
            builder.append(COLUMN_NAME_OF_FIELD_ID);
            builder.append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            //应用ID
            builder.append(COLUMN_NAME_OF_FIELD_APP_ID);
            builder.append(" INTEGER,");
            //已下载的文件长度
            builder.append(COLUMN_NAME_OF_FIELD_DOWNLOADED_SIZE);
            builder.append(" INTEGER,");
            //每条线程下载的大小
            builder.append(COLUMN_NAME_OF_BLOCK_SIZE);
            builder.append(" INTEGER,");
            //初始位置
            builder.append(COLUMN_NAME_OF_FIELD_INIT_POS);
            builder.append(" INTEGER,");
            //开始位置
            builder.append(COLUMN_NAME_OF_START_POS);
            builder.append(" INTEGER,");
            //结束位置
            builder.append(COLUMN_NAME_OF_END_POS);
            builder.append(" INTEGER)");
            return builder.toString();
        }
    }

    /**
     * 数据库主键 id
     */
    private long _id;
    /**
     * 应用ID
     */
    private int mParentId;
    /**
     * 已下载的大小
     */
    private long mDownloadedSize;
    /**
     * 当前下载位置
     */
    private long mStartPos;
    /**
     * 初始位置
     */
    private long mInitPos;
    /**
     * 结束位置
     */
    private long mEndPos;
    /**
     * 每条线程下载的大小
     */
    private long mBlockSize;

    /**
     * The arguments are in a different order from the columns, with initPos last. _id stays 0
     * until the entity is read back from the database.
     */
    public ChildThreadInfo(int parentId, long downloadedSize, long startPos, long endPos, long blockSize, long initPos) {
        mParentId = parentId;
        mDownloadedSize = downloadedSize;
        mStartPos = startPos;
        mEndPos = endPos;
        mBlockSize = blockSize;
        mInitPos = initPos;
    }

    /**
     * Leaves every field at 0. The cursor reader starts from this and fills only the columns it
     * finds.
     */
    public ChildThreadInfo() {
    }

    public int getParentId() {
        return mParentId;
    }

    public void setParentId(int parentId) {
        mParentId = parentId;
    }

    public long getDownloadedSize() {
        return mDownloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        mDownloadedSize = downloadedSize;
    }

    public long getStartPos() {
        return mStartPos;
    }

    public void setStartPos(long startPos) {
        mStartPos = startPos;
    }

    public long getEndPos() {
        return mEndPos;
    }

    public void setEndPos(long endPos) {
        mEndPos = endPos;
    }

    public long getBlockSize() {
        return mBlockSize;
    }

    public void setBlockSize(long blockSize) {
        mBlockSize = blockSize;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    /**
     * 根据实体构建插入数据内容
     *
     * @param childThreadInfo 实体信息
     * @return ContentValues
     */
    public ContentValues getContentValues(ChildThreadInfo childThreadInfo) {
        // Reads from the argument, not from this object, so the receiver's own fields are ignored.
        // _id is left out, so an insert lets AUTOINCREMENT pick the key and an update does not
        // overwrite it.
        ContentValues contentValues = new ContentValues();
        contentValues.put(Table.COLUMN_NAME_OF_FIELD_APP_ID, childThreadInfo.getParentId());
        contentValues.put(Table.COLUMN_NAME_OF_FIELD_DOWNLOADED_SIZE, childThreadInfo.getDownloadedSize());
        contentValues.put(Table.COLUMN_NAME_OF_FIELD_INIT_POS, childThreadInfo.getInitPos());
        contentValues.put(Table.COLUMN_NAME_OF_BLOCK_SIZE, childThreadInfo.getBlockSize());
        contentValues.put(Table.COLUMN_NAME_OF_START_POS, childThreadInfo.getStartPos());
        contentValues.put(Table.COLUMN_NAME_OF_END_POS, childThreadInfo.getEndPos());
        return contentValues;
    }

    /**
     * 从 cursor 中获取 对象属性
     *
     * @param cursor
     * @return ChildThreadInfo
     */
    public ChildThreadInfo getContentValues(Cursor cursor) {
        // Returns null for a null or closed cursor. Reads only the row the cursor is already
        // positioned on, so the caller must move it first.
        if (cursor != null && !cursor.isClosed()) {
            ChildThreadInfo childThreadInfo = new ChildThreadInfo();
            int indexOfId = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_ID);
            // getColumnIndex returns -1 for a column missing from the projection, and that field
            // then keeps its default. For example, a query without init_pos yields initPos 0.
            if (indexOfId != -1) {
                childThreadInfo.set_id(cursor.getLong(indexOfId));
            }
            int indexOfApp = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_APP_ID);
            if (indexOfApp != -1) {
                childThreadInfo.setParentId(cursor.getInt(indexOfApp));
            }
            int indexOfBlockSize = cursor.getColumnIndex(Table.COLUMN_NAME_OF_BLOCK_SIZE);
            if (indexOfBlockSize != -1) {
                childThreadInfo.setBlockSize(cursor.getLong(indexOfBlockSize));
            }
            int indexOfDownloadSize = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_DOWNLOADED_SIZE);
            if (indexOfDownloadSize != -1) {
                childThreadInfo.setDownloadedSize(cursor.getLong(indexOfDownloadSize));
            }

            int indexOfStartPos = cursor.getColumnIndex(Table.COLUMN_NAME_OF_START_POS);
            if (indexOfStartPos != -1) {
                childThreadInfo.setStartPos(cursor.getLong(indexOfStartPos));
            }
            int indexOfEndPos = cursor.getColumnIndex(Table.COLUMN_NAME_OF_END_POS);
            if (indexOfEndPos != -1) {
                childThreadInfo.setEndPos(cursor.getLong(indexOfEndPos));
            }
            int indexOfInitPos = cursor.getColumnIndex(Table.COLUMN_NAME_OF_FIELD_INIT_POS);
            if (indexOfInitPos != -1) {
                childThreadInfo.setInitPos(cursor.getLong(indexOfInitPos));
            }
            // Always a new entity, even if every column was missing.
            return childThreadInfo;
        }
        return null;
    }

    /**
     * 初始位置
     *
     * @return 初始位置
     */
    public long getInitPos() {
        return mInitPos;
    }

    /**
     * 初始位置
     *
     * @param mInitPos 初始位置
     */
    public void setInitPos(long mInitPos) {
        this.mInitPos = mInitPos;
    }
}
