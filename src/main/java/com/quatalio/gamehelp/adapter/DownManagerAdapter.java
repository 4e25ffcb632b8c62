/*
 * Binds a list of AppDetailInfo entries to download-manager rows and reacts to FileDownloader
 * status events. getView looks up each app's DownloadFileInfo by app id, renders progress, sizes,
 * speed and a status-dependent label and button, and records the id in ids. Tapping the start area
 * passes the record fetched during that bind to setBackgroundOnClickListener, which starts,
 * resumes, pauses, installs or retries according to the status. The cancel area opens a confirm
 * dialog that deletes the download and its DBOperate row and drops the entry. The status callbacks
 * refresh only for ids that getView has bound, so the next bind reads fresh FileDownloader state.
 */
package com.quatalio.gamehelp.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.contans.FileDownloadStatus;
import com.brarano.listener.OnDeleteDownloadFileListener;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.defines.TaskSource;
import com.quatalio.gamehelp.dialog.OkCancleDialog;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.SPUtils;
import com.quatalio.gamehelp.utils.StatUtils;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.ZipManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载管理
 * 
 */
public class DownManagerAdapter extends BaseAdapter implements OnFileDownloadStatusListener {
	/**
	 * Used for resources, toasts, preferences, the confirm dialog and installing or unzipping.
	 */
	private Context context;
	/**
	 * getCount and getView read this list directly, and a confirmed cancel removes the entry from
	 * it before refreshing.
	 */
	public List<AppDetailInfo> downloadInfoList;
	
	/**
	 * App ids added by getView on every bind, so one id can appear several times; the paused,
	 * downloading, completed and failed callbacks refresh only when their id is in here.
	 */
	private List<Integer> ids = new ArrayList<Integer>();

	/**
	 * Last downloadSpeed reported per download id, written by onFileDownloadStatusDownloading.
	 */
	private Map<Integer, Integer> map = new HashMap<>();

	ImageLoader imageLoader;
	DisplayImageOptions options;

	public DownManagerAdapter(Context context, List<AppDetailInfo> data) {
		this.downloadInfoList = data;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		// Icons are cached in memory and on disc, scaled exactly and decoded as RGB_565; getView
		// passes these options to the shared ImageLoader instance.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).build();

	}

	/**
	 * Every refresh path ends here; the rebind that follows rereads each row's state from
	 * FileDownloader.
	 */
	public void updateShow() {
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return downloadInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer, not the AppDetailInfo; getView reads the list
		// itself.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Looks up the row's child views once per inflated row and is kept as the row's tag, so a
	 * recycled row skips findViewById.
	 */
	class ViewHolder {
		public ImageView game_icon;
		public TextView game_name;
		public ProgressBar down_progress;
		public TextView game_vetsion;
		public TextView game_number;
		public RelativeLayout game_cancle;
		public LinearLayout game_start_layout;
		public ImageView game_start;
		public TextView game_state;

		public ViewHolder(View view) {
			game_icon = (ImageView) view.findViewById(R.id.game_icon);
			game_name = (TextView) view.findViewById(R.id.game_name);
			down_progress = (ProgressBar) view.findViewById(R.id.down_progress);
			game_vetsion = (TextView) view.findViewById(R.id.game_vetsion);
			game_number = (TextView) view.findViewById(R.id.game_number);
			game_cancle = (RelativeLayout) view.findViewById(R.id.game_cancle);
			game_start_layout = (LinearLayout) view.findViewById(R.id.game_start_layout);
			game_start = (ImageView) view.findViewById(R.id.game_start);
			game_state = (TextView) view.findViewById(R.id.game_state);
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.adapter_down_manager_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final AppDetailInfo app = downloadInfoList.get(position);

		// With a maximum of 100, the value set below is a whole percentage.
		holder.down_progress.setMax(100);

		if (null != app) {
			holder.game_name.setText(app.getGame_name());
			ImageLoader.getInstance().displayImage(app.getGame_icon(), holder.game_icon, options);
			// Registers the id so the status callbacks know this app is shown.
			ids.add(app.getId());

			// Without a FileDownloader record, only the name, icon and cancel button are bound;
			// progress, state text and the start button are cleared.
			final DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(app.getId());
			if (downloadFileInfo != null) {
				double instantSpeed = Double.parseDouble(downloadFileInfo.getmInstantSpeed());
				long size = downloadFileInfo.getmDownloadedSize();
				long total = downloadFileInfo.getmFileSize();
				// Integer percentage of bytes done: 512 of 2048 gives 0.25 * 100 = 25.
				holder.down_progress.setProgress((int) (((double) size / (double) total) * 100.0));
				// The parsed speed is multiplied by 1024 before formatting, so 1.5 becomes 1536,
				// and "/S" is appended.
				String speed = StringUtils.getFormatFileSize((long) (instantSpeed * 1024)) + "/S";
				String downloaded = StringUtils.getFormatFileSize(size);
				String totalSize = StringUtils.getFormatFileSize(total);
				holder.game_vetsion.setText(downloaded + "/" + totalSize);
				holder.game_number.setText(speed);
				// 0 空-开始下载 ; 1 等待中 ; 2 暂停 ; 3 已暂停-继续 ; 4完成-安装；5失败
				switch (downloadFileInfo.getmStatus()) {
				case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
					holder.game_state.setText("下载");
					holder.game_start.setBackgroundResource(R.mipmap.fragment_down_manager_start);
					holder.down_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.gmanager_progressbar_zanting));
					holder.game_number.setText("下载");
					break;
				case FileDownloadStatus.DOWNLOAD_STATUS_WAITING:
					holder.game_state.setText("等待中");
					holder.game_start.setBackgroundResource(R.mipmap.fragment_down_manager_start);
					holder.down_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.gmanager_progressbar_zanting));
					holder.game_number.setText("等待中");

					break;
				// Only this case leaves game_number alone, so the speed text set above stays
				// visible while downloading.
				case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
					holder.game_state.setText("暂停");
					holder.game_start.setBackgroundResource(R.mipmap.fragment_down_manager_pause);
					holder.down_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.gmanager_progressbar_mini));
					break;
				case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
					holder.game_state.setText("继续");
					holder.game_start.setBackgroundResource(R.mipmap.fragment_down_manager_start);
					holder.down_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.gmanager_progressbar_zanting));
					holder.game_number.setText("已暂停");
					break;
				case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
					holder.game_state.setText("安装");
					holder.game_start.setBackgroundResource(R.mipmap.fragment_down_manager_install);
					holder.down_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.gmanager_progressbar_mini));
					holder.game_number.setText("安装");
					break;
				case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:

					holder.game_state.setText("失败");
					holder.game_start.setBackgroundResource(R.mipmap.fragment_down_manager_start);
					holder.down_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.gmanager_progressbar_zanting));
					holder.game_number.setText("失败");
					break;
				default:
					holder.game_state.setText("下载");
					holder.game_start.setBackgroundResource(R.mipmap.fragment_down_manager_start);
					holder.down_progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.gmanager_progressbar_zanting));
					holder.game_number.setText("下载");
					break;
				}

				// The listener keeps the DownloadFileInfo fetched in this bind; a later status
				// change reaches the click only after a refresh rebinds the row.
				holder.game_start_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setBackgroundOnClickListener(downloadFileInfo, app);
					}
				});
			} else {
				// 还没有下载记录：清掉复用行上一个应用的进度、状态和点击
				holder.down_progress.setProgress(0);
				holder.game_vetsion.setText("");
				holder.game_number.setText("");
				holder.game_state.setText("");
				holder.game_start.setBackgroundResource(R.mipmap.fragment_down_manager_start);
				holder.game_start_layout.setOnClickListener(null);
			}
			// Bound on every row, with or without a download record, so any entry can be removed
			// from the list.
			holder.game_cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OkCancleDialog.Builder okCancleDialog = new OkCancleDialog.Builder(context);
					okCancleDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both branches delete, remove the DBOperate row and drop the entry;
							// they differ only in using the record's id or the app's id.
							if (downloadFileInfo != null) {
								String pagtype = StringUtils.getapktype(downloadFileInfo);
								StatUtils.sendCancle(3, app.getId() + "", pagtype, downloadFileInfo.getmInstantSpeed(), StringUtils.getFormatSpeedOfS(
										downloadFileInfo.getmDownloadedSize(), downloadFileInfo.getmPastTime()));
								// Deletion is requested with no listener, so the list entry is
								// removed and redrawn without waiting for the delete to finish.
								FileDownloader.delete(downloadFileInfo.getmId(), null);
								DBOperate.getInstance().deleteDownDataById(downloadFileInfo.getmId() + "");
								downloadInfoList.remove(app);
								updateShow();

							} else {
								FileDownloader.delete(app.getId(), null);
								DBOperate.getInstance().deleteDownDataById(app.getId() + "");
								downloadInfoList.remove(app);
								updateShow();
							}
							dialog.dismiss();
						}
					});
					okCancleDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
					okCancleDialog.create().show();
				}
			});

		}

		return convertView;
	}

	/**
	 * 判断无线
	 */
	private boolean isNet() {
		// With the wifi-only preference on, or unset since it defaults to true, a connection and
		// wifi are both required; with it off any connection is enough. Each refusal shows a toast
		// and returns false.
		if ((boolean) SPUtils.get(context, SPUtils.DataKey.SET_WIFI, true)) {
			if (!NetUtils.isConnected(context)) {
				Toast.makeText(context, "网络异常！", Toast.LENGTH_SHORT).show();
				return false;
			}
			if (!NetUtils.isWifi(context)) {
				Toast.makeText(context, "请在wifi下下载！", Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			if (!NetUtils.isConnected(context)) {
				Toast.makeText(context, "网络异常！", Toast.LENGTH_SHORT).show();
				return false;
			}

		}
		return true;
	}

	/**
	 * 下载监听
	 * 
	 * @param curDownloadFileInfo
	 * @param appInfo
	 */
	private void setBackgroundOnClickListener(final DownloadFileInfo curDownloadFileInfo, final AppDetailInfo appInfo) {
		// A null record does nothing, and statuses without a case, such as waiting, fall through
		// with no action.
		if (null != curDownloadFileInfo) {
			String pagtype = StringUtils.getapktype(curDownloadFileInfo);
			switch (curDownloadFileInfo.getmStatus()) {
			/*
			 * 无下载时
			 */
			case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
				// 与继续下载一样先检查网络
				if (!isNet()) {
					return;
				}
				FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_DOWNLOAD_MANAGER);
				// Only a first start and a retry insert the DBOperate row; a resume from pause
				// does not.
				DBOperate.getInstance().insertDownData(appInfo);
				return;

			/*
			 * 暂停中
			 */
			case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
				if (isNet()) {
					FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_DOWNLOAD_MANAGER);
				}
				return;

			/*
			 * 下载中,暂停下载
			 */
			case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
				// The pause statistic is sent before pausing; pause is called with the app id,
				// while start uses the record's id.
				StatUtils.sendPause(appInfo.getId() + "", pagtype, curDownloadFileInfo.getmInstantSpeed(), TaskSource.TASK_SOURCE_DOWNLOAD_MANAGER,
						StringUtils.getFormatSpeedOfS(curDownloadFileInfo.getmDownloadedSize(), curDownloadFileInfo.getmPastTime()));
				FileDownloader.pause(appInfo.getId());
				return;
			/*
			 * 下载完成，安装
			 */
			case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
				StatUtils.sendInstall(3, appInfo.getId() + "", pagtype);
				// An apk is handed to the installer by its file directory, a zip is unpacked by
				// ZipManager, and any other file name only sends the install statistic.
				if (curDownloadFileInfo.getmFileName().endsWith(".apk")) {
					AppUtils.installApk(context, curDownloadFileInfo.getmFileDir());
					return;
				} else if (curDownloadFileInfo.getmFileName().endsWith(".zip")) {
					try {
						ZipManager.getInstance().startZip(curDownloadFileInfo, context);
					} catch (Exception e) {
						// On an exception the list refreshes here and then once more below, so the
						// row is redrawn either way.
						updateShow();
					}

					updateShow();
					return;

				}
				return;
			/*
			 * 下载失败，重新下载
			 */
			case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
				// The restart runs on both delete success and failure, so a retry proceeds even
				// when the old file cannot be removed. Like a resume, it needs isNet first.
				if (!isNet()) {
					return;
				}
				FileDownloader.delete(appInfo.getId(), new OnDeleteDownloadFileListener() {

					@Override
					public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileInfo) {
						FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_DOWNLOAD_MANAGER);
						DBOperate.getInstance().insertDownData(appInfo);
					}

					@Override
					public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo) {
						FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_DOWNLOAD_MANAGER);
						DBOperate.getInstance().insertDownData(appInfo);
					}
				});
				return;
			}
		}

	}

	@Override
	public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {

	}

	/**
	 * Unlike the other callbacks this scans downloadInfoList instead of ids, calling updateShow
	 * once for every entry whose id matches.
	 */
	@Override
	public void onFileDownloadStatusWaiting(int appId) {
		if (downloadInfoList != null && downloadInfoList.size() > 0) {
			for (int i = 0; i < downloadInfoList.size(); i++) {
				if(downloadInfoList.get(i).getId()==appId){
					updateShow();
				}
				
			}
		}

	}

	@Override
	public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, int downloadSpeed, long remainingTime) {
		// Events with no record or no id are ignored; for a shown id the reported speed is stored
		// before refreshing.
		if (null != downloadFileInfo && downloadFileInfo.getmId() != null) {
			if (ids.contains(downloadFileInfo.getmId())) {

				map.put(downloadFileInfo.getmId(), downloadSpeed);
				updateShow();

			}

		}

	}

	@Override
	public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
		if (null != downloadFileInfo && downloadFileInfo.getmId() != null) {
			if (ids.contains(downloadFileInfo.getmId())) {
				updateShow();
			}

		}

	}

	@Override
	public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
		if (null != downloadFileInfo && downloadFileInfo.getmId() != null) {
			if (ids.contains(downloadFileInfo.getmId())) {
				updateShow();
			}

		}

	}

	@Override
	public void onFileDownloadStatusFailed(int id, DownloadFileInfo downloadFileInfo, FileDownloadFailStatus failStatus) {
		// Matches on the id parameter, so it works even when the record passed in is null.
		if (ids.contains(id)) {
			updateShow();

		}
	}
}
