/*
 * Opens the downloader's SQLite database. On first creation it builds the download file table and
 * the child thread table. On a version bump it runs the upgrade statements that the download file
 * table supplies for the old version.
 */
package com.brarano.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarano.bean.ChildThreadInfo;
import com.brarano.bean.DownloadFileInfo;

import java.util.List;

/**
 * 下载器的数据库
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * 数据库名
     */
    private static final String DB_NAME = "kb_file_downloader.db";
    /**
     * 数据库版本：从1升级增加任务来源，从2升级增加下载耗时和瞬时速度，从3升级增加数据块表
     */
    private static final int DB_VERSION = 4;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DownloadFileInfo.Table.getCreateTableSql());
        db.execSQL(ChildThreadInfo.Table.getCreateTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The statements run in list order. newVersion is not passed on, so the list depends only
        // on oldVersion.
        List<String> updateSqls = DownloadFileInfo.Table.getUpdateTableSql(oldVersion);
        for (String sql : updateSqls) {
            db.execSQL(sql);
        }
    }
}
