/*
 * Lists the packages that can be installed, built from two sources: downloads recorded in the
 * local database that the downloader reports as completed or in its default state, and .apk or
 * .zip files found in the download folder. init rebuilds applist from the database and then calls
 * initDate, which scans the folder, skips paths already in applist and hands the list to
 * ApkFileAdapter. The fragment registers itself for download status in initView and unregisters in
 * onDestroy. Of the callbacks, only a completed download rebuilds the list.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.contans.FileDownloadStatus;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.adapter.ApkFileAdapter;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.contents.Contants;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.utils.MyLog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkFileManagerFragment extends BaseFragment implements OnFileDownloadStatusListener{
	private View view;
	private ApkFileAdapter apkFileAdapter;
	private ListView data_list;
	/**
	 * Shared with the adapter, which also gets it through setDate; init empties and refills it.
	 */
	public	List<AppDetailInfo> applist;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_apkfile_manager, container, false);
		initView(view);
		return view;
	}

	public void initView(View view) {
		applist = new ArrayList<AppDetailInfo>();
		data_list = (ListView) view.findViewById(R.id.data_list);
		apkFileAdapter =new ApkFileAdapter(getActivity(), applist);
		data_list.setAdapter(apkFileAdapter);
		FileDownloader.registerDownloadStatusListener(this);
		init();
	}

	private void init() {
		// Cleared first so that rebuilding after each completed download does not list entries
		// twice.
		applist.clear();
		List<AppDetailInfo> appDetailInfos = DBOperate.getInstance().queryAllDownDate();
		for(AppDetailInfo appDetailInfo:appDetailInfos){
			// Records that FileDownloader does not know are skipped; for the rest, apk_source is
			// taken from the downloader's file directory.
			DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(appDetailInfo.getId());
			if(downloadFileInfo != null){
				if(downloadFileInfo.getmStatus() == FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED||downloadFileInfo.getmStatus() == FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT){
					appDetailInfo.setApk_source( downloadFileInfo.getmFileDir());
					applist.add(appDetailInfo);
				}
			}
		}
		// 下载目录里找到的安装包也列出来
		initDate();

		apkFileAdapter.setDate(applist);
		apkFileAdapter.notifyDataSetChanged();
	}

	/**
	 * Adds the packages found by scanning the download folder to the list built from the
	 * database, skipping files already listed. Files other than .apk or .zip are skipped.
	 */
	private void initDate() {
		// If the folder is missing or empty, nothing is added, but the adapter is still refreshed
		// below.
		if (new File(Contants.DOWNLOAD_PATH).exists()) {
			File[] files = new File(Contants.DOWNLOAD_PATH).listFiles();
			if(files!=null&&files.length>0){
				PackageManager pm = getActivity().getPackageManager();
				for(int i=0;i<files.length;i++){
					if (isListed(files[i].getPath())) {
						continue;
					}
					if (files[i].getName().endsWith(".apk")) {
						// Archives that the package manager cannot parse return null and are
						// skipped.
						PackageInfo pkgInfo = pm.getPackageArchiveInfo(files[i].getPath(), PackageManager.GET_ACTIVITIES);
						if(pkgInfo!=null){
							AppDetailInfo appDetailInfo =new AppDetailInfo();
							ApplicationInfo appInfo =pkgInfo.applicationInfo;
							// Pointing both source paths at the archive lets getApplicationLabel
							// and getApplicationIcon read the label and icon from a package that
							// is not installed.
							appInfo.sourceDir = files[i].getPath();
							appInfo.publicSourceDir = files[i].getPath();
							String appName = pm.getApplicationLabel(appInfo).toString();// 得到应用名
							String packageName = appInfo.packageName; // 得到包名
							MyLog.e("appInfo.packageName", appInfo.packageName);
							String version = pkgInfo.versionName; // 得到版本信息
							Drawable icon = pm.getApplicationIcon(appInfo);// 得到图标信息

							appDetailInfo.setGame_name(appName);
							appDetailInfo.setPackage_name(packageName);
							appDetailInfo.setVersionName(version);
							appDetailInfo.setAppIcon(icon);
							appDetailInfo.setApk_source( files[i].getPath());
							// The id is copied from a database record with the same package name,
							// if one exists; otherwise the new entry keeps its default id.
							AppDetailInfo appDetailInfo_Id =DBOperate.getInstance().queryInfoByPag(packageName);
							if(appDetailInfo_Id!=null){
									appDetailInfo.setId(appDetailInfo_Id.getId());
							}
							applist.add(appDetailInfo);
						}
					}else if (files[i].getName().endsWith(".zip")) {
						String name = files[i].getName();
						// Every "zip" in the name is replaced, so "game.zip" becomes "game.kpk",
						// which is then matched against the end of each recorded download address.
						String fileName = name.replace("zip", "kpk");
						List<AppDetailInfo> appDetailInfos = DBOperate.getInstance().queryAllDownDate();
						if (appDetailInfos != null) {
							for (AppDetailInfo appDetailInfo : appDetailInfos) {
								// Every record whose address matches is added, and
								// getDownload_address() must not be null.
								if (appDetailInfo.getDownload_address().endsWith(fileName)) {
									appDetailInfo.setApk_source(files[i].getPath());
									applist.add(appDetailInfo);
									MyLog.e("appInfo.packageName", files[i].getPath());
								}
							}
						}
					}
				}
			}
		}
		apkFileAdapter.setDate(applist);
		apkFileAdapter.notifyDataSetChanged();
	}

	/**
	 * 下载记录里已列出的安装包不再重复列出
	 */
	private boolean isListed(String path) {
		// A linear scan by exact path; an entry whose apk_source is null never matches.
		for (AppDetailInfo appDetailInfo : applist) {
			if (path.equals(appDetailInfo.getApk_source())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the registration made in initView.
		FileDownloader.unregisterDownloadStatusListener(this);
	}

	@Override
	public void onResume() {
		MobclickAgent.onPageStart("可安装");
		super.onResume();
	}


	@Override
	public void onPause() {
		MobclickAgent.onPageEnd("可安装");
		super.onPause();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	@Override
	public void onFileDownloadStatusWaiting(int appId) {

	}

	@Override
	public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {

	}

	@Override
	public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, int downloadSpeed, long remainingTime) {

	}

	@Override
	public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {

	}

	@Override
	public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
		// Rebuilds the whole list so that the finished download appears.
		init();
	}

	@Override
	public void onFileDownloadStatusFailed(int appId, DownloadFileInfo downloadFileInfo, FileDownloadFailStatus failStatus) {

	}

}
