/*
 * Defines the contract shared with ComProvider: the provider authority, and for each of its three
 * tables a content URI plus the column names used when building the schema and ContentValues.
 */
package com.quatalio.gamehelp.db;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CustomeTables {

	/**
	 * Private so the class serves only as a holder of constants.
	 */
	private CustomeTables() {
	};

	/**
	 * ComProvider's UriMatcher and every CONTENT_URI below are built from this value, so changing
	 * it moves all three tables to a new authority together.
	 */
	public static final String AUTHORITY="com.quatalio.gamebox.provider";//content://com.quatalio.gamebox.provider/
	public static final class AppInfo_Table implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY+"/app_info");
		/**
		 * Holds a leading space; ComProvider's query does not use it and orders by _ID when no
		 * sort order is given.
		 */
		public static final String DEFAULT_SORT_ORDER = " _id ASC";
		/**
		 * Repeats BaseColumns._ID with the same value, so either name refers to the same column.
		 */
		public static final String _ID = "_id";
		public static final String APKID = "apkid";//应用ID
		public static final String APKNAME = "apkname";//应用名字
		public static final String APKICON = "apkicon";//应用图标
		public static final String PAGENAME = "pagename";//应用包名
		public static final String CLASSNAME = "classname";//入口类名
		public static final String VERSION = "version";//版本号
		public static final String SIZE = "size";//文件大小
		public static final String ISUPDATE = "isupdate";//是否有更新版本
		public static final String DOWNLOADURL = "downloadurl";//下载地址
		public static final String TYPE = "type";//应用类型 应用或游戏
		public static final String DATEPATH = "datepath";//存放数据的文件路径
		public static final String FILEPATH = "filepath";//存放apk的文件路径

		private AppInfo_Table() {
		}
	}
	public static final class DOWNLOADMAGAGER_Table implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY+"/download_manager");
		public static final String DEFAULT_SORT_ORDER = " _id ASC";
		public static final String _ID = "_id";
		public static final String APKID = "apkid";//应用ID
		public static final String APKNAME = "apkname";//应用名字
		public static final String APKICON = "apkicon";//应用图标
		public static final String DOWNLOADURL = "downloadurl";//下载地址
		public static final String STATE = "state";//下载状态
		public static final String PACKAGENAME = "packagename";//保存包名称

		private DOWNLOADMAGAGER_Table() {
		}
	}
	public static final class GiftInfo_Table implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY+"/gift_info");
		public static final String DEFAULT_SORT_ORDER = " _id ASC";
		public static final String _ID = "_id";
		public static final String GIGT_ID = "gift_id";//礼物ID
		/**
		 * Several names here are mixed case; SQLite compares column names without regard to case,
		 * so "gameicon" would match this column too.
		 */
		public static final String GAMEICON = "gameIcon";//礼物图标
		public static final String GAMENAME = "gameName";//游戏名字
		public static final String NUMNER = "numner";//礼号
		public static final String STARTTIME = "startTime";//开始时间
		public static final String ENDTIME = "endTime";//结束时间
		public static final String GIFTNAME = "giftname";//礼物名字
		public static final String INTRO = "intro";//礼物说明
		public static final String USEINTRO = "useIntro";//礼物使用
		public static final String COMPANY = "company";//礼物所属公司
		public static final String KEY= "key";

		private GiftInfo_Table() {
		}
	}
}
