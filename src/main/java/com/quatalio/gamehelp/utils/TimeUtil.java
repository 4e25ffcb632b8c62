/*
 * Formats second-based Unix timestamps for display: remaining whole days until a time, date
 * strings, the raw gap to now, and a marker for a time more than 30 days past.
 */
package com.quatalio.gamehelp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
	/**
	 * Rounds the remaining seconds up to whole days: a gap of 90000 s leaves 3600 after dividing
	 * by 86400, so the result is 2 days, while a gap of exactly 86400 gives 1 day. A negative gap
	 * that is not a multiple of 86400 has a negative remainder and falls through to the expired
	 * label.
	 */
	public static String converTime(long timestamp) {
		long currentSeconds = System.currentTimeMillis()/1000L;
		long timeGap = timestamp-currentSeconds;
		String timeStr = null;
		if(timeGap%86400>0){
			timeStr=timeGap/86400+1+"天";
		}else if(timeGap%86400==0) {
			timeStr=timeGap/86400+"天";
		}else if(timeGap>0){
			timeStr="1天";
		}else{
			timeStr="已过期";
		}


		return timeStr;
	}

	public static String getTime(long timestamp) {
		// Timestamps are in seconds, so they are multiplied by 1000 for Date; the default time
		// zone applies.
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss");
		Date date = new Date(timestamp*1000);
		return sdf.format(date);
	}

	public static String getStandardTime(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd");
		Date date = new Date(timestamp*1000);
		return sdf.format(date);
	}

	/**
	 * The result is in seconds and is positive while the timestamp is in the future.
	 */
	public static long compareTime(long timestamp){
		long currentSeconds = System.currentTimeMillis()/1000L;
	    return timestamp-currentSeconds;
	}

	/**
	 * Returns the 30-day text only when endtime is more than 2,592,000 s (30 days) in the past,
	 * otherwise an empty string.
	 */
	public static String beyoundTime(long endtime){
		long currentSeconds = System.currentTimeMillis()/1000L;

		long timeGap = currentSeconds-endtime;
		String timeStr = "";
		if (timeGap>(60*60*24*30)) {
			timeStr = "30天";
		}
		return timeStr;
	}
}
