/*
 * Backs a ranking list with a header image at position 0 and one numbered row per app after it;
 * each row carries a button whose label and action follow the app's install and download state.
 * getView reads that state again from the install check, FileDownloader and ZipManager on every
 * bind, so most changes only need a refresh through updateShow. The adapter also receives download
 * status callbacks: the waiting, prepared and failed events write a state flag onto the matching
 * bean, and the other events refresh only when the download id is among the ids recorded during
 * binding. A button tap either starts a first download directly or passes the current download
 * record to setBackgroundOnClickListener.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.quatalio.gamehelp.bean.RankAppInfo;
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

public class RankNewGameAdapter extends BaseAdapter implements OnFileDownloadStatusListener{


		private LayoutInflater mInflater = null;

		RankAppInfo dates;

		// 存放APPID
		private List<Integer> ids = new ArrayList<Integer>();
		private Context context;
		ImageLoader imageLoader;
		DisplayImageOptions options;

		
		public RankNewGameAdapter(Context context, RankAppInfo dates) {
			if (context != null) {
				this.mInflater = LayoutInflater.from(context);
			}
			this.context = context;
			this.dates = dates;
			ids.clear();
			this.imageLoader = ImageLoader.getInstance();
			options = MyApplication.getInstance().getOptions();
		}

		@Override
		public int getCount() {
			// One extra slot is added for the header: a list of 10 apps gives 11 positions, and
			// position p shows list item p - 1. With no list there is no header either.
			return dates != null && dates.getList()!=null ? dates.getList().size()+1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	    @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	        // With two view types declared, the recycler hands back a convertView that was
	        // inflated for the same type, which is what makes the tag casts below match.
	        final int type = getItemViewType(position);
	        ViewHolder holder = null;
	        ViewHolderImage imageholde = null;
			if (convertView == null) {
	            switch (type) {
	            case ITEM_TOP:
	                 imageholde  = new ViewHolderImage();
	                convertView = mInflater.inflate(
	                        R.layout.fragment_rank_classicgame_image, null);
	                imageholde.item_first_ig = (ImageView) convertView.findViewById(R.id.firest_item_ig);
	                
	                convertView.setTag(imageholde);
	                break;
	            case ITEM_CONTENT:
	                holder = new ViewHolder();
					convertView = mInflater.inflate(
							R.layout.adapter_rank_newgame_item, null);
					holder.game_icon = (ImageView) convertView
							.findViewById(R.id.mygift_icon);
					holder.game_name = (TextView) convertView
							.findViewById(R.id.mygift_name);
					holder.game_numb = (TextView) convertView
							.findViewById(R.id.rank_numb);
					holder.game_type = (TextView) convertView
							.findViewById(R.id.mygift_time);
					holder.tag_gc = (TextView) convertView
							.findViewById(R.id.tag_gc);
					holder.tag_poj = (TextView) convertView
							.findViewById(R.id.tag_poj);
					holder.tag_lib = (TextView) convertView
							.findViewById(R.id.tag_lib);
					holder.tag_dax = (TextView) convertView
							.findViewById(R.id.tag_dax);
					holder.game_describe = (TextView) convertView
							.findViewById(R.id.mygift_kuaiba);
					holder.game_down = (TextView) convertView
							.findViewById(R.id.game_update);
					holder.click = (LinearLayout) convertView
							.findViewById(R.id.click);
					holder.line = convertView.findViewById(R.id.rank_new_game_line);
	                convertView.setTag(holder);
	                break;
	            }
	            
		
			} else {
	            switch (type) {
	            case ITEM_TOP:
	                imageholde = (ViewHolderImage) convertView.getTag();
	                break;
	            case ITEM_CONTENT:
	                holder = (ViewHolder) convertView.getTag();
	                break;
	            }
			}

			// 初始化赋值
	        if(position==0){
	        	 // Position 0 is the header. A reply without a head leaves its image empty.
	        	 if (dates.getHead() != null)
	        	 ImageLoader.getInstance().displayImage(
						dates.getHead().getRes_url(), imageholde.item_first_ig, options);
	        }else{
			// Positions 1 to 3 show a medal image instead of a number. The last row drops the
			// divider: with 20 apps, position 20 shows "20" and hides the line. The medal checks
			// come first, so in a list of 3 or fewer apps the last row keeps its line.
			if (position == 1) {
				
				holder.game_numb.setText("");
				holder.game_numb.setBackgroundResource(R.mipmap.one);
				holder.line.setVisibility(View.VISIBLE);
			}else if(position == 2){
				
				holder.game_numb.setText("");
				holder.game_numb.setBackgroundResource(R.mipmap.two);
				holder.line.setVisibility(View.VISIBLE);
			}else if(position == 3){
				
				holder.game_numb.setText("");
				holder.game_numb.setBackgroundResource(R.mipmap.three);
				holder.line.setVisibility(View.VISIBLE);
				
			}else if (position == dates.getList().size()) {
				// Background 0 clears a medal that a recycled row may still carry from positions 1
				// to 3.
				holder.game_numb.setText(position+"");
	            holder.game_numb.setBackgroundResource(0);
	            holder.line.setVisibility(View.GONE);
				
			}else {
				holder.game_numb.setText(position+"");
	            holder.game_numb.setBackgroundResource(0);
	            holder.line.setVisibility(View.VISIBLE);
			}
			
			final AppDetailInfo appInfo = dates.getList().get(position-1);
			holder.game_name.setText(appInfo.getGame_name() + "");
			List<String> tag = appInfo.getTag();
			// All four badges are hidden first so a recycled row does not keep badges from its
			// previous app; each matching tag label then shows its own badge, and unknown labels
			// are ignored.
			if (tag != null && tag.size() > 0) {
				holder.tag_gc.setVisibility(View.GONE);
				holder.tag_poj.setVisibility(View.GONE);
				holder.tag_dax.setVisibility(View.GONE);
				holder.tag_lib.setVisibility(View.GONE);

				for (int i = 0; i < tag.size(); i++) {
					if (tag.get(i).equals("公测")) {
						holder.tag_gc.setVisibility(View.VISIBLE);

					} else if (tag.get(i).equals("破解")) {

						holder.tag_poj.setVisibility(View.VISIBLE);
					} else if (tag.get(i).equals("大型")) {

						holder.tag_dax.setVisibility(View.VISIBLE);
					} else if (tag.get(i).equals("礼包")) {
						holder.tag_lib.setVisibility(View.VISIBLE);
					}
				}

			} else {

				holder.tag_gc.setVisibility(View.GONE);
				holder.tag_poj.setVisibility(View.GONE);
				holder.tag_dax.setVisibility(View.GONE);
				holder.tag_lib.setVisibility(View.GONE);

			}
			holder.game_type.setText(appInfo.getGame_category() + " | "
					+ appInfo.getFormatFileSize());
			holder.game_describe.setText(appInfo.getGame_short_intro());
			ImageLoader.getInstance().displayImage(appInfo.getGame_icon(),
					holder.game_icon, options);
			// Recorded on every bind so that later status callbacks for this id trigger a refresh.
			ids.add(appInfo.getId());
			// Captured at bind time for the click listener, which fetches the record again before
			// acting because the status may have changed since.
			final DownloadFileInfo downloadFileInfo = FileDownloader
					.getDownloadFile(appInfo.getId());
			boolean isInstall = AppUtils.checkAppInstalled(context,
					appInfo.getPackage_name());
			// An installed package takes precedence over any download record, so the button offers
			// launch even when a finished download still exists.
			if (isInstall) {
				holder.game_down.setText("启动");
				holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
				holder.game_down.setTextColor(context.getResources().getColor(
						R.color.down_game_qd_color));
			} else {
				if (downloadFileInfo != null) {
					// Label, background and text colour are set together for each status; a status
					// not listed here leaves whatever the recycled view last showed.
					switch (downloadFileInfo.getmStatus()) {
					case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
						holder.game_down.setText("下载");
						holder.game_down.setBackgroundResource(R.drawable.xiazai_selector);
						holder.game_down.setTextColor(context.getResources()
								.getColor(R.color.down_game_xz_color));
						break;
					case FileDownloadStatus.DOWNLOAD_STATUS_WAITING:

						holder.game_down.setText("等待中");
						holder.game_down.setBackgroundResource(R.drawable.dengdai_selector);
						holder.game_down.setTextColor(context.getResources()
								.getColor(R.color.down_game_dd_color));
						
						
						break;

					case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:

						// Multiplying by 100L keeps the arithmetic in long: 3,000,000 of
						// 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25, shown as 25%.
						int progress = (int) (downloadFileInfo
								.getmDownloadedSize() * 100L / downloadFileInfo
								.getmFileSize());
						holder.game_down.setText(progress
								+ "%");
						holder.game_down.setBackgroundResource(R.drawable.xiazai_selector);
						holder.game_down.setTextColor(context.getResources()
								.getColor(R.color.down_game_xz_color));
						
						
					
						
						
						break;
					case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
						
						holder.game_down.setText("继续");
						holder.game_down.setBackgroundResource(R.drawable.jixu_selector);
						holder.game_down.setTextColor(context.getResources()
								.getColor(R.color.down_game_zt_color));
						
						
						
						
						break;

					case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
						
						// A ZipManager entry for this record means the archive is still being
						// unpacked, so the button shows the installing label instead of offering
						// install.
						if (ZipManager.getInstance().getZipApp(downloadFileInfo) != null) {// 压缩中
							holder.game_down.setText("安装中");
							holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
							holder.game_down.setTextColor(context.getResources()
									.getColor(R.color.down_game_qd_color));
							
						} else {
							
							
							holder.game_down.setText("安装");
							holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
							holder.game_down.setTextColor(context.getResources()
									.getColor(R.color.down_game_qd_color));
							
						}
						break;

					case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
						holder.game_down.setText("失败");
						holder.game_down.setBackgroundResource(R.drawable.chongshi_selector);
						holder.game_down.setTextColor(context.getResources()
								.getColor(R.color.down_game_cs_color));
						
						break;

					}
				} else {
					// No download record exists yet: state 1, set by onFileDownloadStatusWaiting,
					// shows the waiting label until the downloader creates the record.
					if (appInfo.getState() == 1) {
						holder.game_down.setText("等待中");
						holder.game_down.setBackgroundResource(R.drawable.dengdai_selector);
						holder.game_down.setTextColor(context.getResources()
								.getColor(R.color.down_game_dd_color));
					} else {
						holder.game_down.setText("下载");
						holder.game_down.setBackgroundResource(R.drawable.xiazai_selector);
						holder.game_down.setTextColor(context.getResources()
								.getColor(R.color.down_game_xz_color));
					}
				}
			}
			holder.game_down.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Checks run in this order: missing address, installed app, waiting flag, then
					// download record.
					if (StringUtils.isEmpty(appInfo.getDownload_address())) {
						Toast.makeText(context, "下载地址为空！", Toast.LENGTH_SHORT)
								.show();
					} else {
						boolean isInstall = AppUtils.checkAppInstalled(
								context, appInfo.getPackage_name());
						if (isInstall) {
							try {

								AppUtils.openApk(context,
										appInfo.getPackage_name());
							} catch (Exception e) {

								e.printStackTrace();
							}
						} else {
							// A queued app ignores taps until onFileDownloadPrepared or a failure
							// callback resets its state to 0.
							if (appInfo.getState() == 1) {

							} else {
								if (downloadFileInfo == null) {
									// A first download is reported to the stats, started with the
									// list task source and stored in the local database; when
									// isNet refuses, it shows its own toast and nothing starts.
									if (isNet()) {
										StatUtils.sendStart(1,
												appInfo.getId() + "", TaskSource.TASK_SOURCE_LIST, "0",
												"0");
										FileDownloader.start(
												appInfo.getDownload_address(),
												appInfo.getId(), TaskSource.TASK_SOURCE_LIST);
										DBOperate.getInstance().insertDownData(
												appInfo);

									}
								} else {
									// While the archive is unpacking, a tap only rewrites the
									// tapped view's label and restarts nothing.
									if (ZipManager.getInstance().getZipApp(
											downloadFileInfo) != null) {// 压缩中
										((TextView) v).setText("安装中");
										((TextView) v).setBackgroundResource(R.drawable.qidong_selector);
										((TextView) v).setTextColor(context.getResources()
												.getColor(R.color.down_game_qd_color));
									} else {

										// Fetched again so that the action matches the current
										// status rather than the one seen at bind time.
										DownloadFileInfo mDownloadFileInfo = FileDownloader
												.getDownloadFile(appInfo.getId());
										setBackgroundOnClickListener(
												mDownloadFileInfo, appInfo);
									}
								}
							}
						}
					}
				}
			});
	        }
			return convertView;
		}
	   
		/**
		 * getItemViewType returns only these two values, which stay below ITEM_TYPE_COUNT as the
		 * list's view recycling requires.
		 */
		private static final int ITEM_TYPE_COUNT = 2;
	    public static final int ITEM_TOP = 0;
	    public static final int ITEM_CONTENT = 1;
		class ViewHolderImage{
	    	 public ImageView item_first_ig;
	    	
	    }
	    class ViewHolder {
			public ImageView game_icon;
			public TextView game_name;
			public TextView game_numb;
			public TextView game_type;
			public TextView game_describe;
			public TextView game_down;
			public LinearLayout click;
			public TextView tag_gc;
			public TextView tag_poj;
			public TextView tag_lib;
			public TextView tag_dax;
			public View line;

		}

		/**
		 * 判断网络是否连接及是否设置WiFi下下载
		 * @return true 当前网络可以下载
		 */
		private boolean isNet() {
			boolean isNetState;
			// The Wi-Fi-only preference defaults to true when the key was never written, so mobile
			// data is refused until the user turns the preference off.
			boolean setWifi = (Boolean) SPUtils.get(context, SPUtils.DataKey.SET_WIFI, true);
			// Each refusal shows a toast naming the reason, so callers only need to skip their
			// action on false.
			if (setWifi) {
				if (!NetUtils.isConnected(context)) {
					isNetState = false;
					Toast.makeText(context, "网络异常！", Toast.LENGTH_SHORT).show();
				}else if(!NetUtils.isWifi(context)){
					isNetState = false;
					Toast.makeText(context, "请在wifi下下载！", Toast.LENGTH_SHORT).show();
				}else {
					isNetState = true;
				}
			}else {
				if (!NetUtils.isConnected(context)) {
					isNetState = false;
					Toast.makeText(context, "网络异常！", Toast.LENGTH_SHORT).show();
				}else {
					isNetState = true;
				}
			}
			return isNetState;
		}
		
		@Override
		public int getItemViewType(int position) {
	        if (position == 0) {
	            return ITEM_TOP;
	        }
	        return ITEM_CONTENT;
	    } 

	    @Override
	    public int getViewTypeCount() {
	        return ITEM_TYPE_COUNT;
	    }
		/**
		 * A refresh reruns getView for the visible rows, which reads download and install state
		 * again.
		 */
		private void updateShow() {

			notifyDataSetChanged();

		}
		// 下载按钮单击处理
		private void setBackgroundOnClickListener(
				final DownloadFileInfo curDownloadFileInfo,
				final AppDetailInfo appInfo) {
			// Maps the current status to its next step: start, pause, resume, install or retry.
			if (curDownloadFileInfo != null) {// 此时不为空
				String pagtype = StringUtils.getapktype(curDownloadFileInfo);
				switch (curDownloadFileInfo.getmStatus()) {
				case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
					FileDownloader.start(curDownloadFileInfo.getmUrl(),
							curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
					DBOperate.getInstance().insertDownData(appInfo);

					break;
				case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
					// The pause stat is built from the record as it was captured before the pause
					// call.
					StatUtils.sendPause(appInfo.getId() + "", pagtype,
							curDownloadFileInfo.getmInstantSpeed(), TaskSource.TASK_SOURCE_LIST,
							StringUtils.getFormatSpeedOfS(
									curDownloadFileInfo.getmDownloadedSize(),
									curDownloadFileInfo.getmPastTime()));
					FileDownloader.pause(appInfo.getId());

					break;
				// Resuming goes through isNet, unlike the default-state start above, and inserts
				// no database row.
				case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
					if (isNet()) {
						FileDownloader.start(curDownloadFileInfo.getmUrl(),
								curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
					}
					break;

				case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
					StatUtils.sendInstall(3, appInfo.getId() + "", pagtype);
					// Only names ending in .apk or .zip are acted on; any other completed file
					// only sends the install stat.
					if (curDownloadFileInfo.getmFileName().endsWith(".apk")) {
						AppUtils.installApk(context,
								curDownloadFileInfo.getmFileDir());

					} else if (curDownloadFileInfo.getmFileName().endsWith(
							".zip")) {
						// The list is refreshed whether or not startZip throws, so the button
						// moves to its unpacking or install label; after an exception the refresh
						// runs twice.
						try {
							ZipManager.getInstance().startZip(
									curDownloadFileInfo, context);
						} catch (Exception e) {

							updateShow();

						}
						updateShow();

					}
					break;

				case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:

					// A retry deletes the failed record first and then starts again from both
					// delete callbacks, so a failed delete still leads to a new start.
					FileDownloader.delete(appInfo.getId(),
							new OnDeleteDownloadFileListener() {

								@Override
								public void onDeleteDownloadFileSuccess(
										DownloadFileInfo downloadFileInfo) {

									FileDownloader.start(
											curDownloadFileInfo.getmUrl(),
											curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
									DBOperate.getInstance().insertDownData(
											appInfo);

								}

								@Override
								public void onDeleteDownloadFileFailed(
										DownloadFileInfo downloadFileInfo) {
									FileDownloader.start(
											curDownloadFileInfo.getmUrl(),
											curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
									DBOperate.getInstance().insertDownData(
											appInfo);

								}
							});
					break;

				}
			}
		}
		@Override
		public void onFileDownloadStatusWaiting(int appId) {
			// Marks matching beans as waiting so getView shows the waiting label before any
			// download record exists; the list refreshes once per match.
			if (dates != null && dates.getList() != null
					&& dates.getList().size() > 0) {
				for (int i = 0; i < dates.getList().size(); i++) {
					if (dates.getList().get(i).getId() == appId) {
						dates.getList().get(i).setState(1);
						updateShow();
					}
				}
			}
		}


		@Override
		public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {
			
			// Clears the waiting flag once the download is prepared; beans with an empty download
			// address are skipped.
			if (dates != null && dates.getList() != null
					&& dates.getList().size() > 0&&downFileInfo!=null) {
				for (int i = 0; i < dates.getList().size(); i++) {
					if(!StringUtils.isEmpty(dates.getList().get(i).getDownload_address())){
					if (dates.getList().get(i).getId() == downFileInfo.getmId().intValue()) {
						dates.getList().get(i).setState(0);
						updateShow();
					}
					}
				}
			}
			
		}

		@Override
		public void onFileDownloadStatusDownloading(
				DownloadFileInfo downloadFileInfo, int downloadSpeed,
				long remainingTime) {

			// Progress events refresh the whole list, but only for ids this adapter has bound;
			// events for other ids are ignored.
			if (downloadFileInfo != null && downloadFileInfo.getmId() != null
					&& ids.contains(downloadFileInfo.getmId())) {
				updateShow();
			}
			
		}


		@Override
		public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {

			if (downloadFileInfo != null && downloadFileInfo.getmId() != null
					&& ids.contains(downloadFileInfo.getmId())) {
				updateShow();
			}
			
		}


		@Override
		public void onFileDownloadStatusCompleted(
				DownloadFileInfo downloadFileInfo) {

			if (downloadFileInfo != null && downloadFileInfo.getmId() != null
					&& ids.contains(downloadFileInfo.getmId())) {

				updateShow();
			}
			
		}


		@Override
		public void onFileDownloadStatusFailed(int appId,
				DownloadFileInfo downloadFileInfo,
				FileDownloadFailStatus failStatus) {

			// The id check comes first, so a failure for an app that was never bound leaves its
			// bean's state unchanged.
			if (ids.contains(appId)) {

				if (dates != null && dates.getList() != null
						&& dates.getList().size() > 0) {
					for (int i = 0; i < dates.getList().size(); i++) {
						if (dates.getList().get(i).getId() == appId) {
							dates.getList().get(i).setState(0);
						}
					}
				}
				updateShow();
			}
		}

	}
