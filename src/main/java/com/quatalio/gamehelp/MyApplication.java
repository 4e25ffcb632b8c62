/*
 * Builds process-wide state once at startup: static references to the application, a debug flag
 * read from the manifest's debuggable bit, the global ImageLoader setup, shared image display
 * options, and FileDownloader configuration. Other code reaches all of this through getInstance,
 * getOptions and the static fields, so those are only usable after onCreate has run.
 */
package com.quatalio.gamehelp;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import com.brarano.FileDownloader;
import com.brarano.contans.FileDownloadConfiguration;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.contents.Contants;
import com.quatalio.gamehelp.utils.MyLog;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class MyApplication extends Application {

	/**
	 * Assigned in onCreate, so it is null if read before the application is created.
	 */
	public static Context applicationContext;
	private static MyApplication instance;
	public static String stat_head;
	public static boolean isDebugMode;
	public NameGame getKeyword() {
		return keyword;
	}

	public void setKeyword(NameGame keyword) {
		this.keyword = keyword;
	}

	/**
	 * Not set during startup, so getKeyword returns null until setKeyword has been called.
	 */
	private NameGame keyword;
	private DisplayImageOptions options;



	@Override
	// 系统最优先，最先启动的类，可以初始化一些全局变量
	public void onCreate() {
		super.onCreate();
		applicationContext = this;
		instance = this;
		//初始化log设置
		MyLog.isDebug = isApkInDebug(getApplicationContext());
		isDebugMode = MyLog.isDebug;

		// 初始化ImageLoader
		@SuppressWarnings("deprecation")
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(instance)
				.memoryCacheExtraOptions(480, 800)
				// max width, max height，即保存的每个缓存文件的最大长宽
				.threadPoolSize(5)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				// connectTimeout, readTimeout
				.imageDownloader(new BaseImageDownloader(instance, 5 * 1000, 30 * 1000))
				.build();
		// Must run before any displayImage call, since adapters use this singleton directly.
		ImageLoader.getInstance().init(config);
		// Caches in memory and on disk; RGB_565 stores 2 bytes per pixel instead of the 4 of
		// ARGB_8888, which halves bitmap memory.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
				.build();

		// ==================文件下载=================//
		FileDownloadConfiguration.Builder builder = new FileDownloadConfiguration.Builder(this);
		// Downloads are written under Contants.DOWNLOAD_PATH, with task size 2 and a 30,000 ms
		// connect timeout; FileDownloader.init must come before any start or getDownloadFile call.
		builder.configFileDownloadDir(Contants.DOWNLOAD_PATH);
		builder.configDownloadTaskSize(2);
		builder.configConnectTimeout(30 * 1000);
		FileDownloadConfiguration configuration = builder.build();
		FileDownloader.init(configuration);
	}

	//获取图片加载配置
	public DisplayImageOptions getOptions(){
		// Returns the object built in onCreate; if it is null, it rebuilds one with the same
		// settings.
		if (options != null) {
           return options;
		}
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
				.build();
		return options;
	}
	/**
	 * 单例
	 */
	public static MyApplication getInstance() {
		return instance;
	}

	public static boolean isApkInDebug(Context context) {
		try {
			ApplicationInfo info = context.getApplicationInfo();
			// A bitwise AND tests only the debuggable bit; any exception while reading the info is
			// treated as a non-debug build.
			return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			return false;
		}
	}


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
}
