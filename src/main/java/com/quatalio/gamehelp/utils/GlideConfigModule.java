/*
 * Configures Glide once while it builds its instance. It makes sure the shared download directory
 * exists, then places Glide's disk cache in a subfolder of it with a 100 MB limit. It also asks
 * for full-color bitmap decoding.
 */
package com.quatalio.gamehelp.utils;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.quatalio.gamehelp.contents.Contants;

import java.io.File;

public class GlideConfigModule implements GlideModule {

	private static final String TAG = "GlideConfigModule";

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// 100 * 1000 * 1000 = 100,000,000 bytes, which is a decimal limit rather than 100 * 1024 *
		// 1024 and fits in an int.
		int diskCache = 100;
		diskCache = diskCache * 1000 * 1000;

		// The directory is created first because DiskLruCacheFactory builds its cache folder
		// beneath this path; the mkdirs result is only logged.
		File file = new File(Contants.DOWNLOAD_PATH);
		if (file.exists() == false) {
			boolean isCreateSuccess = file.mkdirs();
			if (isCreateSuccess) {
				Log.e(TAG, "创建成功！");
			} else {
				Log.e(TAG, "创建失败！");
			}
		} else {
			Log.e(TAG, "已存在，不需要创建！");
		}


		// The image cache uses its own folder inside the download directory, so clearing or
		// rebuilding it leaves the downloaded files alone.
		builder.setDiskCache(new DiskLruCacheFactory(Contants.DOWNLOAD_PATH, DiskCache.Factory.DEFAULT_DISK_CACHE_DIR, diskCache));  // 设置磁盘缓存
		// ARGB_8888 uses four bytes per pixel, keeping alpha and full color at twice the memory of
		// RGB_565.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * No custom loaders or decoders are registered, so Glide keeps its default components.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {

	}

}
