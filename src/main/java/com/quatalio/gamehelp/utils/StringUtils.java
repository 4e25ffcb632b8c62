/*
 * Static string helpers for download handling: classifying a download by file name, spotting guide
 * APK names, empty and integer checks, and formatting sizes and speeds. The literal text "null"
 * counts as empty throughout.
 */
package com.quatalio.gamehelp.utils;

import android.annotation.SuppressLint;

import com.brarano.bean.DownloadFileInfo;

public class StringUtils {

	private StringUtils() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/** 获取下载类型1apk，2kpk或zip，null其他*/
	public static String getapktype(DownloadFileInfo downloadFileInfo) {
		String apkType = null;
		try {
			if (downloadFileInfo!=null&&downloadFileInfo.getmFileName() != null && !(downloadFileInfo.getmFileName().length() == 0) && !(downloadFileInfo.getmFileName().equals("null"))) {
				apkType = downloadFileInfo.getmFileName().contains(".kpk") || downloadFileInfo.getmFileName().contains(".zip") ? "2" : "1";
			}
		} catch (Exception e) {

		}
		return apkType;
	}

	/** 判断字符串是否是引导apk */
	public static boolean isGuideApk(String str) {
		if (isEmpty(str)) {
			return false;
		} else {
			// The name must be S, a positive number without a leading zero, I_G, another such
			// number, I, any single character, then apk: "S12I_G3I.apk" matches, "S0I_G3I.apk"
			// does not.
			return str.matches("S[1-9]\\d*I_G[1-9]\\d*I.apk");
		}
	}

	/** 判断字符串是否是空 */
	public static boolean isEmpty(String str) {
		try {
			return str == null || str.length() == 0 || str.equals("null");
		} catch (Exception e) {
			return true;
		}
	}

	/** 判断字符串是否是int */
	public static boolean isInterger(String str) {
		boolean isInterger = false;
		try {
			if (str == null || str.length() == 0 || str.equals("null")) {
				isInterger = false;
			} else {
				Integer.parseInt(str);
				isInterger = true;
			}
			return isInterger;
		} catch (Exception e) {
			return isInterger;
		}
	}


	/**
	 * Sizes over 1 GiB get two decimals, sizes over 1 MiB get one decimal, and sizes from 1024
	 * bytes show whole truncated KiB. Exactly 1048576 bytes is not over 1 MiB, so it shows as
	 * "1024K". Any nonzero value below 1024, negatives included, shows "1K".
	 */
	@SuppressLint("DefaultLocale")
	public static String getFormatFileSize(long size) {
		String sizeText;
		float tempSize;
		if (size > 1024 * 1024 * 1024) {
			tempSize = size * 1.0f / (1024 * 1024 * 1024);
			sizeText = String.format("%.2fG", tempSize);
		} else if (size > 1024 * 1024) {
			tempSize = size * 1.0f / (1024 * 1024);
			sizeText = String.format("%.1fM", tempSize);
		} else if (size >= 1024) {
			tempSize = size * 1.0f / (1024);
			sizeText = String.format("%dK", (int) tempSize);
		} else if (size < 1024) {
			if (size == 0) {
				sizeText = "0K";
			} else {
				sizeText = "1K";
			}
		} else {
			sizeText = "";
		}
		return sizeText;
	}

	/**
	 * Integer division: a speed of 2048000 over a time of 10 gives 204800, and /1024 gives "200";
	 * a zero time returns "0" instead of dividing by zero.
	 */
	public static String getFormatSpeedOfS(long speed, long time) {
		return 0L == time ? "0" : (speed / time) / 1024 + "";
	}

}
