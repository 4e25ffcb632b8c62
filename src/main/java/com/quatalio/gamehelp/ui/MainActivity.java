/*
 * Hosts the app's four-tab main screen and coordinates the work that starts with it: runtime
 * permissions, update checks, push setup, deep-link or first-run game downloads, a one-time
 * recommendation screen, and advert clicks handed over from the splash screen. onCreate registers
 * two receivers, builds the tab fragments, and starts a background scan of installed non-system
 * apps into the static applist. It then runs InitAfterPermission either directly or after the
 * permission flow. InstallReceiver keeps applist, the home list and download caches in step with
 * package installs and removals, while UpdateReceiver installs APKs when DownloadManager finishes.
 * Advert outcomes are reported through StatUtils, tagged warm or cold boot by isHotsplash, with
 * install results coming back in onActivityResult and preferences carrying ids and package names
 * between these steps.
 */
package com.quatalio.gamehelp.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadStatus;
import com.brarano.listener.OnDeleteDownloadFileListener;
import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.Advertisement;
import com.quatalio.gamehelp.bean.AlbumInfo;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.VersionInfo;
import com.quatalio.gamehelp.contents.Contants;
import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.defines.TaskSource;
import com.quatalio.gamehelp.dialog.UpdateDialog;
import com.quatalio.gamehelp.floatwindow.MyWindowManager;
import com.quatalio.gamehelp.ui.fragment.HomeFragment;
import com.quatalio.gamehelp.ui.fragment.MyFragment;
import com.quatalio.gamehelp.ui.fragment.RankingFragment;
import com.quatalio.gamehelp.ui.fragment.SortFragment;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.SDCardUtils;
import com.quatalio.gamehelp.utils.SPUtils;
import com.quatalio.gamehelp.utils.StatConstant;
import com.quatalio.gamehelp.utils.StatUtils;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.ViewManager;
import com.quatalio.gamehelp.utils.ZipManager;
import com.meituan.android.walle.WalleChannelReader;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kr.co.namee.permissiongen.PermissionFail;
import kr.co.namee.permissiongen.PermissionGen;
import kr.co.namee.permissiongen.PermissionSuccess;

public class MainActivity extends BaseActivity implements
		View.OnClickListener {
	protected static final String TAG = "MainActivity";
	/**
	 * Game id found by the deep link, the channel or checkGame; checkGame stops scanning as soon
	 * as this is non-empty.
	 */
	private String appId;
	/**
	 * Set to true once onCreate runs.
	 */
	public static boolean init = false;
	/**
	 * Set to true in onResume when a push extra routes the user to a game or album detail screen.
	 */
	public static boolean flag = false;
	/**
	 * Installed user apps, rebuilt by getData on a worker thread after each clear();
	 * InstallReceiver removes entries on uninstall and getPkgSize later fills in each entry's
	 * size.
	 */
	public static List<AppDetailInfo> applist = new ArrayList<AppDetailInfo>();// 手机已有app列表
	private InstallReceiver installReceiver;
	private UpdateReceiver updateReceiver;
	private Fragment[] fragments;
	private HomeFragment homeFragment;
	private RankingFragment rankingFragment;
	private MyFragment myFragment;
	private SortFragment sortFragment;
	/**
	 * index is the tab chosen by the latest click and currentTabIndex the tab shown before it;
	 * both index into fragments and mTabs (0 home, 1 ranking, 2 sort, 3 my).
	 */
	private int index;
	private int currentTabIndex;
	private ImageView home_iv, ranking_iv, sort_iv, my_iv;
	private TextView home_tv, ranking_tv, sort_tv, my_tv;
	private LinearLayout[] mTabs;
	private int versionCode;
	private boolean isExit = false;
	/**
	 * Id of the most recent self-update download queued by update().
	 */
	long downloadId;
	/**
	 * True when the advert came from the warm-start splash; every advert statistic in this class
	 * passes WARM_BOOT or COLD_BOOT according to it.
	 */
	private boolean isHotsplash;
	/**
	 * Last update response, kept so the dialog's confirm button can read the download URL and file
	 * name after onResponse returns.
	 */
	VersionInfo versionInfo;
	/**
	 * Any message clears isExit; exit() posts one 2000 ms after the first Back press, so a second
	 * press only quits inside that window.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	// 监听应用安装与卸载
	class InstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			MyLog.d("InstallReceiver",""+action);
			if (action.equals("android.intent.action.PACKAGE_ADDED"))// 添加
			{

				// The data string has the form "package:<name>", and "package:" is 8 characters,
				// so substring(8) leaves the bare name; for example "package:com.foo.game" gives
				// "com.foo.game".
				String packageName = intent.getDataString();
				MyLog.d("InstallReceiver",""+packageName.substring(8));
				// Only packages this app recorded in its own database get cache cleanup and an
				// install statistic; other installs skip straight to the refresh below.
				final AppDetailInfo app = DBOperate.getInstance()
						.queryInfoByPag(packageName.substring(8).trim());
				if (app != null) {
					// The download record is read before the delete thread starts, so getapktype
					// below still gets the record's file info.
					DownloadFileInfo downloadFileInfo = FileDownloader
							.getDownloadFile(app.getId());
					// SET_DELECT defaults to true, so downloaded files are deleted after install
					// unless the user turned that setting off.
					boolean delete = (Boolean) SPUtils.get(context,
							SPUtils.DataKey.SET_DELECT, true);
					if (delete) {

						// Deletion runs off the main thread because it removes the download and
						// walks the unpacked directory under ZIP_PATH/<id>.
						new Thread() {
							public void run() {
								super.run();
								// 删除原包 缓存
								FileDownloader.delete(app.getId(), null);
								File file = new File(Contants.ZIP_PATH
										+ File.separator + app.getId());
								if (file.exists()) {
									SDCardUtils.deleteDirectory(file.getPath());
								}

							};

						}.start();
					}
					String pagtype = StringUtils.getapktype(downloadFileInfo);
					StatUtils.sendInstall(2, "" + app.getId(), pagtype);
				}
				// 刷新
				try {

					homeFragment.updateAdapter();
					applist.clear();
					getData();
				} catch (Exception e) {
				}

			} else if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
				String packageName = intent.getDataString();
				try {
					// The data string still carries the "package:" prefix, so endsWith matches the
					// stored bare name; only the first match is removed and PACKAGE_UPDATE is
					// broadcast only when one is found.
					for (int i = 0; i < applist.size(); i++) {
						if (packageName
								.endsWith(applist.get(i).getPackage_name())) {
							applist.remove(i);
							sendBroadcast(new Intent(
									"android.intent.action.PACKAGE_UPDATE"));
							break;
						}
					}
					homeFragment.updateAdapter();
				} catch (Exception e) {
				}
			}

		}

	}

	/**
	 * Handles every DownloadManager completion: advert downloads queued by jumpDown are told apart
	 * by the ids saved in preferences, and anything else, such as the self-update from update(),
	 * goes to the generic installer branch.
	 */
	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			boolean equals = action
					.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			try {
				if (equals) {

					long myDownloadId = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, -1);
					// jumpDown stores the id under its own decimal string, so a recorded advert
					// download reads back equal to myDownloadId; an unrecorded id gets "default",
					// which never equals a number.
					String downloadID = (String) SPUtils.get(context,
							myDownloadId + "", "default");
					String advertID = (String) SPUtils.get(context,
							myDownloadId + "advert", "default");

					if (downloadID.equals(myDownloadId + "")) {
						Log.e("MainActivity", "广告下载完成  " + myDownloadId + "   "
								+ downloadID + "   广告ID" + advertID);
						// 广告下载。。。
						DownloadManager downloadManager = (DownloadManager) context
								.getSystemService(Context.DOWNLOAD_SERVICE);
						DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
						myDownloadQuery.setFilterById(myDownloadId);

						// The cursor is filtered to this id, so moveToFirst finds at most the one
						// row; only the local file name is used, and the status switch just logs a
						// failure.
						Cursor myDownload = downloadManager
								.query(myDownloadQuery);
						String fileName = null;
						if (myDownload != null && myDownload.moveToFirst()) {
							int fileNameIdx = myDownload
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
							fileName = myDownload.getString(fileNameIdx);

							int status = myDownload
									.getInt(myDownload
											.getColumnIndex(DownloadManager.COLUMN_STATUS));
							switch (status) {
							case DownloadManager.STATUS_FAILED:
								Log.v("tag", "STATUS_FAILED");

								break;
							default:
								break;
							}
						}
						// Installing with APP_INSTALL_SFDOWNLOAD makes the installer's result come
						// back to onActivityResult, where the advert install statistics are sent.
						if (fileName != null) {
							AppUtils.installApk(MainActivity.this, fileName,
									AppUtils.APP_INSTALL_SFDOWNLOAD);
						}

					} else {

						DownloadManager dManager = (DownloadManager) context
								.getSystemService(Context.DOWNLOAD_SERVICE);

						Intent install = new Intent(Intent.ACTION_VIEW);
						// Resolves the downloaded file's content URI to a path, then lets AppUtils
						// build the install URI from that path before launching the package
						// installer.
						Uri downloadFileUri = dManager
								.getUriForDownloadedFile(myDownloadId);
						String apkPath = AppUtils.getFilePathByUri(context,
								downloadFileUri);
						install.setDataAndType(
								AppUtils.getApkFileUri(install,
										MainActivity.this, apkPath),
								"application/vnd.android.package-archive");
						install.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE",
								true);
						install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(install);
					}

				}
			} catch (Exception e) {
				// Any failure here, including a missing download or file path, is only logged so
				// the receiver never throws.
				MyLog.e("MainActivity", e.getMessage());
			}
		}
	}

	/**
	 * Downloads an advert APK through OkHttp into ADVERT_DOWNLOAD_PATH, then checks the file and
	 * installs it; download and install outcomes are each sent to StatUtils as click results.
	 */
	private void downloadAdvert(Advertisement advertisement, String filename) {

		final int advertId = advertisement.getAdvertId();

		String apkUrl = advertisement.getTarget();
		try {
			// The package name and advert id are saved first because onActivityResult reads them
			// later to decide whether the install succeeded; if saving fails, a download-failed
			// statistic is sent and the download is still attempted.
			SPUtils.put(this, "advertpackagname",
					advertisement.getPackageName());
			SPUtils.put(this, "advert_id", advertisement.getAdvertId());
		} catch (Exception e) {
			if (isHotsplash) {

				StatUtils.sendAdvert(
						advertisement.getAdvertId() + "",
						"" + "0",
						StatConstant.SPLASH_ADVERT_TYPE_CLICK,
						StatConstant.SPLASH_ADVERT_RESULT_DOWNLOAD_FAILED,
						e.getMessage(), StatConstant.SPLASH_ADVERT_WARM_BOOT);

			} else {

				StatUtils.sendAdvert(
						advertisement.getAdvertId() + "",
						"" + "0",
						StatConstant.SPLASH_ADVERT_TYPE_CLICK,
						StatConstant.SPLASH_ADVERT_RESULT_DOWNLOAD_FAILED,
						e.getMessage(), StatConstant.SPLASH_ADVERT_COLD_BOOT);
			}

		}

		Log.d(TAG,
				String.format("downloadAdvert(id:%d,url:%s)",
						advertisement.getAdvertId(), advertisement.getTarget()));
		try {
			OkHttpClientManager.downloadAsyn(apkUrl,
					Contants.ADVERT_DOWNLOAD_PATH,
					new OkHttpClientManager.ResultCallback<String>() {
						@Override
						public void onError(Request request, Exception e) {
							Log.e("MainActivity", "advert downloadAdvert failed");

							if (isHotsplash) {

								StatUtils.sendAdvert(
										advertId + "",
										"" + "0",
										StatConstant.SPLASH_ADVERT_TYPE_CLICK,
										StatConstant.SPLASH_ADVERT_RESULT_DOWNLOAD_FAILED,
										e.getMessage(), StatConstant.SPLASH_ADVERT_WARM_BOOT);

							} else {

								StatUtils.sendAdvert(
										advertId + "",
										"" + "0",
										StatConstant.SPLASH_ADVERT_TYPE_CLICK,
										StatConstant.SPLASH_ADVERT_RESULT_DOWNLOAD_FAILED,
										e.getMessage(), StatConstant.SPLASH_ADVERT_COLD_BOOT);
							}

						}

						@Override
						public void onResponse(String response) {

							Log.d(TAG, "advert download susccess." + response);
							if (isHotsplash) {

								StatUtils.sendAdvert(advertId + "", 0 + "",
										StatConstant.SPLASH_ADVERT_TYPE_CLICK,
										StatConstant.SPLASH_ADVERT_RESULT_DOWNLOAD_SUCCESS,
										StatConstant.SPLASH_ADVERT_WARM_BOOT);

							} else {

								StatUtils.sendAdvert(advertId + "", 0 + "",
										StatConstant.SPLASH_ADVERT_TYPE_CLICK,
										StatConstant.SPLASH_ADVERT_RESULT_DOWNLOAD_SUCCESS,
										StatConstant.SPLASH_ADVERT_COLD_BOOT);
							}

							// onResponse receives the path of the saved file;
							// getPackageArchiveInfo returns null when the file cannot be parsed as
							// an APK, which is reported as an install failure instead of opening
							// the installer.
							final String downloadedPath = response;
							try {
								PackageInfo info = getPackageManager()
										.getPackageArchiveInfo(downloadedPath,
												0);
								if (info == null) {

									if (isHotsplash) {
										StatUtils.sendAdvert(
												advertId + "",
												"" + "0",
												StatConstant.SPLASH_ADVERT_TYPE_CLICK,
												StatConstant.SPLASH_ADVERT_RESULT_INSTALL_FAILED,
												"invalid downloaded apk file!",
												StatConstant.SPLASH_ADVERT_WARM_BOOT);
									} else {
										StatUtils.sendAdvert(
												advertId + "",
												"" + "0",
												StatConstant.SPLASH_ADVERT_TYPE_CLICK,
												StatConstant.SPLASH_ADVERT_RESULT_INSTALL_FAILED,
												"invalid downloaded apk file!",
												StatConstant.SPLASH_ADVERT_COLD_BOOT);
									}
								} else {
									if (downloadedPath != null) {
										AppUtils.installApk(MainActivity.this,
												downloadedPath,
												AppUtils.APP_INSTALL_SFDOWNLOAD);
									}

								}
							} catch (Exception e) {

								if (isHotsplash) {
									StatUtils.sendAdvert(
											advertId + "",
											"" + "0",
											StatConstant.SPLASH_ADVERT_TYPE_CLICK,
											StatConstant.SPLASH_ADVERT_RESULT_INSTALL_FAILED,
											e.getMessage(), StatConstant.SPLASH_ADVERT_WARM_BOOT);
								} else {
									StatUtils.sendAdvert(
											advertId + "",
											"" + "0",
											StatConstant.SPLASH_ADVERT_TYPE_CLICK,
											StatConstant.SPLASH_ADVERT_RESULT_INSTALL_FAILED,
											e.getMessage(), StatConstant.SPLASH_ADVERT_COLD_BOOT);
								}
							}
						}

					});
		} catch (RuntimeException e) {
			// Covers exceptions thrown synchronously while starting the request, such as a
			// malformed URL, as opposed to network errors that arrive in onError.
			Log.e(TAG, "advert downloadAdvert downloadAsyn RuntimeException");

			if (isHotsplash) {

				StatUtils.sendAdvert(
						advertId + "",
						"" + "0",
						StatConstant.SPLASH_ADVERT_TYPE_CLICK,
						StatConstant.SPLASH_ADVERT_RESULT_DOWNLOAD_FAILED,
						e.getMessage(), StatConstant.SPLASH_ADVERT_WARM_BOOT);

			} else {

				StatUtils.sendAdvert(
						advertId + "",
						"" + "0",
						StatConstant.SPLASH_ADVERT_TYPE_CLICK,
						StatConstant.SPLASH_ADVERT_RESULT_DOWNLOAD_FAILED,
						e.getMessage(), StatConstant.SPLASH_ADVERT_COLD_BOOT);
			}
		}

	}

	/**
	 * Queues an advert APK with the system DownloadManager instead of OkHttp; the preference
	 * entries written after enqueue are what UpdateReceiver and onActivityResult use to recognise
	 * and report it.
	 */
	private void jumpDown(Advertisement advertisement, String filename) {
		DownloadManager downloadManager = (DownloadManager) this
				.getSystemService(Context.DOWNLOAD_SERVICE);

		String apkUrl = advertisement.getTarget();

		try {
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(apkUrl));
			request.setDestinationInExternalPublicDir("kuai8", filename);
			request.setMimeType("application/vnd.android.package-archive");
			request.setVisibleInDownloadsUi(false);
			long id = downloadManager.enqueue(request);
			// Two keys per download: "<id>" holding the id itself, which marks the download as an
			// advert, and "<id>advert" holding the advert id for the log.
			SPUtils.put(this, id + "", id + "");
			SPUtils.put(this, id + "advert", advertisement.getAdvertId() + "");
			SPUtils.put(this, "advertpackagname", advertisement.getPackageName());
			SPUtils.put(this, "advert_id", advertisement.getAdvertId());
		} catch (Exception e) {
		}

	}

	/**
	 * 处理广告跳转
	 */
	private void getJumpIntent() {

		if (getIntent().getSerializableExtra("advert") != null) {

			final Advertisement advertisement = (Advertisement) getIntent()
					.getSerializableExtra("advert");
			// Must be read before any branch below, since every statistic they send is tagged warm
			// or cold boot from this flag.
			isHotsplash = getIntent().getBooleanExtra("jump_main_hotSplash", false);
			if (advertisement.getAction() == 3) {

				boolean checkAppInstalled = AppUtils.checkAppInstalled(
						MainActivity.this, advertisement.getPackageName());

				// An installed advert package is reported as INSTALLED and launched instead of
				// downloaded again.
				if (checkAppInstalled) {

					if (isHotsplash) {
						StatUtils.sendAdvert(advertisement.getAdvertId() + "",
								"0", StatConstant.SPLASH_ADVERT_TYPE_CLICK,
								StatConstant.SPLASH_ADVERT_RESULT_INSTALLED, StatConstant.SPLASH_ADVERT_WARM_BOOT);
					} else {
						StatUtils.sendAdvert(advertisement.getAdvertId() + "",
								"0", StatConstant.SPLASH_ADVERT_TYPE_CLICK,
								StatConstant.SPLASH_ADVERT_RESULT_INSTALLED, StatConstant.SPLASH_ADVERT_COLD_BOOT);
					}

					try {
						AppUtils.openApk(MainActivity.this,
								advertisement.getPackageName());

					} catch (Exception e) {

						e.printStackTrace();
					}
				} else {

					// Seconds since the epoch form a file name such as "<seconds>.apk" for the
					// download.
					int ctime = (int) (System.currentTimeMillis() / 1000);
					downloadAdvert(advertisement, ctime + ".apk");
					Toast.makeText(MainActivity.this, "游戏正在后台下载", Toast.LENGTH_SHORT)
							.show();
				}

			}

			else if (advertisement.getAction() == 2) {

				AppDetailInfo appDetailInfo = new AppDetailInfo();
				try {
					// The advert target must be a decimal game id; a NumberFormatException lands
					// in the catch and is reported as RES_FAILED.
					appDetailInfo
							.setId(Integer.parseInt(advertisement.getTarget()));
					Intent intent2 = new Intent(MainActivity.this,
							GameDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("appinfo", appDetailInfo);
					intent2.putExtras(bundle);
					intent2.putExtra("source", "8");
					startActivity(intent2);

				} catch (Exception e) {
					if (isHotsplash) {
						StatUtils.sendAdvert(advertisement.getAdvertId() + "",
								"0", StatConstant.SPLASH_ADVERT_TYPE_RES_FAILED, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, e.getMessage(), StatConstant.SPLASH_ADVERT_WARM_BOOT);
					} else {
						StatUtils.sendAdvert(advertisement.getAdvertId() + "",
								"0", StatConstant.SPLASH_ADVERT_TYPE_RES_FAILED, StatConstant.SPLASH_ADVERT_RESULT_UNKNOWN, e.getMessage(), StatConstant.SPLASH_ADVERT_COLD_BOOT);
					}

				}

			}
			// 下载指定id游戏
			else if (advertisement.getAction() == 1) {

				// Fetches the game's details by the advert target id and decides from them whether
				// to launch, start, or resume a download.
				OkHttpClientManager.getAsyn("http://api.gamestore.example"
						+ "/game/info?id="
						+ advertisement.getTarget(),
						new OkHttpClientManager.ResultCallback<AppDetailInfo>() {

							@Override
							public void onError(Request request, Exception e) {
								Log.e("MainActivity", "首页指定ID下载  "+"获取信息失败");
							}

							@Override
							public void onResponse(AppDetailInfo appInfo) {
								Log.e("MainActivity", "首页指定ID下载  "+"获取信息成功");
								// An id of 0 or a missing download address means the lookup
								// returned no usable game, and nothing happens.
								if (appInfo != null && appInfo.getId() != 0) {
									DownloadFileInfo downloadFileInfo = FileDownloader
											.getDownloadFile(appInfo.getId());
									
									// 断点续传数据库没记录的情况，或者状态为可下载的时候，添加到后台下载
									if (!StringUtils.isEmpty(appInfo
											.getDownload_address())) {
										boolean checkAppInstalled = AppUtils
												.checkAppInstalled(
														MainActivity.this,
														appInfo.getPackage_name());
										if (checkAppInstalled) {

											try {

												AppUtils.openApk(
														MainActivity.this,
														appInfo.getPackage_name());

											} catch (Exception e) {
												e.printStackTrace();
											}
										}

										else if (downloadFileInfo == null) {
											StatUtils.sendStart(
													1,
													appInfo.getId() + "",
													TaskSource.TASK_SOURCE_ADVERT,
													"0",
													"0");

											FileDownloader.start(
													appInfo.getDownload_address(),
													appInfo.getId(), TaskSource.TASK_SOURCE_ADVERT);

											DBOperate.getInstance()
													.insertDownData(appInfo);
											Toast.makeText(MainActivity.this,
													"游戏正在后台下载",
													Toast.LENGTH_SHORT).show();
										} else {

											setBackgroundOnClickListener(
													downloadFileInfo, appInfo);
										}

									}

								}
							}
						});

			}
		}

	}

	/**
	 * Acts on an existing download record by its status; a status not listed here, such as an
	 * active download, does nothing.
	 */
	private void setBackgroundOnClickListener(
			final DownloadFileInfo curDownloadFileInfo, final AppDetailInfo appInfo) {
		if (curDownloadFileInfo != null) {
			switch (curDownloadFileInfo.getmStatus()) {

			case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
				FileDownloader.start(curDownloadFileInfo.getmUrl(),
						curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_ADVERT);

				DBOperate.getInstance().insertDownData(appInfo);
				Toast.makeText(this, "游戏正在后台下载", Toast.LENGTH_SHORT).show();
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
				FileDownloader.start(curDownloadFileInfo.getmUrl(),
						curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_ADVERT);

				Toast.makeText(this, "游戏正在后台下载", Toast.LENGTH_SHORT).show();
				break;
			// A completed file is installed directly when it ends in ".apk" and unpacked by
			// ZipManager when it ends in ".zip"; any other extension is left alone.
			case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
				if (curDownloadFileInfo.getmFileName().endsWith(".apk")) {
					AppUtils.installApk(this, curDownloadFileInfo.getmFileDir());
				} else if (curDownloadFileInfo.getmFileName().endsWith(".zip")) {
					try {
						ZipManager.getInstance().startZip(
								curDownloadFileInfo, this);
					} catch (Exception e) {
					}
				}
				break;
			// 先删除之前的记录，再去下载
			case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:

				// Both callbacks restart the download, so a failed delete still retries from the
				// stored URL.
				OnDeleteDownloadFileListener deleteListener = new OnDeleteDownloadFileListener() {

					@Override
					public void onDeleteDownloadFileSuccess(
							DownloadFileInfo downloadFileInfo) {
						FileDownloader.start(curDownloadFileInfo.getmUrl(),
								curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_ADVERT);

						DBOperate.getInstance().insertDownData(appInfo);
						Toast.makeText(MainActivity.this, "游戏正在后台下载",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onDeleteDownloadFileFailed(
							DownloadFileInfo downloadFileInfo) {
						FileDownloader.start(curDownloadFileInfo.getmUrl(),
								curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_ADVERT);

						DBOperate.getInstance().insertDownData(appInfo);
						Toast.makeText(MainActivity.this, "游戏正在后台下载",
								Toast.LENGTH_SHORT).show();
					}

				};
				FileDownloader.delete(appInfo.getId(), deleteListener);
				break;

			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// 重写这个方法,这样,当再次接收到新的Intent时，可以获取到。
		super.onNewIntent(intent);
		MyLog.d("onNewIntent", "onNewIntent");
		// setIntent makes getIntent return the new intent, which getJumpIntent,
		// downloadDefaultGame and onResume all read.
		setIntent(intent);
		// 热启动广告页点击广告后回到这里
		getJumpIntent();
		// 应用已在运行时打开的 gamebox:// 链接
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			downloadDefaultGame();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// getJumpIntent runs before the views and fragments exist, so its branches only start
		// activities, network calls and downloads.
		init = true;
		MyLog.d("mainactivty_int", "onCreate" + init);
		MyLog.d("SDK_INT", "" + Build.VERSION.SDK_INT);

		getJumpIntent();

		initView();
		initpush();

		initdate();

		initservice();

		// From Android 6.0 storage and phone-state permissions are requested at runtime and
		// InitAfterPermission runs from the permission callbacks; older versions grant them at
		// install and continue at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			registerPerMiss();
		} else {
			InitAfterPermission(true);
		}
	}

	/**
	 * Checks for an app update, then handles a deep link or first-run channel game; the one-time
	 * recommendation screen is requested only when neither of those started a download.
	 */
	private void InitAfterPermission(boolean inOnCreate) {
		initupdate();

		if (!downloadDefaultGame()) {
			getOneKeyData();
		}
	}

	private void initservice() {
		// 有悬浮窗权限时显示小悬浮窗
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
			MyWindowManager.createSmallWindow(getApplicationContext());
		}
	}

	private void registerPerMiss() {
		// Request code 100 is the one onRequestPermissionsResult and the annotated PermissionGen
		// callbacks check for.
		PermissionGen.with(this)
				.addRequestCode(100)
				.permissions(
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_PHONE_STATE)
				.request();
	}

	private void initpush() {
		// umeng 推送----------------------------

		MobclickAgent.setScenarioType(MainActivity.this,
				MobclickAgent.EScenarioType.E_UM_NORMAL);
			PushAgent mPushAgent = PushAgent.getInstance(MainActivity.this);

			mPushAgent.setNotificaitonOnForeground(true);
			mPushAgent.setDebugMode(false);
			mPushAgent.setResourcePackageName("com.quatalio.gamehelp");
			// SET_STORAGE defaults to true, so push stays enabled unless that setting was turned
			// off.
			boolean set_storage = (Boolean) SPUtils.get(MainActivity.this,
					SPUtils.DataKey.SET_STORAGE, true);
			if (set_storage) {
				mPushAgent.enable();
				String device_token = UmengRegistrar
						.getRegistrationId(MainActivity.this);
				MyLog.d("device_tokenooooooooooooo", device_token);
			} else {
				mPushAgent.disable();
			}


	}

	private void initView() {
		// mTabs follows the same order as fragments, so one index selects both the tab view and
		// its page.
		mTabs = new LinearLayout[4];
		mTabs[0] = (LinearLayout) findViewById(R.id.ll_home);
		home_iv = (ImageView) findViewById(R.id.home_iv);
		home_tv = (TextView) findViewById(R.id.home_tv);
		mTabs[1] = (LinearLayout) findViewById(R.id.ll_ranking);
		ranking_iv = (ImageView) findViewById(R.id.ranking_iv);
		ranking_tv = (TextView) findViewById(R.id.ranking_tv);
		mTabs[2] = (LinearLayout) findViewById(R.id.ll_sort);
		sort_iv = (ImageView) findViewById(R.id.sort_iv);
		sort_tv = (TextView) findViewById(R.id.sort_tv);
		mTabs[3] = (LinearLayout) findViewById(R.id.ll_my);
		my_iv = (ImageView) findViewById(R.id.my_iv);
		my_tv = (TextView) findViewById(R.id.my_tv);
		mTabs[0].setSelected(true);
	}

	/**
	 * 安装启动的游戏
	 */
	private boolean downloadDefaultGame() {

		// The channel comes from the installed APK's packaging; on first run a non-empty channel
		// is used as the game id to download.
		String gameChannel = WalleChannelReader
				.getChannel(getApplicationContext());
		MyLog.d(TAG, String.format("the package's game channel is %s",
				gameChannel));
		// Runs before the first-run flag is cleared below, so in debug builds the channel toast
		// shows only on the first launch.
		if (MyApplication.isDebugMode && (Boolean) SPUtils.get(getApplicationContext(), SPUtils.DataKey.IS_FRIST, true)) {
			Toast.makeText(
					this,
					String.format("the package's game channel is %s",
							gameChannel), Toast.LENGTH_SHORT).show();
		}

		Intent i_getvalue = getIntent();
		String action = i_getvalue.getAction();
		// uri
		if (Intent.ACTION_VIEW.equals(action)
				&& i_getvalue.getData() != null) {
			Uri uri = i_getvalue.getData();
			MyLog.d("uri--", uri + "");
			if (uri != null) {
				appId = uri.getQueryParameter("apiid");
				if (appId != null) {

					getDowninfo("?apiid=" + appId, "URI_APK",
							TaskSource.TASK_SOURCE_WEB, appId);
					return true;
				}
			}
			// frist
		} else if ((Boolean) SPUtils.get(getApplicationContext(), SPUtils.DataKey.IS_FRIST, true)) {
			SPUtils.put(getApplicationContext(), SPUtils.DataKey.IS_FRIST, false);
			if (gameChannel != null && !gameChannel.isEmpty()) {

				appId = gameChannel;
				getDowninfo("?id=" + appId, "FRIST_APK",
						TaskSource.TASK_SOURCE_GAME_CHANNEL, appId);
				return true;
			}
		}

		return false;
	}

	public void getOneKeyData() {

		// Skips the request when the recommendation screen was already shown; the flag is checked
		// again inside the callback, since the response arrives later.
		boolean is_recomend_first_showed = (Boolean) SPUtils.get(
				getApplicationContext(), SPUtils.DataKey.INSTALL_RECOMMENT_SHOWED,
				false);
		if (is_recomend_first_showed) {
			MyLog.d("MainActivity", "getOneKeyData false");
		} else {
			MyLog.d("MainActivity", "getOneKeyData true");

			OkHttpClientManager.getAsyn("http://api.gamestore.example"
					+ "/recommend/first",
					new OkHttpClientManager.ResultCallback<List<AppDetailInfo>>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(List<AppDetailInfo> response) {
							try {

								boolean is_onekey_first_showed = (Boolean) SPUtils
										.get(getApplicationContext(),
												SPUtils.DataKey.INSTALL_RECOMMENT_SHOWED,
												false);

								if (is_onekey_first_showed) {
									return;
								} else {
									// The flag is set before the list size is checked, so an empty
									// response still uses up the one chance to show the screen.
									SPUtils.put(getApplicationContext(),
											SPUtils.DataKey.INSTALL_RECOMMENT_SHOWED,
											true);
								}

								if (response != null && response.size() > 0) {
									Intent it = new Intent(MainActivity.this,
											OneKeyInstallationActivity.class);
									it.putExtra("onekey",
											(Serializable) response);
									MyLog.d("onekey", response.size() + "");

									MainActivity.this.startActivity(it);
								}

							} catch (Exception e) {
							}
						}
					});
		}

	}

	/**
	 * 获取版本信息，更新
	 */
	private void initupdate() {
		if (NetUtils.isConnected(this)) {
			// ctime holds the low 32 bits of the millisecond clock, and masking the difference to
			// unsigned keeps it right across wraparound; 43200000 ms is 12 hours. Example: stored
			// 2147483000 and now -2147483000 give a masked difference of 1296, so no check yet.
			// The default 1000 means no check has been saved.
			int update = (Integer) SPUtils
					.get(MainActivity.this, SPUtils.DataKey.UPDATE_TIME, 1000);
			int ctime = (int) System.currentTimeMillis();
			if (update == 1000 || ((ctime - update) & 0xFFFFFFFFL) > 43200000) {
				// The time is saved before the request is sent, so a failed request still waits 12
				// hours before the next try.
				SPUtils.put(MainActivity.this, SPUtils.DataKey.UPDATE_TIME, ctime);
				PackageManager manager = getPackageManager();
				PackageInfo info;
				try {
					// versionCode must be set before getUpdateInfo, which sends it in the URL and
					// compares the server's code against it.
					info = manager.getPackageInfo(getPackageName(), 0);
					versionCode = info.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				getUpdateInfo();
			}
		}

	}

	/**
	 * 初始化
	 */
	private void initdate() {
		// 注册升级广播
		updateReceiver = new UpdateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Both receivers are registered here and unregistered in onDestroy; applist is cleared
		// before getData so the rescan does not duplicate entries.
		registerReceiver(updateReceiver, intentFilter);

		// 注册安装删除广播
		installReceiver = new InstallReceiver();
		IntentFilter sintentFilter = new IntentFilter();
		sintentFilter.addAction("android.intent.action.PACKAGE_ADDED");
		sintentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
		sintentFilter.addDataScheme("package");
		registerReceiver(installReceiver, sintentFilter);

		try {
			applist.clear();

			getData();
		} catch (Exception e) {
		}

		MobclickAgent.openActivityDurationTrack(false);
		// Only home and ranking are added now; sort and my are added the first time their tab is
		// chosen in onTabClicked.
		homeFragment = new HomeFragment();
		rankingFragment = new RankingFragment();
		sortFragment = new SortFragment();
		myFragment = new MyFragment();
		fragments = new Fragment[] { homeFragment, rankingFragment,
				sortFragment, myFragment };
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container, homeFragment)
				.add(R.id.fragment_container, rankingFragment)
				// 先 show 首页：首页先注册下载监听，下载完成时先把记录改为已下载，排行页再计数
				.show(homeFragment).hide(rankingFragment).commit();

		// Leftover unpacked data under ZIP_PATH is removed on a worker thread each time the
		// activity is created.
		final File file = new File(Contants.ZIP_PATH);
		if (file.exists()) {
			new Thread() {
				public void run() {
					super.run();
					SDCardUtils.deleteDirectory(file.getPath());
				}
			}.start();
		}

	}

	/**
	 * Scans installed packages on a worker thread, adds each non-system app other than
	 * com.quatalio.gamebox to applist, asks for each one's size, then broadcasts PACKAGE_UPDATE.
	 */
	private void getData() {
		new Thread() {
			public void run() {
				super.run();
				List<PackageInfo> packages = getPackageManager()
						.getInstalledPackages(0);
				for (int i = 0; i < packages.size(); i++) {
					PackageInfo packageInfo = packages.get(i);
					AppDetailInfo tmpInfo = new AppDetailInfo();
					if (packageInfo != null
							&& packageInfo.applicationInfo != null) {
						tmpInfo.setGame_name(packageInfo.applicationInfo
								.loadLabel(getPackageManager()).toString());
						tmpInfo.setAppIcon(packageInfo.applicationInfo
								.loadIcon(getPackageManager()));

					}
					if (packageInfo != null) {
						tmpInfo.setPackage_name(packageInfo.packageName);
						tmpInfo.setVersionName(packageInfo.versionName);
						tmpInfo.setVersionCode(packageInfo.versionName);
						// 只收集非系统应用程序
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
								&& !packageInfo.packageName
										.equals("com.quatalio.gamebox")) {

							applist.add(tmpInfo);
						}
					}
				}

				// Size requests are answered later through observer callbacks, so the broadcast
				// below can go out before every cachesize has been set.
				for (int i = 0; i < applist.size(); i++) {
					getPkgSize(MainActivity.this,
							applist.get(i).getPackage_name(), applist.get(i));
				}

				sendBroadcast(new Intent("android.intent.action.PACKAGE_UPDATE"));

			};

		}.start();

	}

	private String formateFileSize(long size) {
		return Formatter.formatFileSize(this, size);
	}

	// 获取app占用空间大小
	public void getPkgSize(Context context, String pkgName,
			final AppDetailInfo appInfo) {
		try {
			// getPackageSizeInfo is reached through reflection and answers asynchronously through
			// the observer; any exception, such as the method not being found, is only printed.
			Method method = PackageManager.class.getMethod(
					"getPackageSizeInfo",
					new Class[] { String.class, IPackageStatsObserver.class });
			method.invoke(context.getPackageManager(),
					new Object[] { pkgName, new IPackageStatsObserver.Stub() {
						public void onGetStatsCompleted(PackageStats pStats,
								boolean succeeded) throws RemoteException {
							if (succeeded && pStats != null) {
								synchronized (AppDetailInfo.class) {
									// The shown size is cache, code and data bytes added together
									// and formatted by formateFileSize; for example 1000 + 2000 +
									// 3000 gives 6000 bytes before formatting.
									long zsize = pStats.cacheSize
											+ pStats.codeSize + pStats.dataSize;
									appInfo.setCachesize(formateFileSize(zsize));
								}
							}
						}
					} });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取版本信息
	 */
	private void getUpdateInfo() {

		OkHttpClientManager.getAsyn("http://api.gamestore.example"
				+ "/soft/update?version=" + versionCode,
				new OkHttpClientManager.ResultCallback<VersionInfo>() {
					@Override
					public void onError(Request request, Exception e) {
					}

					@Override
					public void onResponse(VersionInfo response) {
						// An update is offered only when the server's version_code parses as an
						// integer greater than versionCode; a non-numeric value is caught and
						// nothing is shown.
						if (response != null) {

							versionInfo = response;

							try {
								int xversion = Integer
										.parseInt(versionInfo.getVersion_code());

								if (versionCode < xversion) {
									myFragment.showUpdate();

									// 提示用户更新
									UpdateDialog.Builder builder = new UpdateDialog.Builder(
											MainActivity.this);
									// The change log arrives as HTML and is turned into plain text
									// for the dialog.
									builder.setMessage(Html
											.fromHtml(
													versionInfo.getLog())
											.toString());
									builder.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													update(versionInfo
															.getDownload_url(),
															versionInfo
																	.getFilename());
													dialog.dismiss();

												}
											});
									builder.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											});

									builder.create().show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Queues the new APK with DownloadManager and shows a notification on completion; since its id
	 * is not saved in preferences, UpdateReceiver handles it in the generic install branch.
	 */
	private void update(String downadress, String filename) {

		DownloadManager downloadManager = (DownloadManager) this
				.getSystemService(Context.DOWNLOAD_SERVICE);

		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(downadress));
		// Android 10 起只能下载到公共目录（如 Download），"kuai8" 会抛 IllegalStateException
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		request.setTitle(getString(R.string.app_name));
		request.setDescription(getString(R.string.app_name) + "更新");
		request.setVisibleInDownloadsUi(true);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setMimeType("application/vnd.android.package-archive");
		// 下载队列
		downloadId = downloadManager.enqueue(request);

	}

	/**
	 * Looks up a game with the given query string and routes to DownLoadGameActivity: on error it
	 * passes the raw params so that screen can retry, on success it either shows the installed
	 * game, restarts an existing download or opens the download screen.
	 */
	public void getDowninfo(final String params, final String flag,
			final int taskSource, final String appId) {

		OkHttpClientManager.getAsyn("http://api.gamestore.example"
				+ "/game/info" + params,
				new OkHttpClientManager.ResultCallback<AppDetailInfo>() {
					@Override
					public void onError(Request request, Exception e) {

						Intent it = new Intent();
						it.setClass(MainActivity.this,
								DownLoadGameActivity.class);

						it.putExtra("appId", appId);
						it.putExtra("params", params);

						it.putExtra("taskSource", taskSource);
						it.putExtra("flag", flag);
						MainActivity.this.startActivity(it);

					}

					@Override
					public void onResponse(AppDetailInfo response) {
						try {
							// An id of 0 means the server found no game, and the result is
							// dropped.
							if (response != null && response.getId() != 0) {
								boolean isinstall = AppUtils.checkAppInstalled(
										MainActivity.this,
										response.getPackage_name());
								if (isinstall) {

									Intent it = new Intent();
									it.setClass(MainActivity.this,
											DownLoadGameActivity.class);

									it.putExtra("appinfo", response);
									it.putExtra("isinstall", "1");
									MainActivity.this.startActivity(it);

								} else {
									DownloadFileInfo downloadFileInfo = FileDownloader
											.getDownloadFile(response.getId());
									// A game already in the download list is started again with
									// the requested task source instead of opening the download
									// screen.
									if (downloadFileInfo != null) {
										Toast.makeText(MainActivity.this,
												"该游戏已在下载列表中",
												Toast.LENGTH_SHORT).show();
										FileDownloader.start(
												response.getDownload_address(),
												response.getId(), taskSource);

									} else {

										Intent it = new Intent();
										it.setClass(MainActivity.this,
												DownLoadGameActivity.class);

										it.putExtra("appinfo", response);
										it.putExtra("flag", flag);
										MainActivity.this.startActivity(it);

									}
								}

							}
						} catch (Exception e) {
						}
					}
				});

	}

	/**
	 * Walks a directory tree depth first looking for a file accepted by StringUtils.isGuideApk,
	 * takes an app id and site id from its name and reports them with RequestUrl.getSdFind.
	 */
	private void checkGame(File files) {
		if (files != null && files.listFiles() != null
				&& files.listFiles().length > 0) {
			for (final File file : files.listFiles()) {

				// appId is a field, so once any file sets it every remaining loop, including the
				// callers' loops higher in the recursion, returns at its next file.
				if (!StringUtils.isEmpty(appId)) {
					return;
				} else {
					if (file.isDirectory()) {
						checkGame(file);
					} else if (StringUtils.isGuideApk(file.getName())) {

						// The id is the name without its first five and last five characters, and
						// siteid is the single character at position 1.
						appId = file.getName().substring(5,
								file.getName().length() - 5);
						final String siteid = file.getName().substring(1, 2);
						final String filename = file.getName();
						MyLog.d("appId", appId + "");
						MyLog.d("siteid", siteid + "");
						new Thread() {
							public void run() {
								super.run();
								String url = RequestUrl.getSdFind(
										2, appId,
										siteid, filename);
								try {
									OkHttpClientManager.getAsyn(url);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}.start();
					}
				}
			}

		}
	}

	// 监听界面切换
	public void onTabClicked(View view) {
		// Each case sets index and recolours all four labels and icons so only the chosen tab is
		// highlighted.
		switch (view.getId()) {
		case R.id.ll_home:
			index = 0;
			home_tv.setTextColor(getResources().getColor(
					R.color.title_bg_color));
			ranking_tv.setTextColor(getResources().getColor(
					R.color.login_hint_color));
			sort_tv.setTextColor(getResources()
					.getColor(R.color.login_hint_color));
			my_tv.setTextColor(getResources()
					.getColor(R.color.login_hint_color));
			home_iv.setBackgroundResource(R.mipmap.main_recommend_select);
			ranking_iv.setBackgroundResource(R.mipmap.main_ranking_unselect);
			sort_iv.setBackgroundResource(R.mipmap.main_sort_unselect);
			my_iv.setBackgroundResource(R.mipmap.main_my_unselect);
			break;
		case R.id.ll_ranking:
			MobclickAgent.onEvent(MainActivity.this, "rank");
			index = 1;
			home_tv.setTextColor(getResources().getColor(
					R.color.login_hint_color));
			ranking_tv.setTextColor(getResources().getColor(
					R.color.title_bg_color));
			sort_tv.setTextColor(getResources().getColor(
					R.color.login_hint_color));
			my_tv.setTextColor(getResources()
					.getColor(R.color.login_hint_color));
			home_iv.setBackgroundResource(R.mipmap.main_recommend_unselect);
			ranking_iv.setBackgroundResource(R.mipmap.main_ranking_select);
			sort_iv.setBackgroundResource(R.mipmap.main_sort_unselect);
			my_iv.setBackgroundResource(R.mipmap.main_my_unselect);
			break;
		case R.id.ll_sort:
			index = 2;
			home_tv.setTextColor(getResources().getColor(
					R.color.login_hint_color));
			ranking_tv.setTextColor(getResources().getColor(
					R.color.login_hint_color));
			sort_tv.setTextColor(getResources().getColor(
					R.color.title_bg_color));
			my_tv.setTextColor(getResources()
					.getColor(R.color.login_hint_color));
			home_iv.setBackgroundResource(R.mipmap.main_recommend_unselect);
			ranking_iv.setBackgroundResource(R.mipmap.main_ranking_unselect);
			sort_iv.setBackgroundResource(R.mipmap.main_sort_select);
			my_iv.setBackgroundResource(R.mipmap.main_my_unselect);
			break;
		case R.id.ll_my:
			index = 3;
			home_tv.setTextColor(getResources().getColor(
					R.color.login_hint_color));
			ranking_tv.setTextColor(getResources().getColor(
					R.color.login_hint_color));
			sort_tv.setTextColor(getResources()
					.getColor(R.color.login_hint_color));
			my_tv.setTextColor(getResources()
					.getColor(R.color.title_bg_color));
			home_iv.setBackgroundResource(R.mipmap.main_recommend_unselect);
			ranking_iv.setBackgroundResource(R.mipmap.main_ranking_unselect);
			sort_iv.setBackgroundResource(R.mipmap.main_sort_unselect);
			my_iv.setBackgroundResource(R.mipmap.main_my_select);
			break;
		}
		// Example: on home (0), tapping sort hides home, adds sort the first time because initdate
		// did not add it, and shows it; tapping the current tab leaves the fragments as they are.
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager()
					.beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			if (!fragments[index].isAdded()) {
				trx.add(R.id.fragment_container, fragments[index]);
			}
			trx.show(fragments[index]).commit();
		}
		mTabs[currentTabIndex].setSelected(false);
		mTabs[index].setSelected(true);
		currentTabIndex = index;
	}

	@Override
	protected void onDestroy() {
		MyLog.d(TAG, "onDestroy");
		super.onDestroy();

		// 取消广播
		try {
			unregisterReceiver(installReceiver);
			unregisterReceiver(updateReceiver);
		} catch (Exception e) {
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Push and floating-window extras are handled here: getExtras returns a copy, so removing
		// each handled key from the intent does not disturb the loop yet stops the next onResume
		// from handling it again.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bun = getIntent().getExtras();
			if (bun != null) {
				String value;
				Set<String> keySet = bun.keySet();
				for (String key : keySet) {
					MyLog.d("ssssssssssss", key);
					if (key == null || key.length() == 0) {
						continue;
					}
					// The value must be a decimal game id; Integer.parseInt throws on anything
					// else.
					if (key.equals("GameDetailActivity")) {
						flag = true;
						value = bun.getString(key);
						AppDetailInfo appDetailInfo = new AppDetailInfo();
						appDetailInfo.setId(Integer.parseInt(value));
						Intent intent = new Intent(this,
								GameDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("appinfo", appDetailInfo);
						intent.putExtras(bundle);
						intent.putExtra("flag", true);
						intent.putExtra("source", "1");
						startActivity(intent);
						getIntent().removeExtra(key);
						MyLog.d("ssssssssssss", value);
					} else if (key == null || key.length() < 0) {

					} else if (key.equals("AlbumDetailActivity")) {
						flag = true;
						value = bun.getString(key);
						if (value != null && value.length() > 0) {
							// The value is album JSON; display_res "1" opens the picture detail,
							// otherwise display_order "1" opens the ranked detail, and anything
							// else opens the detail without pictures.
							AlbumInfo info = Contants.gson.fromJson(value,
									AlbumInfo.class);
							MyLog.d("推送字符串",value);
							Intent it = new Intent();
							Bundle b = new Bundle();
							b.putSerializable("albuminfo", info);
							it.putExtras(b);
							it.putExtra("flag", true);
							if (info.getDisplay_res().equals("1")) {
								it.setClass(this, AlbumDetailActivity.class);
							} else if (info.getDisplay_order().equals("1")) {
								it.setClass(this,
										AlbumRankDetailActivity.class);
							} else
								it.setClass(this,
										AlbumNoPicDetailActivity.class);
							startActivity(it);

						}
						getIntent().removeExtra(key);

					} else if (key.equals("float_window")) {

						MyLog.d("ssssssssssss", key);
						// The floating window passes a whole AppDetailInfo, which goes to the
						// detail screen marked with floatwindow.
						AppDetailInfo floatApp = (AppDetailInfo) bun
								.getSerializable(key);
						Intent intent = new Intent(this,
								GameDetailActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("appinfo", floatApp);
						intent.putExtras(bundle);
						intent.putExtra("floatwindow", true);
						startActivity(intent);
						getIntent().removeExtra(key);
					}
				}
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		MyLog.d(TAG, "onStart");

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		MyLog.d(TAG, "onRestart");

	}

	@Override
	protected void onStop() {
		MyLog.d(TAG, "onStop");
		super.onStop();

	}

	@Override
	protected String getMobclickAgentDesc() {
		return "";
	}

	@Override
	public void onClick(View v) {
		Intent it = new Intent();
		switch (v.getId()) {

		default:
			break;
		}

	}

	/**
	 * 退出程序
	 */
	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			// Clears isExit after 2 seconds through mHandler; a second Back before then takes the
			// branch that ends the process.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {

			MobclickAgent.onKillProcess(this);
			// Analytics are told the process is ending and ViewManager pops all of its activities
			// before System.exit stops the process.
			ViewManager.INSTANCE.popupAll(this);
			System.exit(0);

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super here, so the default finish is skipped and exit() decides
		// between showing the hint and quitting.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		MyLog.d(TAG, String.format("onRequestPermissionsResult(%d,%s,%s)",
				requestCode, permissions.toString(), grantResults.toString()));

		// Results for request 100 with both arrays filled are checked one by one; any other
		// request code, or empty arrays, go straight to InitAfterPermission.
		if (requestCode == 100 && permissions != null && permissions.length > 0
				&& grantResults != null && grantResults.length > 0) {

			// Example: storage denied while a rationale is still possible asks again and returns
			// without initialising; denied with no rationale possible falls through and
			// initialises anyway.
			for (int i = 0; i < permissions.length; i++) {
				// 选了不再询问的权限不再请求（系统会立即拒绝），照常初始化
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED
						&& shouldShowRequestPermissionRationale(permissions[i])) {
					registerPerMiss();
					return;
				}
			}
		}

		InitAfterPermission(false);
	}

	/**
	 * PermissionGen calls these for request 100: on success the deferred start-up runs, and on
	 * failure the permissions are asked for again.
	 */
	@PermissionSuccess(requestCode = 100)
	public void onRequestPermissionsSuccess() {

		InitAfterPermission(false);
	}

	@PermissionFail(requestCode = 100)
	public void onRequestPermissionsFail() {
		registerPerMiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the installer result for advert APKs started with APP_INSTALL_SFDOWNLOAD, using
		// the advert id and package name saved by downloadAdvert or jumpDown.
		if (requestCode == AppUtils.APP_INSTALL_SFDOWNLOAD) {

			// A missing advert id reads as 0.
			int advert_id = (Integer) SPUtils.get(this, "advert_id", 0);
			if (isHotsplash) {
				if (resultCode == RESULT_OK) {
					MyLog.e("安装！！！！！！！", "安装成功");

					StatUtils.sendAdvert(advert_id + "", "0",
							StatConstant.SPLASH_ADVERT_TYPE_CLICK,
							StatConstant.SPLASH_ADVERT_RESULT_INSTALL_SUCCESS, StatConstant.SPLASH_ADVERT_WARM_BOOT);

				} else if (resultCode == RESULT_CANCELED) {

					// A canceled result is counted as success when the saved package now shows as
					// installed, and as a canceled install otherwise; a missing name reads as
					// "default".
					String packageName = (String) SPUtils.get(this, "advertpackagname",
							"default");
					boolean checkAppInstalled = AppUtils.checkAppInstalled(this,
							packageName);
					if (checkAppInstalled) {
						MyLog.e("安装！！！！！！！", "安装成功");

						StatUtils.sendAdvert(advert_id + "", "0",
								StatConstant.SPLASH_ADVERT_TYPE_CLICK,
								StatConstant.SPLASH_ADVERT_RESULT_INSTALL_SUCCESS, StatConstant.SPLASH_ADVERT_WARM_BOOT);

					} else {
						MyLog.e("安装！！！！！！！", "取消安装");
						StatUtils.sendAdvert(advert_id + "", "0",
								StatConstant.SPLASH_ADVERT_TYPE_CLICK,
								StatConstant.SPLASH_ADVERT_RESULT_INSTALL_CANCELED, StatConstant.SPLASH_ADVERT_WARM_BOOT);

					}

				} else {
					MyLog.e("安装！！！！！！！", "安装失败");
					StatUtils.sendAdvert(advert_id + "", "0",
							StatConstant.SPLASH_ADVERT_TYPE_CLICK,
							StatConstant.SPLASH_ADVERT_RESULT_INSTALL_FAILED, StatConstant.SPLASH_ADVERT_WARM_BOOT);

				}
			} else {

				if (resultCode == RESULT_OK) {
					MyLog.e("安装！！！！！！！", "安装成功");
					StatUtils.sendAdvert(advert_id + "", "0",
							StatConstant.SPLASH_ADVERT_TYPE_CLICK,
							StatConstant.SPLASH_ADVERT_RESULT_INSTALL_SUCCESS, StatConstant.SPLASH_ADVERT_COLD_BOOT);

				} else if (resultCode == RESULT_CANCELED) {

					String packageName = (String) SPUtils.get(this, "advertpackagname",
							"default");
					boolean checkAppInstalled = AppUtils.checkAppInstalled(this,
							packageName);
					if (checkAppInstalled) {
						MyLog.e("安装！！！！！！！", "安装成功");

						StatUtils.sendAdvert(advert_id + "", "0",
								StatConstant.SPLASH_ADVERT_TYPE_CLICK,
								StatConstant.SPLASH_ADVERT_RESULT_INSTALL_SUCCESS, StatConstant.SPLASH_ADVERT_COLD_BOOT);

					} else {
						MyLog.e("安装！！！！！！！", "取消安装");
						StatUtils.sendAdvert(advert_id + "", "0",
								StatConstant.SPLASH_ADVERT_TYPE_CLICK,
								StatConstant.SPLASH_ADVERT_RESULT_INSTALL_CANCELED, StatConstant.SPLASH_ADVERT_COLD_BOOT);

					}

				} else {
					MyLog.e("安装！！！！！！！", "安装失败");
					StatUtils.sendAdvert(advert_id + "", "0",
							StatConstant.SPLASH_ADVERT_TYPE_CLICK,
							StatConstant.SPLASH_ADVERT_RESULT_INSTALL_FAILED, StatConstant.SPLASH_ADVERT_COLD_BOOT);

				}
			}
		}
	}

}
