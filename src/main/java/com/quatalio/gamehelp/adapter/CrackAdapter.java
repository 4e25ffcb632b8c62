/*
 * Feeds a list with one fixed-height top row, one row per floor, then one row per game of the
 * chosen game floor, and keeps each game's download button in step with the file downloader.
 * getItemViewType maps a position to a row kind from the floor's type string. getView builds or
 * reuses a holder for that kind and binds it. Its click handlers open album or game screens, or
 * drive downloads through setBackgroundOnClickListener. As a download status listener, the
 * adapter's callbacks change the state of game entries or call updateShow, so getView rereads the
 * downloader's record for each row. dates, apps and ids are shared by all of these, and setDate
 * replaces the floors and rebuilds apps before refreshing.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AlbumInfo;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.FloorInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.defines.TaskSource;
import com.quatalio.gamehelp.ui.AlbumDetailActivity;
import com.quatalio.gamehelp.ui.AlbumNoPicDetailActivity;
import com.quatalio.gamehelp.ui.AlbumRankDetailActivity;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.ui.fragment.HomeFragment;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.SPUtils;
import com.quatalio.gamehelp.utils.StatUtils;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.ZipManager;
import com.quatalio.gamehelp.weight.GrapeGridview;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class CrackAdapter extends BaseAdapter implements OnFileDownloadStatusListener {
	/**
	 * Row kinds returned by getItemViewType; they run from 0 to 3 because a list adapter's view
	 * types must lie below getViewTypeCount.
	 */
	public static final int ITEM_TOP = 0;// 顶部
	public static final int ITEM_HORIZONTAL = 1;// 横向滚动>..
	public static final int ITEM_FLOOR_TITLE = 2;//楼层标题
	public static final int ITEM_FLOOR_GAME = 3;//楼层游戏

	private Context context;
	private LayoutInflater inflater = null;
	/**
	 * Floors in display order; floor i is shown at row i+1 because row 0 is the top row.
	 */
	private List<FloorInfo> dates;
	/**
	 * Ids of games bound into rows so far; the downloading, paused, completed and failed callbacks
	 * act only for ids in this list. getView adds to it on each bind, and only the constructor
	 * clears it.
	 */
	private List<Integer> ids = new ArrayList<Integer>();
	/**
	 * Games shown after the floor rows; a game's state is set to 1 while its download waits and
	 * back to 0 once prepared or failed, and getView reads it when the downloader has no record.
	 */
	private List<AppDetailInfo> apps = new ArrayList<AppDetailInfo>();

	/**
	 * When context is null, inflater and moptions are left null, and getView uses them for every
	 * row but the top one.
	 */
	public CrackAdapter(Context context, List<FloorInfo> dates) {
		if (context != null) {
			inflater = LayoutInflater.from(context);
		}
		this.context = context;
		this.dates = dates;
		imageLoader = ImageLoader.getInstance();
		// Game icons are cached in memory and on disk, decoded as RGB_565 at exact size, with the
		// default game icon on failure.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).showImageOnFail(R.mipmap.default_game_icon)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(false)
				.displayer(new SimpleBitmapDisplayer()).build();
		if (context != null) {
			// Album covers use the same settings, but with rounded corners whose radius is the x8
			// dimension in pixels cut to int, and the default album background on failure.
			int dp = (int) context.getResources().getDimension(R.dimen.x8);
			moptions = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisc(true).showImageOnFail(R.mipmap.default_album_bg)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.resetViewBeforeLoading(false)
					.displayer(new RoundedBitmapDisplayer(dp))
					.build();
		}
		// horizontalCount and apps are worked out here, and again by setDate for its new list.
		ids.clear();
		for (int i = 0; i < dates.size(); i++) {
			if(dates.get(i).getType().equals("1")){
				horizontalCount++;
			}
		}
		// apps takes the game list of the last floor whose type is "3" and has one. If there is no
		// such floor it stays empty, and getCount adds no game rows.
		for (int i = 0; i < dates.size(); i++) {
			if(dates.get(i).getType().equals("3") && dates.get(i).getGame() != null){
				apps = dates.get(i).getGame();
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Positions 1 to dates.size() map to floor position-1 by its type: "1" horizontal, "3"
		// title, anything else the game kind. Example: with three floors, position 2 reads
		// dates[1] and position 4 is a game row.
		if (position == 0) {
			return ITEM_TOP;
		}else if(position > dates.size() ){
			return ITEM_FLOOR_GAME;
		}
		else if (dates.get(position-1).getType().equals("1")) {
			return ITEM_HORIZONTAL;
		}else if (dates.get(position-1).getType().equals("3")) {
			return ITEM_FLOOR_TITLE;
		}else {
			return ITEM_FLOOR_GAME;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of row kinds, so the list keeps a separate recycle pool for each.
		return 4;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than a data object.
		return position;
	}

	@Override
	public int getCount() {
		// One top row, one per floor and one per game of apps. Example: 4 floors and 10 games give
		// 15 rows.
		return dates.size() + apps.size() + 1;
	}
	/**
	 * Takes the new list without copying it. Unlike the constructor, it leaves ids as they are and
	 * tests type "3" only on floors not of type "1", which selects the same floor.
	 */
	public void setDate(List<FloorInfo> dates) {
		this.dates=dates;
		// 按新楼层重新统计横向楼层数和游戏行
		horizontalCount = 0;
		// A fresh empty list, so a new set of floors with no game floor shows no game rows from
		// the old set.
		apps = new ArrayList<AppDetailInfo>();
		for (int i = 0; i < dates.size(); i++) {
			if(dates.get(i).getType().equals("1")){
				horizontalCount++;
			}else if(dates.get(i).getType().equals("3") && dates.get(i).getGame() != null){
				apps = dates.get(i).getGame();
			}
		}
		updateShow();
	}

	public void updateShow() {
		// Any exception from notifyDataSetChanged is dropped here; this runs from download
		// callbacks as well as from setDate and clicks.
		try {
			notifyDataSetChanged();
		} catch (Exception e) {

		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		MyLog.e("position",position+"");
		MyLog.e("type",type+"");
		// Only the holder for this row's kind gets set; the others stay null and the bind step
		// does not touch them.
		JXHolder jxHolder = null;
		TitleHolder titleholder = null;
		GameHolder holder = null;
		// A new view gets a holder stored as its tag; a recycled one yields its holder from the
		// tag.
		if (convertView == null) {
			switch (type) {
			case ITEM_TOP:
				if (convertView == null) {
					// The top row has no layout or holder, only a TextView whose height is
					// HomeFragment.STICKY_HEIGHT2, so a recycled one needs no binding.
					convertView = new TextView(context);
					((TextView)convertView).setHeight(HomeFragment.STICKY_HEIGHT2);
				}
				break;
			case ITEM_HORIZONTAL:
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.adapter_hot_crack_two_item, null);
					jxHolder = new JXHolder(convertView);
					convertView.setTag(jxHolder);
				}
				break;
			case ITEM_FLOOR_TITLE:
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.adaptert_crack_floor_title_item, null);
					titleholder = new TitleHolder(convertView);
					convertView.setTag(titleholder);
				}
				break;
			case ITEM_FLOOR_GAME:
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.adapter_game_info_item, null);
					holder = new GameHolder(convertView);
					convertView.setTag(holder);
				}
				break;
			default:
				break;
			}
		} else {
			// The list passes back only a view from the same kind's pool, so the tag cast matches
			// the kind.
			switch (type) {
			case ITEM_TOP:
				break;
			case ITEM_HORIZONTAL:
				jxHolder = (JXHolder) convertView.getTag();
				break;
			case ITEM_FLOOR_TITLE:
				titleholder = (TitleHolder) convertView.getTag();
				break;
			case ITEM_FLOOR_GAME:
				holder = (GameHolder) convertView.getTag();
				break;
			default:
				break;
			}
		}
		switch (type) {
			case ITEM_TOP:
				break;
			case ITEM_HORIZONTAL: {
				final FloorInfo floorInfo = dates.get(position-1);
				if (StringUtils.isEmpty(floorInfo.getFloor_name())) {
					// An empty floor name falls back to a fixed heading.
					jxHolder.floor_name.setText("精选游戏");
				} else {
					jxHolder.floor_name.setText("" + floorInfo.getFloor_name());
				}
				// more_target 0 means the floor has no album to link, so the link is hidden; its
				// listener is still set below.
				if(floorInfo.getMore_target() == 0){
					jxHolder.more_game.setVisibility(View.GONE);
				}else{
					jxHolder.more_game.setVisibility(View.VISIBLE);
				}
				jxHolder.more_game.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent it=new Intent();
						AlbumInfo albumInfo=new AlbumInfo();
						albumInfo.setId(floorInfo.getMore_target());
						it.putExtra("albuminfo", albumInfo);
						// Screen choice: display_res "1" picks AlbumDetailActivity; otherwise
						// display_order "1" picks AlbumRankDetailActivity, and any other value
						// picks AlbumNoPicDetailActivity. The title row's link and cover choose
						// the same way.
						if(floorInfo.getMore_display_res().equals("1")) {
							it.setClass(context, AlbumDetailActivity.class);
						}else{
							if(floorInfo.getMore_display_order().equals("1")){
								it.setClass(context, AlbumRankDetailActivity.class);
							}else {
								it.setClass(context, AlbumNoPicDetailActivity.class);
							}
						}
						context.startActivity(it);
					}
				});
				final List<AppDetailInfo> hdates = dates.get(position - 1)
						.getGame();
				// The grid gets a new adapter on each bind, and only when the floor has games;
				// with none, the grid is left as it was.
				if (hdates != null && hdates.size() > 0) {
					FirmOtherGameAdapter firmOtherGameAdapter = new FirmOtherGameAdapter(
							context, hdates);
					jxHolder.tj_gridview.setAdapter(firmOtherGameAdapter);
					jxHolder.tj_gridview
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parentView,
														View itemView, int position, long id) {
									// position here is the grid cell's and shadows the list row's,
									// so it indexes hdates.
									Intent it = new Intent();
									it.putExtra("appinfo",
											hdates.get(position));
									// Every game screen opened from this adapter is given source
									// "1".
									it.putExtra("source", "1");
									it.setClass(context, GameDetailActivity.class);
									context.startActivity(it);
								}
							});
				}
			}
			break;
			case ITEM_FLOOR_TITLE:{
				final FloorInfo tfloorInfo = dates.get(position-1);
				if (tfloorInfo != null) {
					titleholder.title_name.setText(""
							+ tfloorInfo.getFloor_name());
					// The cover and null_view are shown together only when the floor has a cover
					// URL; the cover then loads with the rounded options.
					if (StringUtils.isEmpty(tfloorInfo.getRes_url())) {
						titleholder.floor_fm.setVisibility(View.GONE);
						titleholder.null_view.setVisibility(View.GONE);
					}else{
						titleholder.floor_fm.setVisibility(View.VISIBLE);
						titleholder.null_view.setVisibility(View.VISIBLE);
						imageLoader.displayImage(tfloorInfo.getRes_url()+"", titleholder.floor_fm,moptions);
					}
					// action_type "1" opens an album by action_target, and "2" opens a game whose
					// info has only that id set. Any other value leaves the intent without a
					// component, and the check below then starts nothing.
					titleholder.floor_fm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent it=new Intent();
							MyLog.e("Action_type",tfloorInfo.getAction_type()+"");
							if(tfloorInfo.getAction_type().equals("1")){
								AlbumInfo albumInfo=new AlbumInfo();
								albumInfo.setId(tfloorInfo.getAction_target());
								it.putExtra("albuminfo", albumInfo);
								if(tfloorInfo.getAction_display_res().equals("1")){
									it.setClass(context, AlbumDetailActivity.class);
								}else{
									if(tfloorInfo.getAction_display_order().equals("1")){
										it.setClass(context, AlbumRankDetailActivity.class);
									}else{
										it.setClass(context, AlbumNoPicDetailActivity.class);
									}
								}
							}else if(tfloorInfo.getAction_type().equals("2")){
								AppDetailInfo appInfo=new AppDetailInfo();
								appInfo.setId(tfloorInfo.getAction_target());
								it.putExtra("appinfo",appInfo);
								it.putExtra("source", "1");
								it.setClass(context, GameDetailActivity.class);
							}
							if (it.getComponent() != null) {
								context.startActivity(it);
							}
						}
					});
					// Unlike the horizontal row, the title row sets the link listener only when
					// the link is shown.
					if(tfloorInfo.getMore_target() == 0){
						titleholder.more_game.setVisibility(View.GONE);
					}else {
						titleholder.more_game.setVisibility(View.VISIBLE);
						titleholder.more_game.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent it=new Intent();
								AlbumInfo albumInfo=new AlbumInfo();
								albumInfo.setId(tfloorInfo.getMore_target());
								it.putExtra("albuminfo", albumInfo);
								if(tfloorInfo.getMore_display_res().equals("1")){
									it.setClass(context, AlbumDetailActivity.class);
								}else{
									if(tfloorInfo.getMore_display_order().equals("1")){
										it.setClass(context, AlbumRankDetailActivity.class);
									}else{
										it.setClass(context, AlbumNoPicDetailActivity.class);
									}
								}
								context.startActivity(it);
							}
						});
					}
				}
			}
			break;
			case ITEM_FLOOR_GAME:
				// Game rows come after the top row and all floor rows, whatever their types.
				// Example: dates.size()=3, so row 4 is apps[0] and row 5 is apps[1]. A floor of
				// another type also gets this row type, but no game: its row stays empty.
				if(position > dates.size() && apps.get(position-dates.size()-1)!=null) {
					final AppDetailInfo appInfo = apps.get(position-dates.size()-1);
					// Empty text falls back to fixed strings: an unknown-name label for the name
					// and a no-intro label for the intro.
					if (StringUtils.isEmpty(appInfo.getGame_name())) {
						holder.game_name.setText("未知");
					} else {
						holder.game_name.setText("" + appInfo.getGame_name());
					}
					List<String> tag = appInfo.getTag();
					// All four badges are hidden first, then each known label turns its badge on,
					// so a recycled row never keeps badges from an earlier game. Unknown labels
					// are ignored, and repeated ones have no extra effect.
					if(tag!=null && tag.size()>0){
						holder.tag_gc.setVisibility(View.GONE);
						holder.tag_poj.setVisibility(View.GONE);
						holder.tag_dax.setVisibility(View.GONE);
						holder.tag_lib.setVisibility(View.GONE);
						for(int i=0;i<tag.size();i++){
							if(tag.get(i).equals("公测")) {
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
					// The category is shown alone when the download count is empty; otherwise it
					// is shown with the formatted file size. The count itself is only tested, not
					// shown.
					if(StringUtils.isEmpty(appInfo.getDownload_num())){
						holder.game_down_number.setText(appInfo.getGame_category());
					}else{
						holder.game_down_number.setText(appInfo.getGame_category()+" | "+appInfo.getFormatFileSize());
					}
					if (StringUtils.isEmpty(appInfo.getGame_short_intro())) {
						holder.game_intro.setText("暂无简介");
					} else {
						holder.game_intro.setText("" + appInfo.getGame_short_intro());
					}

					if (StringUtils.isEmpty(appInfo.getGame_icon())) {
						holder.game_icon
								.setImageResource(R.mipmap.default_game_icon);
					} else {
						// The icon URL is stored as the view's tag before loading.
						holder.game_icon.setTag(appInfo.getGame_icon());
						imageLoader.displayImage(appInfo.getGame_icon(),
								holder.game_icon, options);
					}
					// Recommend "0" clears the badge background, and "1" and "2" set the new and
					// hot badges. Any other value keeps whatever background the view already has.
					if(appInfo.getRecommend().equals("0")){
						holder.remm_icon.setBackgroundResource(0);
					}else if(appInfo.getRecommend().equals("1")){
						holder.remm_icon.setBackgroundResource(R.mipmap.remmend_new_icon);
					}else if(appInfo.getRecommend().equals("2")){
						holder.remm_icon.setBackgroundResource(R.mipmap.remmend_hot_icon);
					}
					// A tap on the whole row opens the game screen; the button below has its own
					// listener.
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent it = new Intent();
							it.setClass(context, GameDetailActivity.class);
							it.putExtra("appinfo",appInfo);
							it.putExtra("source","1");
							context.startActivity(it);
						}
					});
					// Records the id so download callbacks for this game refresh the list; a game
					// bound more than once is added each time.
					ids.add(appInfo.getId());
					// Read once per bind and also used by the button's listener, so the updateShow
					// calls from status callbacks are what keep it current.
					final DownloadFileInfo downloadFileInfo = FileDownloader
							.getDownloadFile(appInfo.getId());
					// The button text comes from the first case that applies: an installed app,
					// then the downloader's status for this id, then the game's own state.
					if(AppUtils.checkAppInstalled(context, appInfo.getPackage_name())){
						holder.game_down.setText("启动");
						holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
						holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
					}else if (downloadFileInfo != null) {
						switch (downloadFileInfo.getmStatus()) {
							case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
								holder.game_down.setText("下载");
								holder.game_down.setBackgroundResource(R.drawable.xiazai_selector);
								holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
								break;
							case FileDownloadStatus.DOWNLOAD_STATUS_WAITING:
								holder.game_down.setText("等待中");
								holder.game_down.setBackgroundResource(R.drawable.dengdai_selector);
								holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_dd_color));
								break;
							case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
								// Percent done in long arithmetic, cut to int. Example: 2,500,000
								// of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25, shown
								// as "25%".
								int size = (int) (downloadFileInfo.getmDownloadedSize() * 100L / downloadFileInfo
										.getmFileSize());
								holder.game_down.setText(size + "%");
								holder.game_down.setBackgroundResource(R.drawable.xiazai_selector);
								holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
								break;
							case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
								holder.game_down.setText("继续");
								holder.game_down.setBackgroundResource(R.drawable.jixu_selector);
								holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_zt_color));
								break;
							case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
								// A completed download for which ZipManager.getZipApp returns an
								// entry shows as installing, otherwise as ready to install; both
								// use the launch style.
								if(ZipManager.getInstance().getZipApp(downloadFileInfo) != null){
									holder.game_down.setText("安装中");
									holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
									holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
								}else {
									holder.game_down.setText("安装");
									holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
									holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
								}
								break;
							case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
								holder.game_down.setText("失败");
								holder.game_down.setBackgroundResource(R.drawable.chongshi_selector);
								holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_cs_color));
								break;
						}
					}else{
						// With no install and no record, state 1 (set by
						// onFileDownloadStatusWaiting) shows waiting; anything else shows the
						// plain download label.
						if(appInfo.getState()==1){
							holder.game_down.setText("等待中");
							holder.game_down.setBackgroundResource(R.drawable.dengdai_selector);
							holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_dd_color));
						}else {
							holder.game_down.setText("下载");
							holder.game_down.setBackgroundResource(R.drawable.xiazai_selector);
							holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
						}
					}
					holder.game_down.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							FileDownloader.getDownloadFile(appInfo.getId());
							// An empty download address stops every other action, even launching
							// an installed app.
							if(StringUtils.isEmpty(appInfo.getDownload_address())){
								Toast.makeText(context,"下载地址为空！",Toast.LENGTH_SHORT).show();
							}else {
								boolean isInstall=AppUtils.checkAppInstalled(context,appInfo.getPackage_name());
								if(isInstall) {
									try {
										AppUtils.openApk(context, appInfo.getPackage_name());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else {
									// A game marked waiting ignores clicks until a callback resets
									// its state.
									if(appInfo.getState()==1){
										return ;
									}else {
										// With no record, a download starts only if isNet allows
										// it: a start event is sent, the downloader starts under
										// the list source, and the game is saved through
										// DBOperate.
										if (downloadFileInfo == null) {
											if (isNet()) {
												StatUtils.sendStart(1,"" +  appInfo.getId(),TaskSource.TASK_SOURCE_LIST,"0","0");
												FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(), TaskSource.TASK_SOURCE_LIST);
												DBOperate.getInstance().insertDownData(appInfo);
											}
										}else if(ZipManager.getInstance().getZipApp(downloadFileInfo) != null) {
												((TextView) v).setText("安装中");
												((TextView) v).setBackgroundResource(R.drawable.qidong_selector);
												((TextView) v).setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
										} else{
											// Any other record is handled by its status in
											// setBackgroundOnClickListener.
											setBackgroundOnClickListener(downloadFileInfo, appInfo);
										}
									}
								}
							}
						}
					});
				}
				break;
			default:
				break;
		}
		return convertView;
	}

	/**
	 * Views of one game row, looked up once when the row is inflated.
	 */
	class GameHolder {
		public TextView game_name;
		public TextView game_down_number;
		public TextView game_intro;
		public ImageView game_icon;
		public TextView tag_gc;
		public TextView tag_poj;
		public TextView tag_lib;
		public TextView tag_dax;
		public TextView game_down;
		public ImageView remm_icon;

		GameHolder(View convertView) {
			game_icon = (ImageView) convertView.findViewById(R.id.game_icon);
			game_name = (TextView) convertView.findViewById(R.id.game_name);
			tag_gc = (TextView) convertView.findViewById(R.id.tag_gc);
			tag_poj = (TextView) convertView.findViewById(R.id.tag_poj);
			tag_lib = (TextView) convertView.findViewById(R.id.tag_lib);
			tag_dax = (TextView) convertView.findViewById(R.id.tag_dax);
			game_down_number = (TextView) convertView.findViewById(R.id.game_down_number);
			game_intro = (TextView) convertView.findViewById(R.id.game_intro);
			game_down = (TextView) convertView.findViewById(R.id.game_down);
			remm_icon = (ImageView) convertView.findViewById(R.id.remm_icon);
		}
	}

	/**
	 * Views of a floor title row; title_name is the layout's floor_name view.
	 */
	class TitleHolder {
		public TextView title_name;
		public TextView more_game;
		public View null_view;
		public ImageView floor_fm;

		TitleHolder(View convertView) {
			title_name = (TextView) convertView.findViewById(R.id.floor_name);
			more_game = (TextView) convertView.findViewById(R.id.more_game);
			null_view = convertView.findViewById(R.id.null_view);
			floor_fm = (ImageView) convertView.findViewById(R.id.floor_fm);
		}

	}

	/**
	 * Views of a horizontal floor row, looked up once at inflation.
	 */
	class JXHolder {
		GrapeGridview tj_gridview;
		TextView floor_name;
		TextView more_game;
		View bottom_line;

		JXHolder(View convertView) {
			tj_gridview = (GrapeGridview) convertView.findViewById(R.id.tj_gridview);
			floor_name = (TextView) convertView.findViewById(R.id.floor_name);
			more_game = (TextView) convertView.findViewById(R.id.more_game);
			bottom_line = convertView.findViewById(R.id.bottom_line);
		}

	}

	/**
	 * Count of type "1" floors, worked out by the constructor and by setDate.
	 */
	int horizontalCount = 0;
	ImageLoader imageLoader;
	/**
	 * options is for game icons; moptions is for rounded album covers and is null when the adapter
	 * was built without a context.
	 */
	DisplayImageOptions options,moptions;

	private boolean isNet() {
		// The SET_WIFI setting, true when unset, makes downloads Wi-Fi only, so a connection that
		// is not Wi-Fi is refused as well. Each refusal shows a toast and returns false.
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

	private void setBackgroundOnClickListener(final DownloadFileInfo curDownloadFileInfo,
											  final AppDetailInfo appInfo) {
		// A null record does nothing; the waiting status has no case, so a click while waiting
		// does nothing either.
		if (curDownloadFileInfo != null) {
			// Package kind passed to the stat events below.
			String pagtype= StringUtils.getapktype(curDownloadFileInfo);
			// 0 未下载, 2 下载中, 3 暂停, 4 完成, 5 失败
			switch (curDownloadFileInfo.getmStatus()) {
				// Default status starts the download from the record's own URL and id if isNet
				// allows it, then saves the game.
				case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
					if (!isNet()) {
						break;
					}
					FileDownloader.start(curDownloadFileInfo.getmUrl(),
							curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
					DBOperate.getInstance().insertDownData(appInfo);
					break;
				// A running download is reported with its instant speed and a speed worked out
				// from downloaded size and elapsed time, then paused.
				case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
					StatUtils.sendPause("" + appInfo.getId(),pagtype,
							curDownloadFileInfo.getmInstantSpeed(),TaskSource.TASK_SOURCE_LIST,StringUtils.getFormatSpeedOfS(
									curDownloadFileInfo.getmDownloadedSize(),curDownloadFileInfo.getmPastTime()));
					FileDownloader.pause(appInfo.getId());
					break;
				// Starting, resuming and retrying all check the network first.
				case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
					if (isNet()) {
						FileDownloader.start(curDownloadFileInfo.getmUrl(),
								curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
					}
					break;
				// An install event is sent; an .apk is then installed from its file dir and a .zip
				// is handed to ZipManager, while other file names get nothing more.
				case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
					StatUtils.sendInstall(3,""+appInfo.getId(),pagtype);
					if (curDownloadFileInfo.getmFileName().endsWith(".apk")) {
						AppUtils.installApk(context,
								curDownloadFileInfo.getmFileDir());
					} else if (curDownloadFileInfo.getmFileName().endsWith(
							".zip")) {
						// The list is refreshed after the zip start whether it throws or not, so
						// the button can show installing; when it throws, the list refreshes
						// twice.
						try {
							ZipManager.getInstance().startZip(
									curDownloadFileInfo,context);
						} catch (Exception e) {
							updateShow();
						}
						updateShow();
					}
					break;
				case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
					// Without network nothing happens. Otherwise the old record is deleted and the
					// download restarted from its URL and id, then saved, whether the delete
					// succeeds or fails.
					if (!isNet()) {
						break;
					}
					OnDeleteDownloadFileListener mOnDeleteDownloadFileListener =new OnDeleteDownloadFileListener() {
						@Override
						public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileInfo) {
							FileDownloader.start(curDownloadFileInfo.getmUrl(),
									curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
							DBOperate.getInstance().insertDownData(appInfo);
						}

						@Override
						public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo) {
							FileDownloader.start(curDownloadFileInfo.getmUrl(),
									curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
							DBOperate.getInstance().insertDownData(appInfo);
						}
					};
					FileDownloader.delete(appInfo.getId(),mOnDeleteDownloadFileListener);
					break;
			}
		}
	}

	@Override
	public void onFileDownloadStatusWaiting(int appId) {
		// Marks each game with this id and a download address as waiting, then refreshes; unlike
		// the other callbacks it checks apps, not ids.
		if (apps != null && apps.size() > 0) {
			for (int i = 0; i < apps.size(); i++) {
				if(!StringUtils.isEmpty(apps.get(i).getDownload_address())){
					if (apps.get(i).getId() == appId ) {
						apps.get(i).setState(1);
						updateShow();
					}
				}
			}
		}
	}

	@Override
	public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {
		// Once prepared, the matching game leaves the waiting state and is saved through DBOperate
		// before the refresh.
		if (apps != null && apps.size() > 0 && downFileInfo != null) {
			for (int i = 0; i < apps.size(); i++) {
				if(!StringUtils.isEmpty(apps.get(i).getDownload_address())){
					if (apps.get(i).getId()==downFileInfo.getmId()) {
						apps.get(i).setState(0);
						DBOperate.getInstance().insertDownData(apps.get(i));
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
		// Only games bound into rows trigger a refresh, and getView then reads the new status from
		// the downloader; this runs on each progress callback.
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
	public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
		if (downloadFileInfo != null && downloadFileInfo.getmId() != null
				&& ids.contains(downloadFileInfo.getmId())) {
			updateShow();
		}
	}

	@Override
	public void onFileDownloadStatusFailed(int id,
			DownloadFileInfo downloadFileInfo, FileDownloadFailStatus failStatus) {
		// The int id is boxed to Integer, so contains compares values. The matching game's waiting
		// mark is cleared, so its button shows the downloader's status again.
		if (ids.contains(id)) {
			if (apps != null && apps.size() > 0) {
				for (int i = 0; i < apps.size(); i++) {
					if (apps.get(i).getId() == id ) {
						apps.get(i).setState(0);
					}
				}
			}
			updateShow();
		}
	}
}
