/*
 * Backs a list whose row 0 shows an album image and whose later rows each show one game, so row n
 * maps to dates.get(n - 1). A game row's action button takes its label and style first from
 * whether the package is installed, then from FileDownloader's record for the game id, then from
 * the item's state flag. Clicking the button launches, starts, pauses, resumes, installs, unzips
 * or retries depending on that same state. As a download status listener it updates item state
 * flags and calls notifyDataSetChanged, so visible rows are rebound with the new status.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.contans.FileDownloadFailStatus;
import com.brarano.contans.FileDownloadStatus;
import com.brarano.listener.OnDeleteDownloadFileListener;
import com.brarano.listener.OnFileDownloadStatusListener;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.defines.TaskSource;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.SPUtils;
import com.quatalio.gamehelp.utils.StatUtils;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.ZipManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;


public class AlbumDetailAdapter extends BaseAdapter implements OnFileDownloadStatusListener {

	private Context context;
	private LayoutInflater mInflater = null;
	/**
	 * Game items for rows 1 onward; getCount dereferences it, so it must not be null.
	 */
	List<AppDetailInfo> dates;
	/**
	 * Image URL shown in row 0.
	 */
	private String url;
	/**
	 * View type values must stay in the range 0 to getViewTypeCount() - 1.
	 */
	public static final int ITEM_TOP = 0;
	public static final int ITEM_COTENT = 1;
	/**
	 * Ids of game rows that have been bound, appended on every bind; callbacks refresh only for
	 * ids found here.
	 */
	private List<Integer> ids = new ArrayList<Integer>();
	ImageLoader imageLoader;
	DisplayImageOptions options;

	class ViewHolderImage {
		public ImageView item_first_ig;
	}

	/**
	 * 根据获取的不同id类型将条目分层两类
	 */

	public AlbumDetailAdapter(Context context, List<AppDetailInfo> dates, String imageurl) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.dates = dates;
		this.ids.clear();
		this.url = imageurl;
		imageLoader = ImageLoader.getInstance();
		// Requires MyApplication.onCreate to have run, or getInstance returns null.
		options = MyApplication.getInstance().getOptions();

	}

	// 数据修改更新
	public void updateShow() {
		// Rebinds all visible rows, which is how download callbacks refresh button labels and
		// percentages.
		this.notifyDataSetChanged();
	}

	/**
	 * 传入服务器获取到的数据
	 */
	public void setDate(List<AppDetailInfo> dates) {
		this.dates = dates;
		updateShow();
	}

	/**
	 * 获取整个条目的个数
	 */
	public int getCount() {
		// One extra row for the album image, e.g. 3 games give 4 rows.
		return dates.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// 第 0 行是专辑图片，游戏从第 1 行开始
		return position == 0 ? null : dates.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 根据条目位置数返回不同的条目样式
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Position 0 is ITEM_TOP and every other position is ITEM_COTENT.
		int type = getItemViewType(position);
		ViewHolder holder = null;
		ViewHolderImage imageholde = null;
		if (convertView != null && imageholde != null && holder != null) {

			switch (type) {
				case ITEM_TOP:
					imageholde = (ViewHolderImage) convertView.getTag();
					break;

				case ITEM_COTENT:
					holder = (ViewHolder) convertView.getTag();
					break;
			}
		} else {
			// Inflates the layout for the row type and stores its holder in the view tag.
			switch (type) {
				case ITEM_TOP:
					imageholde = new ViewHolderImage();
					convertView = mInflater.inflate(R.layout.fragment_rank_classicgame_image, null);
					imageholde.item_first_ig = (ImageView) convertView.findViewById(R.id.firest_item_ig);
					convertView.setTag(imageholde);
					break;

				case ITEM_COTENT:
					convertView = mInflater.inflate(R.layout.adapter_game_info_item, null);
					holder = new ViewHolder(convertView);
					convertView.setTag(holder);
					break;
			}
		}
		// Row 0 only shows the album image with the shared display options.
		if (position == 0) {
			imageLoader.displayImage(url, imageholde.item_first_ig, options);
		} else {
			// Shifted by one because of the image row; a null item leaves the row unfilled.
			if (dates.get(position - 1) != null) {
				final AppDetailInfo appInfo = dates.get(position - 1);
				if (StringUtils.isEmpty(appInfo.getGame_name())) {
					holder.game_name.setText("未知");
				} else {
					holder.game_name.setText("" + appInfo.getGame_name());
				}
				List<String> tag=appInfo.getTag();
				// All four tags are hidden first so only matched ones end up visible; strings that
				// match none of the four are ignored.
				if(tag!=null && tag.size()>0){
					holder.tag_gc.setVisibility(View.GONE);
					holder.tag_poj.setVisibility(View.GONE);
					holder.tag_dax.setVisibility(View.GONE);
					holder.tag_lib.setVisibility(View.GONE);
					for (int i=0;i<tag.size();i++){
						if(tag.get(i).equals("公测")){
							holder.tag_gc.setVisibility(View.VISIBLE);
						}else if(tag.get(i).equals("破解")){
							holder.tag_poj.setVisibility(View.VISIBLE);

						}else if(tag.get(i).equals("大型")){
							holder.tag_dax.setVisibility(View.VISIBLE);

						}else if(tag.get(i).equals("礼包")){
							holder.tag_lib.setVisibility(View.VISIBLE);

						}
					}

				}else{
					holder.tag_gc.setVisibility(View.GONE);
					holder.tag_poj.setVisibility(View.GONE);
					holder.tag_dax.setVisibility(View.GONE);
					holder.tag_lib.setVisibility(View.GONE);
				}
				// With an empty download count only the category is shown; otherwise it is the
				// category, " | " and the formatted file size.
				if (StringUtils.isEmpty(appInfo.getDownload_num())) {
					holder.game_down_number.setText(appInfo.getGame_category());
				} else {
					holder.game_down_number.setText(appInfo.getGame_category() + " | " + appInfo.getFormatFileSize());
				}

				if (StringUtils.isEmpty(appInfo.getGame_short_intro())) {
					holder.game_intro.setText("暂无简介");
				} else {
					holder.game_intro.setText("" + appInfo.getGame_short_intro());
				}
				// An empty icon URL falls back to the bundled default icon; otherwise the URL is
				// also stored as the view's tag.
				if (StringUtils.isEmpty(appInfo.getGame_icon())) {
					holder.game_icon.setImageResource(R.mipmap.default_game_icon);
				} else {
					holder.game_icon.setTag(appInfo.getGame_icon());
					ImageLoader.getInstance().displayImage(appInfo.getGame_icon(), holder.game_icon, options);
				}
				// Records the id so that progress callbacks for this game trigger a refresh.
				ids.add(appInfo.getId());
				// Null means FileDownloader holds no task for this game id.
				final DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(appInfo.getId());
				boolean isInstall = AppUtils.checkAppInstalled(context, appInfo.getPackage_name());
				// An installed package takes priority over any download record, so the button
				// offers launch.
				if (isInstall) {
					holder.game_down.setText("启动");
					holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
					holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
				} else {
					if (downloadFileInfo != null) {
						switch (downloadFileInfo.getmStatus()) {
							case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
								// 普通
								holder.game_down.setText("下载");
								holder.game_down.setBackgroundResource(R.drawable.xiazai_selector);
								holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
								break;

							case FileDownloadStatus.DOWNLOAD_STATUS_WAITING:
								// 等待中
								holder.game_down.setText("等待中");
								holder.game_down.setBackgroundResource(R.drawable.dengdai_selector);
								holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_dd_color));

								break;

							case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
								// 下载中
								int percent = (int) (downloadFileInfo.getmDownloadedSize() * 100L / downloadFileInfo.getmFileSize());
								holder.game_down.setText(percent + "%");
								holder.game_down.setBackgroundResource(R.drawable.xiazai_selector);
								holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
								break;

							case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
								// 暂停
								holder.game_down.setText("继续");
								holder.game_down.setBackgroundResource(R.drawable.jixu_selector);
								holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_zt_color));
								break;



							case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
								// A completed download that ZipManager still reports as a zip job
								// shows the installing label; otherwise it offers install.
								DownloadFileInfo zipApp = ZipManager.getInstance().getZipApp(downloadFileInfo);
								if (zipApp != null) {
									holder.game_down.setText("安装中");
									holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
									holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
								} else {
									// 下载完成(是否安装)
									holder.game_down.setText("安装");
									holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
									holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
								}
								break;

							case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
								// 失败
								holder.game_down.setText("失败");
								holder.game_down.setBackgroundResource(R.drawable.chongshi_selector);
								holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_cs_color));
								break;


						}
					} else {
						// With no record, state 1, set by the waiting callback, shows the waiting
						// label and any other state shows download.
						if (appInfo.getState() == 1) {
							holder.game_down.setText("等待中");
							holder.game_down.setBackgroundResource(R.drawable.dengdai_selector);
							holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_dd_color));
						} else {
							holder.game_down.setText("下载");
							holder.game_down.setBackgroundResource(R.drawable.xiazai_selector);
							holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
						}
					}
				}

				// The handler acts on downloadFileInfo as fetched when this row was bound, not as
				// fetched at click time.
				holder.game_down.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FileDownloader.getDownloadFile(appInfo.getId());
						// An empty download address only shows a toast.
						if (StringUtils.isEmpty(appInfo.getDownload_address())) {
							Toast.makeText(context, "下载地址为空！", Toast.LENGTH_SHORT).show();
						} else {
							// 已安装 启动
							boolean isInstall = AppUtils.checkAppInstalled(context, appInfo.getPackage_name());
							// Launch failures are printed and otherwise ignored.
							if (isInstall) {
								try {
									AppUtils.openApk(context, appInfo.getPackage_name());

								} catch (Exception e) {
									e.printStackTrace();
								}

							} else {
								// Clicks are ignored while the item is in waiting state 1.
								if (appInfo.getState() != 1) {
									// First download: after the network check passes it sends the
									// start statistic, starts the task with the list source, and
									// records the item in the database.
									if (downloadFileInfo == null) {
										if (isNet()) {
											StatUtils.sendStart(1, appInfo.getId() + "", TaskSource.TASK_SOURCE_LIST, "0", "0");
											FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(),TaskSource.TASK_SOURCE_LIST);
											DBOperate.getInstance().insertDownData(appInfo);
										}
									} else {
										//判断是否是解压缩
										DownloadFileInfo zipApp = ZipManager.getInstance().getZipApp(downloadFileInfo);
										// While extraction is running, the click only relabels the
										// clicked view.
										if (zipApp != null) {
											((TextView) v).setText("安装中");
											((TextView) v).setBackgroundResource(R.drawable.qidong_selector);
											((TextView) v).setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
										} else {
											// Any other existing record is handled according to
											// its download status.
											setBackgroundOnClickListener(downloadFileInfo, appInfo);
										}

									}
								}
							}
						}
					}
				});
			}

		}
		return convertView;
	}

	/**
	 * 判断网络
	 */
	private boolean isNet() {
		// A missing setting defaults to Wi-Fi-only. The method returns true only when connected
		// and, in Wi-Fi-only mode, on Wi-Fi. For example, Wi-Fi-only on mobile data shows the
		// Wi-Fi toast and returns false.
		Boolean wifiOnly = (Boolean) SPUtils.get(context, SPUtils.DataKey.SET_WIFI, true);
		if (wifiOnly) {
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
	 * 判断条目位置 返回响应的条目种类
	 */
	public int getItemViewType(int position) {
		return position == 0 ? ITEM_TOP : ITEM_COTENT;
	}

	/**
	 * 定义返回不同条目布局的个数
	 */
	public int getViewTypeCount() {

		// Two layouts, matching ITEM_TOP and ITEM_COTENT.
		return 2;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflation.
	 */
	final class ViewHolder {
		public ImageView game_icon;
		public TextView game_name;
		public TextView game_down_number;
		public TextView game_intro;
		public TextView game_down;
		public TextView tag_gc;
		public TextView tag_poj;
		public TextView tag_dax;
		public TextView tag_lib;

		public ViewHolder(View convertView) {
			game_icon = (ImageView) convertView.findViewById(R.id.game_icon);
			game_name = (TextView) convertView.findViewById(R.id.game_name);
			tag_gc= (TextView) convertView.findViewById(R.id.tag_gc);
			tag_poj= (TextView) convertView.findViewById(R.id.tag_poj);
			tag_lib= (TextView) convertView.findViewById(R.id.tag_lib);
			tag_dax= (TextView) convertView.findViewById(R.id.tag_dax);

			game_down_number = (TextView) convertView.findViewById(R.id.game_down_number);
			game_intro = (TextView) convertView.findViewById(R.id.game_intro);
			game_down = (TextView) convertView.findViewById(R.id.game_down);
		}
	}

	/**
	 * 判断是否存在下载对象 进入点击监听对应状态事件
	 */
	private void setBackgroundOnClickListener(final DownloadFileInfo  curDownloadFileInfo, final AppDetailInfo appInfo) {
		// A null record does nothing.
		if (curDownloadFileInfo != null) {
			// Package type passed to the pause and install statistics.
			final String pagtype = StringUtils.getapktype(curDownloadFileInfo);
			int status = curDownloadFileInfo.getmStatus();
			switch (status) {
				// Default status starts the task again after a network check and records the item
				// in the database.
				case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
					// 普通
					// 可以开始下载（与继续下载一样先检查网络）
					if (!isNet()) {
						break;
					}
					FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
					DBOperate.getInstance().insertDownData(appInfo);
					break;

				// Reports the instant speed and an average speed derived from downloaded size and
				// elapsed time before pausing.
				case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
					// 下载中
					// 可以暂停
					StatUtils.sendPause(appInfo.getId() + "", pagtype, curDownloadFileInfo.getmInstantSpeed(), TaskSource.TASK_SOURCE_LIST,
							StringUtils.getFormatSpeedOfS(curDownloadFileInfo.getmDownloadedSize(),
									curDownloadFileInfo.getmPastTime()));
					FileDownloader.pause(appInfo.getId());
					break;

				// Resuming rechecks the network but adds no database entry.
				case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
					// 暂停
					// 可以开始下载
					if (isNet()) {
						FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
					}
					break;

				// Sends the install statistic, then installs an .apk from its directory or starts
				// extraction for a .zip; other extensions only send the statistic.
				case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
					// 下载完成
					StatUtils.sendInstall(3, appInfo.getId() + "", pagtype);
					if (curDownloadFileInfo.getmFileName().endsWith(".apk")) {
						AppUtils.installApk(context, curDownloadFileInfo.getmFileDir());
					} else if (curDownloadFileInfo.getmFileName().endsWith(".zip")) {
						try {
							ZipManager.getInstance().startZip(curDownloadFileInfo, context);
						} catch (Exception e) {
							updateShow();
						}
						// Refreshes on success or failure so the row picks up the installing label
						// or falls back to install.
						updateShow();
					}
					break;

				// Retry deletes the old task and restarts from the stored URL in both delete
				// callbacks, so a failed delete still leads to a new download.
				case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
					// 失败，检查网络后删除并重新下载
					if (!isNet()) {
						break;
					}
					FileDownloader.delete(appInfo.getId(), new OnDeleteDownloadFileListener() {

						@Override
						public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileInfo) {
							FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
							DBOperate.getInstance().insertDownData(appInfo);
						}

						@Override
						public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo) {

							FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
							DBOperate.getInstance().insertDownData(appInfo);
						}
					});
					break;

				default:
					break;
			}
		}
	}

	/*
		回调状态
		*/
	@Override
	public void onFileDownloadStatusWaiting(int appId) {
		// Marks every item with the matching id as waiting (state 1) and refreshes once per match.
		if (dates != null && dates.size() > 0) {
			for (int i = 0; i < dates.size(); i++) {
				if (dates.get(i).getId() ==appId) {
					dates.get(i).setState(1);
					updateShow();
				}
			}
		}

	}

	@Override
	public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {
		// Clears the waiting state once the task is prepared, but only for items that have a
		// download address.
		if (dates != null && dates.size() > 0 && downFileInfo != null) {
			for (int i = 0; i < dates.size(); i++) {
				if (!StringUtils.isEmpty(dates.get(i).getDownload_address())) {
					if (dates.get(i).getId() ==downFileInfo.getmId()) {
						dates.get(i).setState(0);
						updateShow();
					}
				}
			}
		}
	}

	@Override
	public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, int downloadSpeed, long remainingTime) {
		// Progress callbacks redraw only when this adapter has bound the id, which keeps
		// percentages current.
		if (downloadFileInfo != null && downloadFileInfo.getmId() != null) {
			if (ids.contains(downloadFileInfo.getmId())) {
				updateShow();
			}
		}
	}

	@Override
	public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
		if (downloadFileInfo != null && downloadFileInfo.getmId() != null) {
			if (ids.contains(downloadFileInfo.getmId())) {
				updateShow();
			}
		}
	}

	@Override
	public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
		if (downloadFileInfo != null && downloadFileInfo.getmId() != null) {
			if (ids.contains(downloadFileInfo.getmId())) {
				updateShow();
			}
		}

	}

	@Override
	public void onFileDownloadStatusFailed(int id, DownloadFileInfo downloadFileInfo, FileDownloadFailStatus failStatus) {
		// Resets matching items to state 0 so the row stops showing waiting, then refreshes to
		// display the failed status.
		if (ids.contains(id)) {

			if (dates != null && dates.size() > 0) {
				for (int i = 0; i < dates.size(); i++) {
					if (dates.get(i).getId() ==id) {
						dates.get(i).setState(0);
					}
				}
			}
			updateShow();
		}
	}
}
