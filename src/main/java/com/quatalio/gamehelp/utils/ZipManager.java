/*
 * Queues downloaded archive packages for extraction and installation, one at a time. The startZip
 * variants and startAppZip register a package in ZipFiles under its id, report the install method,
 * and submit a ZipTask to a single-thread executor. While an id is registered, further requests
 * for it are ignored. Each ZipTask unpacks the archive through ZipUtils, launches the APK
 * installer, and removes the id on both success and failure; on failure it also shows a toast and
 * sends an error report. ZipFiles is guarded by the instance lock shared by the synchronized
 * methods and the tasks.
 */
package com.quatalio.gamehelp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.widget.Toast;

import com.brarano.bean.DownloadFileInfo;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.contents.Contants;
import com.quatalio.gamehelp.defines.TaskSource;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZipManager {
	private static ZipManager instance;

	private ZipManager() {
	}

	/**
	 * Creates the single instance on first use.
	 */
	public static ZipManager getInstance() {
		if (instance == null) {
			synchronized (syncObj) {
				instance = new ZipManager();
				return instance;
			}
		} else {
			return instance;
		}
	}


	private static final Object syncObj = new Object();


	/**
	 * In-flight packages keyed by download id; an entry is added on submission and removed when
	 * its ZipTask finishes, and its presence blocks duplicate submissions.
	 */
	private SparseArray<DownloadFileInfo> ZipFiles = new SparseArray<>();
	private ArrayList<ZipTask> taskList = new ArrayList<>();


	/**
	 * Returns the live map itself rather than a copy.
	 */
	public SparseArray<DownloadFileInfo> getZipFiles() {
		return ZipFiles;
	}

	/**
	 * shutdownNow interrupts the running task and drops queued ones; an executor cannot be
	 * restarted, so later submissions throw RejectedExecutionException.
	 */
	public void stopAllDownloadTask() {
		executorService.shutdownNow();
	}
	/**
	 * A single worker thread means archives are unpacked and installed in submission order, never
	 * two at once.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(1);

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that first builds
	 * ZipManager; any message, whatever its code, shows the install-failed toast.
	 */
	Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(MyApplication.applicationContext, "安装失败,请重试", Toast.LENGTH_SHORT).show();
		}
	};

	public synchronized void startZip(DownloadFileInfo downloadFileInfo,Context context) throws Exception{
		int id=downloadFileInfo.getmId();
		MyLog.e("id",""+id);
		if(ZipFiles.get(id)==null){

			// SET_AUTO defaults to true; when it is on, the install is reported with method 1,
			// otherwise with method 3, and package type 2 is sent in both cases.
			boolean isInstallOpen  = (boolean) SPUtils.get(MyApplication.getInstance(), SPUtils.DataKey.SET_AUTO, true);
			if(isInstallOpen){
				StatUtils.sendInstall(1,id + "", "2");
			}else{
				StatUtils.sendInstall(3,id + "", "2");
			}

			ZipFiles.put(id, downloadFileInfo);
			ZipTask task = new ZipTask(downloadFileInfo,context,-1);
			taskList.add(task);
			executorService.submit(task);
		}
	}
	/**
	 * Works like the two-argument form, but the installer is launched with requestCode so the
	 * caller can receive a result.
	 */
	public synchronized void startZip(DownloadFileInfo downloadFileInfo,Context context,int requestCode) throws Exception{
		int id=downloadFileInfo.getmId();
		MyLog.e("id",""+id);
		if(ZipFiles.get(id)==null){

			boolean isInstallOpen  = (boolean) SPUtils.get(MyApplication.getInstance(), SPUtils.DataKey.SET_AUTO, true);
			if(isInstallOpen){
				StatUtils.sendInstall(1,id + "", "2");
			}else{
				StatUtils.sendInstall(3,id + "", "2");
			}

			ZipFiles.put(id, downloadFileInfo);
			ZipTask task = new ZipTask(downloadFileInfo,context,requestCode);
			taskList.add(task);
			executorService.submit(task);
		}
	}
	/**
	 * Builds a DownloadFileInfo from an existing package path, taking the file name as the text
	 * after the last slash: "/sdcard/g/pack.kpk" gives "pack.kpk", and a path with no slash is
	 * used whole.
	 */
	public synchronized void startAppZip(AppDetailInfo appDetailInfo, Context context) throws Exception{
		int id=appDetailInfo.getId();
		if(ZipFiles.get(id)==null){
			int filenamepos=appDetailInfo.getApk_source().lastIndexOf("/");
			String filename=appDetailInfo.getApk_source().substring(filenamepos + 1,appDetailInfo.getApk_source().length());
			DownloadFileInfo downloadFileInfo = new DownloadFileInfo();
			downloadFileInfo.setmId(id);
			downloadFileInfo.setmFileName(filename);
			downloadFileInfo.setmFileDir(appDetailInfo.getApk_source());
			downloadFileInfo.setTaskSource(TaskSource.TASK_SOURCE_DOWNLOAD_MANAGER);

			if(ZipFiles.get(id) == null){
				// This path always reports install method 3 and does not read the auto-install
				// setting.
				StatUtils.sendInstall(3,id + "", "2");
				ZipFiles.put(id, downloadFileInfo);
				ZipTask task = new ZipTask(downloadFileInfo,context,-1);
				taskList.add(task);
				executorService.submit(task);
			}
		}
	}

	/**
	 * Returns the registered info for the same id while that package is still being processed,
	 * else null; a null argument is caught and also gives null.
	 */
	public synchronized DownloadFileInfo getZipApp(DownloadFileInfo downloadFileInfo){
		DownloadFileInfo info = null;
		try {
		int id = downloadFileInfo.getmId();
		if(ZipFiles.get(id)!=null){
			info = ZipFiles.get(id);
		}
		} catch (Exception e) {

		}
		
		return info;

	}

	/**
	 * Runs on the executor for one package; a requestCode of -1 means the install is launched
	 * without a result code.
	 */
	class ZipTask implements Runnable{
		private DownloadFileInfo downloadFileInfo;
		private Context context;
		private String zippath = null;
		private int requestCode = -1;


		public ZipTask(DownloadFileInfo downloadFileInfo, Context context,int requestCode){
			this.downloadFileInfo = downloadFileInfo;
			this.context = context;
			this.requestCode = requestCode;
			// zippath is the archive path taken from mFileDir.
			if(downloadFileInfo.getmFileDir()!=null){
				zippath = downloadFileInfo.getmFileDir();
			}
		}
		@Override
		public void run() {

			if(zippath!=null){
				int id = 0 ;
				try {
					MyLog.e("zippath", ""+zippath);
					id=downloadFileInfo.getmId();
					// Creates the per-id folder under ZIP_PATH before extraction; mkdirs returns
					// false when the folder already exists, and its result is not checked.
					File folder=new File(Contants.ZIP_PATH+File.separator+id);
					MyLog.e("folder", ""+folder.exists());
					folder.mkdirs();
					MyLog.e("folder", ""+folder.getPath());
					// UnZipFolder receives the archive path and the id, and the path it returns is
					// handed to the installer.
					String apkpath=ZipUtils.UnZipFolder(zippath, id+"");
					if(requestCode == -1){
						AppUtils.installApk(context,apkpath);
					}else{
						AppUtils.installApk(context,apkpath,requestCode);
					}

					// This is the same lock the synchronized methods hold, which matters because
					// SparseArray is not thread-safe; removing the id lets the package be
					// submitted again.
					synchronized (ZipManager.this) {
						ZipFiles.remove(id);
					}
				} catch (Exception e) {
					// On any failure the id is still removed so a retry is possible; id stays 0 if
					// getmId itself threw.
					MyLog.e("kpke", ""+e.getMessage());
					synchronized (ZipManager.this) {
						ZipFiles.remove(id);
					}
					// The toast goes through myHandler because this code runs on the executor
					// thread; the error report uses type 2 and code 1000.
					myHandler.sendEmptyMessage(1000);
					StatUtils.sendError(2,id,1000,0);
				}
			}


		}
	}

}
