/*
 * Holds values shared across the app: one Gson instance set to pretty-print and to leave HTML
 * characters unescaped, the string keys in Key, and storage paths built from the external storage
 * root.
 */
package com.quatalio.gamehelp.contents;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

public class Contants {
	public static Gson gson = new GsonBuilder().setPrettyPrinting()
			.disableHtmlEscaping().create();
	/**
	 * KEY
	 */
	public static class Key {
		public static final String RANK_GAMEDETAIL = "appinfo";
		public static final String SEARCH_KEYWORD = "keyword";
		public static final String SEARCH_CONTENT = "content";
		public static final String SEARCH_GRIDE = "appinfo";
		public static final String ADVERT = "advert";
		public static final String MAIN_HOTSPLASH = "jump_main_hotSplash";
		public static final String HOTSPLASH = "HotSplash";
		public static final String ADVERT_ID = "advert_id";
		public static final String ADVERT_PACKAGENAME = "advertpackagname";

	}

	/**
	 * Evaluated once, when the class is first loaded, so the paths below are computed from
	 * whatever root was reported then; all three sit in the same kuai8 folder under it.
	 */
	public static String SD_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
	public static String DOWNLOAD_PATH = SD_PATH + File.separator + "kuai8"
			+ File.separator + "down_apk";
	public static String ADVERT_DOWNLOAD_PATH = SD_PATH + File.separator
			+ "kuai8" + File.separator + "recommend_apk";
	public static String ZIP_PATH = SD_PATH + File.separator + "kuai8"
			+ File.separator + "zipdate";

}
