/*
 * Shows one game from the Intent and drives its download through FileDownloader. onCreate
 * registers this activity as a status listener, and each status callback just calls refresh, which
 * recomputes the button text and progress from the installed state and the download record for the
 * game's id. When the game is known, showGame starts a download unless the app is installed or a
 * record already exists. Without a game the failure view appears, and its retry button fetches the
 * details using the params string from the Intent. What the button does depends on the same state
 * that refresh shows.
 */
package com.quatalio.gamehelp.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.contans.FileDownloadStatus;
import com.brarano.listener.OnDeleteDownloadFileListener;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatalio.gamehelp.BaseActivity;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.defines.TaskSource;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.StatUtils;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.ZipManager;
import com.squareup.okhttp.Request;

/**
 * 单个游戏的下载页:网页链接或渠道包首次启动时打开，显示游戏并下载，获取失败时显示重试
 */
public class DownLoadGameActivity extends BaseActivity implements View.OnClickListener, OnFileDownloadStatusListener {

	protected static final String TAG = "DownLoadGameActivity";

	/**
	 * Null until it is supplied by the Intent or a successful retry; refresh and onDownClick
	 * return early while it is null.
	 */
	private AppDetailInfo appInfo;
	/**
	 * The query suffix appended to URL_GAME_DETAIL when retrying.
	 */
	private String params;
	/**
	 * The source value passed to FileDownloader and to the statistics calls for every start from
	 * this screen.
	 */
	private int taskSource;
	private ImageView game_icon;
	private TextView game_name, game_intro, game_down;
	private ProgressBar down_progress;
	private LinearLayout faile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_game);
		findViewById(R.id.download_game_back).setOnClickListener(this);
		findViewById(R.id.search_update_again).setOnClickListener(this);
		game_icon = (ImageView) findViewById(R.id.game_icon);
		game_name = (TextView) findViewById(R.id.game_name);
		game_intro = (TextView) findViewById(R.id.game_intro);
		game_down = (TextView) findViewById(R.id.game_down);
		down_progress = (ProgressBar) findViewById(R.id.down_progress);
		faile = (LinearLayout) findViewById(R.id.faile);
		game_down.setOnClickListener(this);
		appInfo = (AppDetailInfo) getIntent().getSerializableExtra("appinfo");
		params = getIntent().getStringExtra("params");
		// 网页链接来源为1，渠道包首次启动来源为6
		taskSource = getIntent().getIntExtra("taskSource", "FRIST_APK".equals(getIntent().getStringExtra("flag")) ? TaskSource.TASK_SOURCE_GAME_CHANNEL : TaskSource.TASK_SOURCE_WEB);
		// The listener is registered before any download can start, so the very first status
		// change already reaches refresh.
		FileDownloader.registerDownloadStatusListener(this);
		if (appInfo == null) {
			faile.setVisibility(View.VISIBLE);
		} else {
			showGame(true);
		}
	}

	private void showGame(boolean autoStart) {
		faile.setVisibility(View.GONE);
		ImageLoader.getInstance().displayImage(appInfo.getGame_icon(), game_icon, MyApplication.getInstance().getOptions());
		game_name.setText(appInfo.getGame_name());
		game_intro.setText(appInfo.getGame_short_intro());
		// Auto-start happens only when the app is not installed and FileDownloader has no record
		// for this id, so reopening the screen shows the existing download instead of starting a
		// second one.
		if (autoStart && !AppUtils.checkAppInstalled(this, appInfo.getPackage_name())
				&& FileDownloader.getDownloadFile(appInfo.getId()) == null) {
			startDownload();
		}
		refresh();
	}

	private void startDownload() {
		// The statistics event is sent before the download starts, and the database row is written
		// afterwards from the same appInfo.
		StatUtils.sendStart(1, appInfo.getId() + "", taskSource, "0", "0");
		FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(), taskSource);
		DBOperate.getInstance().insertDownData(appInfo);
	}

	private void getGameInfo() {
		OkHttpClientManager.getAsyn(RequestUrl.URL_GAME_DETAIL + params,
				new OkHttpClientManager.ResultCallback<AppDetailInfo>() {
					@Override
					public void onError(Request request, Exception e) {
						faile.setVisibility(View.VISIBLE);
					}

					@Override
					public void onResponse(AppDetailInfo response) {
						// A response whose id is 0 is handled like a failure and shows the retry
						// view.
						if (response != null && response.getId() != 0) {
							appInfo = response;
							showGame(true);
						} else {
							faile.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * 按下载状态显示按钮和进度
	 */
	private void refresh() {
		if (appInfo == null) {
			return;
		}
		// Installed takes priority over any download record, so the button offers launching even
		// if a finished file remains.
		if (AppUtils.checkAppInstalled(this, appInfo.getPackage_name())) {
			game_down.setText("启动");
			return;
		}
		DownloadFileInfo info = FileDownloader.getDownloadFile(appInfo.getId());
		if (info == null) {
			game_down.setText("下载");
			down_progress.setProgress(0);
			return;
		}
		// Progress is downloaded times 100 divided by size in long arithmetic, then cast to int:
		// 512 of 2048 bytes gives 25. A size of 0 or less leaves the bar where it was and avoids
		// dividing by zero.
		if (info.getmFileSize() > 0) {
			down_progress.setProgress((int) (info.getmDownloadedSize() * 100 / info.getmFileSize()));
		}
		switch (info.getmStatus()) {
			case FileDownloadStatus.DOWNLOAD_STATUS_WAITING:
				game_down.setText("等待中");
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
				// Shows the percentage just placed on the bar, so a record of unknown size shows
				// the earlier value.
				game_down.setText(down_progress.getProgress() + "%");
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
				game_down.setText("继续");
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
				game_down.setText("安装");
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
				game_down.setText("失败");
				break;
			default:
				game_down.setText("下载");
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.download_game_back:
				back();
				break;
			case R.id.search_update_again:
				getGameInfo();
				break;
			case R.id.game_down:
				onDownClick();
				break;
			default:
				break;
		}
	}

	private void onDownClick() {
		if (appInfo == null) {
			return;
		}
		// An installed app is launched instead; a launch failure is only printed.
		if (AppUtils.checkAppInstalled(this, appInfo.getPackage_name())) {
			try {
				AppUtils.openApk(this, appInfo.getPackage_name());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		DownloadFileInfo info = FileDownloader.getDownloadFile(appInfo.getId());
		// No record yet, so this takes the same path as the automatic start, including the
		// statistics event and the database row.
		if (info == null) {
			startDownload();
			return;
		}
		switch (info.getmStatus()) {
			// Default and paused both resume from the stored url and id, while downloading pauses,
			// so the button toggles between the two states.
			case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
			case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
				FileDownloader.start(info.getmUrl(), info.getmId(), taskSource);
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
				FileDownloader.pause(info.getmId());
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
				// The install statistic is sent before installing. Zip downloads go to ZipManager;
				// any other file is installed as an apk from its stored path.
				StatUtils.sendInstall(3, appInfo.getId() + "", StringUtils.getapktype(info));
				try {
					if (info.getmFileName().endsWith(".zip")) {
						ZipManager.getInstance().startZip(info, this);
					} else {
						AppUtils.installApk(this, info.getmFileDir());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
				// A failed record is deleted and then the download restarts; both delete callbacks
				// call startDownload, so the restart happens whether the delete succeeds or not.
				FileDownloader.delete(info.getmId(), new OnDeleteDownloadFileListener() {
					@Override
					public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted) {
						startDownload();
					}

					@Override
					public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo) {
						startDownload();
					}
				});
				break;
			default:
				break;
		}
	}

	@Override
	public void onFileDownloadStatusWaiting(int appId) {
		// Every callback ignores which file changed and only redraws from this game's record, so
		// events for other downloads just repeat the same display.
		refresh();
	}

	@Override
	public void onFileDownloadPrepared(DownloadFileInfo downloadFileInfo) {
		refresh();
	}

	@Override
	public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, int downloadSpeed, long remainingTime) {
		refresh();
	}

	@Override
	public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
		refresh();
	}

	@Override
	public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
		refresh();
	}

	@Override
	public void onFileDownloadStatusFailed(int appId, DownloadFileInfo downloadFileInfo, FileDownloadFailStatus failStatus) {
		refresh();
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so that no download callback reaches this activity
		// after it ends.
		FileDownloader.unregisterDownloadStatusListener(this);
		super.onDestroy();
	}

	@Override
	protected String getMobclickAgentDesc() {
		return "游戏下载";
	}
}
