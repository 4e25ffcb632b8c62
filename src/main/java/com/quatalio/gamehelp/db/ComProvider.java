/*
 * Serves three SQLite tables (app_info, download_manager, gift_info) in kuaiba.db through the
 * ContentProvider interface. A static UriMatcher maps each table URI to a code that query, insert,
 * delete and update switch on; any other URI throws IllegalArgumentException. The database helper
 * is created in onCreate and kept in a static field, so the methods here and any caller of
 * getDatabaseHelper share the same one. Each write notifies the content resolver, and cursors from
 * query are registered on their URI so they hear about those writes.
 */
package com.quatalio.gamehelp.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.quatalio.gamehelp.utils.MyLog;

import java.util.ArrayList;

/**
 * Provider for authority com.quatalio.gamebox.provider over three tables. Only whole-table paths are
 * registered (no "/#" row paths), so callers select rows through the where clause.
 */
public class ComProvider extends ContentProvider {
    private static final String TAG = "ComProvider";
    /**
     * Every create statement uses "if not exists", so running it against a database that already
     * has the table does nothing; the helper depends on this because its creation statements can
     * run more than once.
     */
    private final String CRETETE_TABLE_APP_INFO = "create table if not exists app_info ("
            + CustomeTables.AppInfo_Table._ID + " integer primary key autoincrement,"
            + CustomeTables.AppInfo_Table.APKID + " text,"
            + CustomeTables.AppInfo_Table.APKNAME + " text,"
            + CustomeTables.AppInfo_Table.APKICON + " text,"
            + CustomeTables.AppInfo_Table.PAGENAME + " text,"
            + CustomeTables.AppInfo_Table.CLASSNAME + " text,"
            + CustomeTables.AppInfo_Table.VERSION + " text,"
            + CustomeTables.AppInfo_Table.SIZE + " text,"
            + CustomeTables.AppInfo_Table.ISUPDATE + " text,"
            + CustomeTables.AppInfo_Table.DOWNLOADURL + " text,"
            + CustomeTables.AppInfo_Table.TYPE + " text,"
            + CustomeTables.AppInfo_Table.DATEPATH + " text,"
            + CustomeTables.AppInfo_Table.FILEPATH + " text"
            + ")";

    private final String CRETETE_TABLE_DOWNLOAD_MANAGER = "create table if not exists download_manager ("
            + CustomeTables.DOWNLOADMAGAGER_Table._ID + " integer primary key autoincrement,"
            + CustomeTables.DOWNLOADMAGAGER_Table.APKID + " text,"
            + CustomeTables.DOWNLOADMAGAGER_Table.APKNAME + " text,"
            + CustomeTables.DOWNLOADMAGAGER_Table.APKICON + " text,"
            + CustomeTables.DOWNLOADMAGAGER_Table.DOWNLOADURL + " text,"
            + CustomeTables.DOWNLOADMAGAGER_Table.STATE + " text,"
            + CustomeTables.DOWNLOADMAGAGER_Table.PACKAGENAME + " text"
            + ")";

    /**
     * Besides the GiftInfo_Table columns this table gets a plain "version" column that has no
     * constant in CustomeTables.
     */
    private final String CRETETE_TABLE_GIFT_INFO = "create table if not exists gift_info ("
            + CustomeTables.GiftInfo_Table._ID + " integer primary key autoincrement,"
            + CustomeTables.GiftInfo_Table.GIGT_ID + " text,"
            + CustomeTables.GiftInfo_Table.GAMEICON + " txet,"
            + CustomeTables.GiftInfo_Table.GAMENAME + " text,"
            + CustomeTables.GiftInfo_Table.NUMNER + " text,"
            + CustomeTables.GiftInfo_Table.STARTTIME + " text,"
            + CustomeTables.GiftInfo_Table.ENDTIME + " text,"
            + CustomeTables.GiftInfo_Table.GIFTNAME + " text,"
            + CustomeTables.GiftInfo_Table.INTRO + " text,"
            + CustomeTables.GiftInfo_Table.USEINTRO + " text,"
            + CustomeTables.GiftInfo_Table.COMPANY + " text,"
            + CustomeTables.GiftInfo_Table.KEY + " text,"
            + "version text"
            + ")";

    private static final String DATABASE_NAME = "kuaiba.db";
    /**
     * onUpgrade runs only when this number goes above the version stored in the existing database
     * file.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_APP_INFO = "app_info";
    private static final String TABLE_DOWNLOAD_MANAGER = "download_manager";
    private static final String TABLE_GIFT_INFO = "gift_info";

    /**
     * Static, so it outlives a single provider instance; it stays null until onCreate runs, and
     * getDatabaseHelper returns null before then.
     */
    private static DatabaseHelper mOpenHelper;
    private static final int CUSTOM_APP_INFO = 1;
    private static final int CUSTOM_DOWNLOAD_MANAGER = 2;
    private static final int CUSTOM_GIFT_INFO = 3;
    private static final UriMatcher sUriMatcher;

    static {
        // Only exact table paths are added, so a row URI such as .../app_info/7, the kind insert
        // returns, gets NO_MATCH and is rejected by every method here.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher
                .addURI(CustomeTables.AUTHORITY, TABLE_APP_INFO, CUSTOM_APP_INFO);
        sUriMatcher.addURI(CustomeTables.AUTHORITY, TABLE_DOWNLOAD_MANAGER,
                CUSTOM_DOWNLOAD_MANAGER);
        sUriMatcher.addURI(CustomeTables.AUTHORITY, TABLE_GIFT_INFO, CUSTOM_GIFT_INFO);
    }

    public ComProvider() {

    }

    @Override
    public boolean onCreate() {
        MyLog.e(TAG, "ComProvider .onCreate()");
        mOpenHelper = new DatabaseHelper(getContext());
        // A freshly constructed helper is never null, so this returns true; the database is opened
        // inside the helper constructor, and a failure there surfaces as an exception rather than
        // as false.
        return (mOpenHelper == null) ? false : true;
    }

    public static final DatabaseHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // Opens the database at construction instead of on first use, and calls onCreate
            // directly so the three tables are ensured on every start even when the file already
            // exists. On a brand-new file SQLiteOpenHelper has already called onCreate inside
            // getWritableDatabase, so the statements run twice and the second pass changes
            // nothing.
            onCreate(getWritableDatabase());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            MyLog.e(TAG, "DatabaseHelper .onCreate()");
            db.execSQL(CRETETE_TABLE_APP_INFO);
            db.execSQL(CRETETE_TABLE_DOWNLOAD_MANAGER);
            db.execSQL(CRETETE_TABLE_GIFT_INFO);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops two tables that this provider does not define and then reruns onCreate; the
            // three tables here are not dropped, so because of "if not exists" their existing
            // columns and rows stay as they were.
            if (newVersion > oldVersion) {
                db.execSQL("drop table if exists customcontacts;");
                db.execSQL("drop table if exists group_log;");
                onCreate(db);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy = sortOrder;

        // An empty or null sortOrder falls back to ordering by _id; a given sortOrder is passed to
        // SQL as is.
        switch (sUriMatcher.match(uri)) {
            case CUSTOM_APP_INFO:
                qb.setTables(TABLE_APP_INFO);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = CustomeTables.AppInfo_Table._ID;
                }
                break;
            case CUSTOM_DOWNLOAD_MANAGER:
                qb.setTables(TABLE_DOWNLOAD_MANAGER);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = CustomeTables.DOWNLOADMAGAGER_Table._ID;
                }
                break;
            case CUSTOM_GIFT_INFO:
                qb.setTables(TABLE_GIFT_INFO);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = CustomeTables.GiftInfo_Table._ID;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Registers the cursor for change notifications on the queried table URI; a cursor watches
        // descendants too, so the row-level URIs notified by insert also reach it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri newUri = null;
        switch (sUriMatcher.match(uri)) {
            case CUSTOM_APP_INFO:
                // Each insert helper re-checks the match itself, so calling it with another
                // table's URI throws instead of writing to the wrong table.
                newUri = insertAppInfo(uri, initialValues);
                break;
            case CUSTOM_DOWNLOAD_MANAGER:
                newUri = insertDownloadManager(uri, initialValues);
                break;
            case CUSTOM_GIFT_INFO:
                newUri = insertGiftInfo(uri, initialValues);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return newUri;
    }

    private Uri insertAppInfo(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != CUSTOM_APP_INFO) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A null values object returns null without touching the database instead of inserting an
        // empty row.
        if (initialValues == null) {
            return null;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // _ID is passed as the null-column hack, so an empty ContentValues still inserts a row
        // holding only an autoincrement id.
        long rowId = db.insert(TABLE_APP_INFO, CustomeTables.AppInfo_Table._ID, initialValues);
        if (rowId > 0) {
            Uri contactsBoxUri = ContentUris.withAppendedId(CustomeTables.AppInfo_Table.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(contactsBoxUri, null);
            return contactsBoxUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    private Uri insertDownloadManager(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != CUSTOM_DOWNLOAD_MANAGER) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (initialValues == null) {
            return null;
        }
        ContentValues values = new ContentValues(initialValues);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(TABLE_DOWNLOAD_MANAGER, CustomeTables.DOWNLOADMAGAGER_Table._ID, values);
        if (rowId > 0) {
            Uri contactsBoxUri = ContentUris.withAppendedId(CustomeTables.DOWNLOADMAGAGER_Table.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(contactsBoxUri, null);
            return contactsBoxUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    private Uri insertGiftInfo(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != CUSTOM_GIFT_INFO) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (initialValues == null) {
            return null;
        }
        ContentValues values = new ContentValues(initialValues);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(TABLE_GIFT_INFO, CustomeTables.GiftInfo_Table._ID, values);
        if (rowId > 0) {
            Uri contactsBoxUri = ContentUris.withAppendedId(CustomeTables.GiftInfo_Table.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(contactsBoxUri, null);
            return contactsBoxUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        // A null where deletes every row of the matched table; the number of removed rows is
        // returned.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case CUSTOM_APP_INFO:
                count = db.delete(TABLE_APP_INFO, where, whereArgs);
                break;
            case CUSTOM_DOWNLOAD_MANAGER:
                count = db.delete(TABLE_DOWNLOAD_MANAGER, where, whereArgs);
                break;
            case CUSTOM_GIFT_INFO:
                count = db.delete(TABLE_GIFT_INFO, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The table URI is notified even when count is 0, so observers may refresh when nothing
        // changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            case CUSTOM_APP_INFO:
                // As with delete, a null where updates every row of the table.
                count = db.update(TABLE_APP_INFO, values, where, whereArgs);
                break;
            case CUSTOM_DOWNLOAD_MANAGER:
                count = db.update(TABLE_DOWNLOAD_MANAGER, values, where, whereArgs);
                break;
            case CUSTOM_GIFT_INFO:
                count = db.update(TABLE_GIFT_INFO, values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Runs all operations in one transaction: super.applyBatch dispatches each one to insert,
        // update or delete here, which all use the same writable database from mOpenHelper, so
        // they join this transaction.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // If any operation throws, setTransactionSuccessful is skipped and endTransaction
            // rolls every operation back; change notifications already sent by earlier operations
            // are not withdrawn.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // There are no cases, so every URI, registered or not, throws IllegalArgumentException
        // here.
        switch (sUriMatcher.match(uri)) {
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

}
