/*
 * Sends statistics reports to the server, starting one background thread per call. Each method
 * asks RequestUrl for a report URL built from its arguments, logs it, and passes it to
 * OkHttpClientManager.getAsyn. An IOException is only printed, so callers never learn whether a
 * report was sent. Reports from separate calls run on independent threads with no ordering between
 * them.
 */
package com.quatalio.gamehelp.utils;

import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.defines.TaskAction;
import com.quatalio.gamehelp.defines.TaskSource;

import java.io.IOException;

public class StatUtils {

	/**
	 * appId and error are turned into strings before the URL is built; taskSource is passed
	 * through as an int.
	 */
	public static void sendError(final int type, final int appId, final int error, final int taskSource) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				String url = RequestUrl.getERROR(type, appId + "", error + "",taskSource);
								MyLog.e("统计：","Error:"+url);
				try {
					OkHttpClientManager.getAsyn(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}
	/**
	 * Reports a finished download; the source passed to getDOWN is always 2 here.
	 */
	public static void sendComplete( String appId, String pagtype, String speed, String avgspeed) {
		new Thread(){
			@Override
			public void run() {
				super.run();

				String url = RequestUrl.getDOWN(TaskAction.COMPLETE, appId, 2, pagtype, speed, avgspeed);
								MyLog.e("统计：","Complete:"+url);
				try {
					OkHttpClientManager.getAsyn(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * installMethod is a numeric code; ZipManager passes 1 or 3 depending on the auto-install
	 * setting.
	 */
	public static void sendInstall(final int installMethod, final String appId, final String pagtype) {
		new Thread(){
			@Override
			public void run() {
				super.run();

				String url = RequestUrl.getINSTALL(installMethod,appId,pagtype);
								MyLog.e("统计：","Install:"+url);
				try {
					OkHttpClientManager.getAsyn(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}
	/**
	 * The action is fixed to PAUSE, while the caller supplies the source.
	 */
	public static void sendPause(final String appId, final String pagtype, final String instantSpeed, final int source, final String avgSpeed) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				String url = RequestUrl.getDOWN(TaskAction.PAUSE,appId,source,pagtype,instantSpeed,avgSpeed);
								MyLog.e("统计：","Pause:"+url);
				try {
					OkHttpClientManager.getAsyn(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}
	/**
	 * The action comes from type, and getDOWN receives null in the package-type slot.
	 */
	public static void sendStart(final int type, final String appId, final int source, final String instantSpeed, final String avgSpeed) {
		new Thread(){
			@Override
			public void run() {
				super.run();
				String url = RequestUrl.getDOWN(type,appId,source,null,instantSpeed,avgSpeed);

								MyLog.e("统计：","Start:"+url);
				try {
					OkHttpClientManager.getAsyn(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}
	/**
	 * Action and source are fixed to CANCEL and the download-manager source.
	 */
	public static void sendCancle(final int type, final String appId,final String pagtype, final String instantSpeed, final String avgSpeed) {
		new Thread(){
			@Override
			public void run() {
				super.run();

				String url = RequestUrl.getDOWN(TaskAction.CANCEL,appId,TaskSource.TASK_SOURCE_DOWNLOAD_MANAGER,pagtype,instantSpeed,avgSpeed);
								MyLog.e("统计：","cancle:"+url);
				try {
					OkHttpClientManager.getAsyn(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * type is converted to a string because detailPage takes string arguments.
	 */
	public static void sendDetail(final int type, final String appId, final String source) {
		new Thread(){
			@Override
			public void run() {
				super.run();

				String url = RequestUrl.detailPage(type+"",appId,source);

								MyLog.e("统计：","Detail:"+url);
				try {
					OkHttpClientManager.getAsyn(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Overload for reports with no error text; it passes an empty message.
	 */
	public static void sendAdvert(final String advertId, final String gameId, final int type,final int result,final int scene){
		sendAdvert(advertId,gameId,type,result,"",scene);
	}

	public static void sendAdvert(final String advertId, final String gameId, final int type,final int result,final String errorMessage,final int scene){
		new Thread(){
			@Override
			public void run() {
				super.run();

				String url = RequestUrl.advert(advertId,gameId,type,result,errorMessage,scene);

								MyLog.e("统计：","Advert:"+url);

				try {
					OkHttpClientManager.getAsyn(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The URL is built on the caller's thread before the worker starts, so RequestUrl runs
	 * synchronously here, and nothing is logged.
	 */
	public static void sendSpitFlowDownLoad(String page,String gameId,String download,String install,String button){
		final String url = RequestUrl.spitFlowDownLoad(page,gameId,download,install,button);
		new Thread(){
			@Override
			public void run() {
				try {
					OkHttpClientManager.getAsyn(url);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

}
