/*
 * Feeds a RecyclerView with a mixed list: one row per floor in dates, then one row per game in
 * apps, then an optional loading footer. Type "1" floors become a titled grid of games, type "3"
 * floors become a title row with an optional cover image, and game rows show details and a
 * download button. That button's label follows the installed state and the FileDownloader record.
 * Taps start, pause, resume, install or retry downloads through FileDownloader, ZipManager and
 * DBOperate. The download status callbacks update app state and call updateShow, which rebinds
 * every row so labels follow progress; new pages go through appendToList followed by a refresh.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

/**
 * Positions map as follows: floors take [0, dates.size()), games take [dates.size(),
 * dates.size()+apps.size()) at index position minus dates.size(), and the footer takes the next
 * slot when hasFooter is set. For example, 3 floors and 5 games with a footer give 9 rows, with
 * games at positions 3 to 7 and the footer at 8.
 */
public class CrackReAdapter extends RecyclerView.Adapter implements OnFileDownloadStatusListener{

    /**
     * These are view type codes. onCreateViewHolder picks a layout and holder class for each code,
     * and onBindViewHolder then dispatches on the holder class, so a code and its holder must stay
     * paired.
     */
    public static final int ITEM_TOP=0;
    public static final int ITEM_HORIZONTAL=1;
    public static final int ITEM_FLOOR_TITLE=2;
    public static final int ITEM_FLOOR_GAME=3;
    public static final int TYPE_FOOTER=4;
    /**
     * When true, one footer row follows all floor and game rows; the setHas methods change it and
     * refresh the list.
     */
    private boolean hasFooter;
    /**
     * Chooses the footer look: a spinner with loading text when true, and no spinner with
     * end-of-list text when false.
     */
    private boolean hasMoreData;
    private Context context;
    /**
     * Holds the ids of games bound to rows. An id is added on every bind of its row, so it can
     * repeat. The progress, pause, completion and failure callbacks refresh only for ids found
     * here.
     */
    private List<Integer> ids=new ArrayList<Integer>();
    /**
     * Floors in row order; the list passed to the constructor is kept, and appendToList adds to
     * it.
     */
    private List<FloorInfo> dates;
    /**
     * Games shown as rows after the floors, indexed by position minus dates.size().
     */
    private List<AppDetailInfo> apps=new ArrayList<AppDetailInfo>();
	/**
	 * Icon options with memory and disk cache and a default game icon on failure; RGB_565 uses two
	 * bytes per pixel instead of four.
	 */
	DisplayImageOptions options;
	ImageLoader imageLoader;
	/**
	 * Options for floor cover images, with corners rounded by the x8 dimension; built only when
	 * the context is not null.
	 */
	DisplayImageOptions moptions;
	/**
	 * The number of type "1" floors.
	 */
	int horizontalCount=0;
	private boolean hasHeader=false;
	
    /**
     * Keeps the caller's floor list, builds both image option sets, counts type "1" floors and
     * picks the game list for the rows.
     */
    public CrackReAdapter(Context context, List<FloorInfo> dates) {
        this.context = context;
        this.dates = dates;
        imageLoader=ImageLoader.getInstance();
		options=new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnFail(R.mipmap.default_game_icon).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).displayer(new SimpleBitmapDisplayer()).build();
	    if(context!=null){
	    	// The corner radius in pixels comes from the x8 dimension resource, truncated to an
	    	// int.
	    	int r= (int) context.getResources().getDimension(R.dimen.x8);
	    	moptions=new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnFail(R.mipmap.default_album_bg).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).displayer(new RoundedBitmapDisplayer(r)).build();
    	}
        // The game list shown as rows comes from the last type "3" floor with a game list, since
        // each match overwrites apps. Every floor must have a non-null type, or equals throws here.
        ids.clear();
        for(int i=0;i<dates.size();i++){
        	if(dates.get(i).getType().equals("1")){
        		horizontalCount=horizontalCount+1;
        	}
        }
		for(int i=0;i<dates.size();i++){
        	if(dates.get(i).getType().equals("3")&&dates.get(i).getGame()!=null){
        		apps=dates.get(i).getGame();
        	}
        }
    }

    @Override
    public int getItemViewType(int position) {
    	// The footer check must come first because the footer position lies past the end of dates.
    	// Any other position is a game row, a floor whose type is neither "1" nor "3" too (that
    	// row gets no game when bound).
    	if (position == getBasicItemCount() && hasFooter)
    		return TYPE_FOOTER;
    	else if(position<dates.size()&&dates.get(position).getType().equals("1"))
    		return ITEM_HORIZONTAL;
    	else if(position<dates.size()&&dates.get(position).getType().equals("3"))
    		return ITEM_FLOOR_TITLE;
    	else
    		return ITEM_FLOOR_GAME;
    }
    /**
     * Refreshes every row but drops any exception from notifyDataSetChanged. RecyclerView throws
     * IllegalStateException when notified during layout or scroll, so a refresh arriving at that
     * moment is lost rather than crashing the app.
     */
    public void updateShow(){
		try {
			notifyDataSetChanged();
		} catch (Exception e) {
		}
	}
    /**
     * Each layout is inflated against the parent but not attached, since RecyclerView attaches it.
     * Any code not matched earlier, ITEM_FLOOR_GAME included, gets a game row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if(viewType == TYPE_FOOTER){
        	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_load_more, parent, false);
        	holder=new FooterViewHolder(view);
        }else if(viewType==ITEM_HORIZONTAL){
        	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_hot_crack_two_item, parent, false);
        	holder=new ViewHolder(view);
        }else if(viewType==ITEM_FLOOR_TITLE){
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adaptert_crack_floor_title_item, parent, false);
			holder=new itemTitleViewHolder(view);
		}else{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_game_info_item, parent, false);
			holder=new itemGameViewHolder(view);
		}
        return holder;
    }

    /**
     * Dispatches on the holder class rather than the view type, then fills the row from dates or
     * apps by position. Holders are reused across positions, so each branch must set or reset
     * every view it touches.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    	if(holder instanceof FooterViewHolder){
    		if (hasMoreData)
    		{
    			((FooterViewHolder)holder).mProgressView.setVisibility(View.VISIBLE);
    			((FooterViewHolder)holder).mTextView.setText("正在加载...");

    		}
    		else
    		{
    			((FooterViewHolder)holder).mProgressView.setVisibility(View.GONE);
    			((FooterViewHolder)holder).mTextView.setText("没有更多内容！");
    		}
    	}
		else if(holder instanceof ViewHolder){
			// Horizontal floors index dates directly, because floors hold the first dates.size()
			// positions.
			final FloorInfo floorInfo=dates.get(position);
			// An empty floor name falls back to a fixed title.
			if(StringUtils.isEmpty(floorInfo.getFloor_name())){
			  ((ViewHolder)holder).floor_name.setText("精选游戏");
			}else{
				((ViewHolder)holder).floor_name.setText(""+floorInfo.getFloor_name());
			}
			// A more_target of 0 means there is no album to open, so the link is hidden; the click
			// listener below is still attached.
			if(floorInfo.getMore_target()==0){
				 ((ViewHolder)holder).more_game.setVisibility(View.GONE);
			}else{
				 ((ViewHolder)holder).more_game.setVisibility(View.VISIBLE);
			}
			((ViewHolder)holder).more_game.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent it=new Intent();
					// The album id travels in a new AlbumInfo with only its id set. If display res
					// is "1", the picture album opens; otherwise display order "1" opens the
					// ranked album, and any other value opens the album without pictures.
					AlbumInfo albumInfo=new AlbumInfo();
					albumInfo.setId(floorInfo.getMore_target());
					it.putExtra("albuminfo", albumInfo);
					if(floorInfo.getMore_display_res().equals("1")){
						it.setClass(context,AlbumDetailActivity.class);
					}else{
						if(floorInfo.getMore_display_order().equals("1")){
							it.setClass(context,AlbumRankDetailActivity.class);
						}else{
							it.setClass(context,AlbumNoPicDetailActivity.class);
						}
					}
					context.startActivity(it);
				}
			});
			// The grid gets a new FirmOtherGameAdapter on each bind. A floor whose game list is
			// null or empty sets no adapter and no item listener.
			final List<AppDetailInfo> hdates=floorInfo.getGame();
			if(hdates!=null&&hdates.size()>0){
				FirmOtherGameAdapter  firmOtherGameAdapter=new FirmOtherGameAdapter(context,hdates);
				((ViewHolder)holder).tj_gridview.setAdapter(firmOtherGameAdapter);
				((ViewHolder)holder).tj_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						Intent it=new Intent();
						// The grid position indexes hdates, the same list the grid adapter was
						// built from. Every game detail opened from this adapter carries source
						// "1".
						it.putExtra("appinfo", hdates.get(position));
						it.putExtra("source", "1");
						it.setClass(context,GameDetailActivity.class);
						context.startActivity(it);
					}
				});
			}
		}else if(holder instanceof itemTitleViewHolder){
			final FloorInfo tfloorInfo=dates.get(position);
			// A null floor leaves the title row as it was at its last bind.
			if(tfloorInfo!=null){
				((itemTitleViewHolder)holder).title_name.setText(""+tfloorInfo.getFloor_name());
				// With no cover URL, the cover and its spacer view are both hidden. With a URL,
				// both show and the image loads with rounded corners.
				if(StringUtils.isEmpty(tfloorInfo.getRes_url())){
					((itemTitleViewHolder)holder).floor_fm.setVisibility(View.GONE);
					((itemTitleViewHolder)holder).null_view.setVisibility(View.GONE);
				}else{
					((itemTitleViewHolder)holder).floor_fm.setVisibility(View.VISIBLE);
					((itemTitleViewHolder)holder).null_view.setVisibility(View.VISIBLE);
					imageLoader.displayImage(""+tfloorInfo.getRes_url(), ((itemTitleViewHolder)holder).floor_fm,moptions);
				}
				((itemTitleViewHolder)holder).floor_fm.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent it=new Intent();
						MyLog.e("Action_type",""+tfloorInfo.getAction_type());
						// Action type "1" opens an album, chosen by the same display flags as the
						// more link. Type "2" opens game detail with an AppDetailInfo carrying
						// only the id. Any other type sets no component, so the check below starts
						// nothing.
						if(tfloorInfo.getAction_type().equals("1")){
							AlbumInfo albumInfo=new AlbumInfo();
							albumInfo.setId(tfloorInfo.getAction_target());
							it.putExtra("albuminfo", albumInfo);
							if(tfloorInfo.getAction_display_res().equals("1")){
								it.setClass(context,AlbumDetailActivity.class);
							}else{
								if(tfloorInfo.getAction_display_order().equals("1")){
									it.setClass(context,AlbumRankDetailActivity.class);
								}else{
									it.setClass(context,AlbumNoPicDetailActivity.class);
								}
							}
						}else if(tfloorInfo.getAction_type().equals("2")){
							AppDetailInfo appInfo=new AppDetailInfo();
							appInfo.setId(tfloorInfo.getAction_target());
							it.putExtra("appinfo", appInfo);
							it.putExtra("source", "1");
							it.setClass(context,GameDetailActivity.class);
						}
						if(it.getComponent()!=null){
							context.startActivity(it);
						}
					}
				});
				// The more listener is set only when the link shows; a GONE view cannot receive
				// taps, so a hidden link cannot be tapped.
				if(tfloorInfo.getMore_target()==0){
					((itemTitleViewHolder)holder).more_game.setVisibility(View.GONE);
				}else{
					((itemTitleViewHolder) holder).more_game.setVisibility(View.VISIBLE);
					((itemTitleViewHolder) holder).more_game.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent it=new Intent();
							AlbumInfo albumInfo=new AlbumInfo();
							albumInfo.setId(tfloorInfo.getMore_target());
							it.putExtra("albuminfo", albumInfo);
							if(tfloorInfo.getMore_display_res().equals("1")){
								it.setClass(context,AlbumDetailActivity.class);
							}else{
								if(tfloorInfo.getMore_display_order().equals("1")){
									it.setClass(context,AlbumRankDetailActivity.class);
								}else{
									it.setClass(context,AlbumNoPicDetailActivity.class);
								}
							}
							context.startActivity(it);
						}
					});
				}
			}
		}else if(holder instanceof itemGameViewHolder){
			// game rows come after the horizontal floors and the floor title row; a floor of
			// another type gets no game
			if(position >= dates.size() && apps.get(position-dates.size())!=null) {
				// Game rows index apps by their offset past the floors: with 3 floors, position 5
				// binds apps.get(2).
				final AppDetailInfo appInfo = apps.get(position - dates.size());
				if (StringUtils.isEmpty(appInfo.getGame_name())) {
					((itemGameViewHolder) holder).game_name.setText("未知");
				} else {
					((itemGameViewHolder) holder).game_name.setText("" + appInfo.getGame_name());
				}
				// All four tag badges are hidden first and then shown for each matching tag, so a
				// reused row never keeps the badges of its last game. Unknown tags show nothing.
				List<String> tag = appInfo.getTag();
				if (tag != null && tag.size() > 0) {
					((itemGameViewHolder) holder).tag_gc.setVisibility(View.GONE);
					((itemGameViewHolder) holder).tag_poj.setVisibility(View.GONE);
					((itemGameViewHolder) holder).tag_dax.setVisibility(View.GONE);
					((itemGameViewHolder) holder).tag_lib.setVisibility(View.GONE);
					for (int i = 0; i < tag.size(); i++) {
						if(tag.get(i).equals("公测")){
							((itemGameViewHolder) holder).tag_gc.setVisibility(View.VISIBLE);
						}else if(tag.get(i).equals("破解")){
							((itemGameViewHolder) holder).tag_poj.setVisibility(View.VISIBLE);
						}else if(tag.get(i).equals("大型")){
							((itemGameViewHolder) holder).tag_dax.setVisibility(View.VISIBLE);
						}else if(tag.get(i).equals("礼包")){
							((itemGameViewHolder) holder).tag_lib.setVisibility(View.VISIBLE);
						}
					}
				}else{
					((itemGameViewHolder) holder).tag_gc.setVisibility(View.GONE);
					((itemGameViewHolder) holder).tag_poj.setVisibility(View.GONE);
					((itemGameViewHolder) holder).tag_dax.setVisibility(View.GONE);
					((itemGameViewHolder) holder).tag_lib.setVisibility(View.GONE);
				}
				// When the download count text is empty, only the category shows; otherwise the
				// category and the formatted file size are joined by " | ".
				if (StringUtils.isEmpty(appInfo.getDownload_num())) {
					((itemGameViewHolder) holder).game_down_number.setText(appInfo.getGame_category());
				} else {
					((itemGameViewHolder) holder).game_down_number.setText(appInfo.getGame_category() + " | " + appInfo.getFormatFileSize());
				}
				if (StringUtils.isEmpty(appInfo.getGame_short_intro())) {
					((itemGameViewHolder) holder).game_intro.setText("暂无简介");
				} else {
					((itemGameViewHolder) holder).game_intro.setText("" + appInfo.getGame_short_intro());
				}
				// An empty icon URL shows the default icon. Otherwise the URL is stored as the
				// view tag and the image loads with the icon options.
				if (StringUtils.isEmpty(appInfo.getGame_icon())) {
					((itemGameViewHolder) holder).game_icon.setImageResource(R.mipmap.default_game_icon);
				} else {
					((itemGameViewHolder) holder).game_icon.setTag(appInfo.getGame_icon());
					imageLoader.displayImage(appInfo.getGame_icon(), ((itemGameViewHolder) holder).game_icon, options);
				}
				// Recommend "0" clears the badge; "1" and "2" show the new and hot badges.
				if (appInfo.getRecommend().equals("0")) {
					((itemGameViewHolder) holder).remm_icon.setBackgroundResource(0);
				} else if (appInfo.getRecommend().equals("1")) {
					((itemGameViewHolder) holder).remm_icon.setBackgroundResource(R.mipmap.remmend_new_icon);
				} else if (appInfo.getRecommend().equals("2")) {
					((itemGameViewHolder) holder).remm_icon.setBackgroundResource(R.mipmap.remmend_hot_icon);
				}
				((itemGameViewHolder) holder).layout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent it = new Intent();
						it.setClass(context, GameDetailActivity.class);
						it.putExtra("appinfo", appInfo);
						it.putExtra("source", "1");
						context.startActivity(it);
					}
				});
				// Recording the id lets the download callbacks refresh only for games that have
				// been bound.
				ids.add(appInfo.getId());
				// The download record is read once at bind time and captured for the click
				// handler. The download callbacks call updateShow, which rebinds the row and reads
				// the record again.
				final DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(appInfo.getId());
				// An installed app takes precedence over any download state and shows the launch
				// label.
				boolean isInstall = AppUtils.checkAppInstalled(context, appInfo.getPackage_name());
				if (isInstall) {
					((itemGameViewHolder) holder).game_down.setText("启动");
					((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.qidong_selector);
					((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
				} else {
					// With a record, the label follows its status. Without one, an app state of 1
					// means waiting for the downloader, and any other state offers a download.
					if (downloadFileInfo != null) {
						switch (downloadFileInfo.getmStatus()) {
							case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
								((itemGameViewHolder) holder).game_down.setText("下载");
								((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.xiazai_selector);
								((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
								break;
							case FileDownloadStatus.DOWNLOAD_STATUS_WAITING:
								((itemGameViewHolder) holder).game_down.setText("等待中");
								((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.dengdai_selector);
								((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_dd_color));
								break;
							case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
								// Long math keeps the product from overflowing before the
								// division: 30,000,000 of 120,000,000 bytes gives 3,000,000,000 /
								// 120,000,000 = 25 percent.
								int progress = (int) (downloadFileInfo.getmDownloadedSize() * 100L / downloadFileInfo.getmFileSize());
								((itemGameViewHolder) holder).game_down.setText(progress + "%");
								((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.xiazai_selector);
								((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
								break;
							case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
								((itemGameViewHolder) holder).game_down.setText("继续");
								((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.jixu_selector);
								((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_zt_color));
								break;
							case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
								boolean installing = false;
								// A zip entry from ZipManager means the file is being unpacked and
								// shows as installing; otherwise the completed file is offered for
								// install.
								if (ZipManager.getInstance().getZipApp(downloadFileInfo) != null) {
									installing = true;
								}
								if (installing) {
									((itemGameViewHolder) holder).game_down.setText("安装中");
									((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.qidong_selector);
									((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
								} else {
									((itemGameViewHolder) holder).game_down.setText("安装");
									((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.qidong_selector);
									((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
								}
								break;
							case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
								((itemGameViewHolder) holder).game_down.setText("失败");
								((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.chongshi_selector);
								((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_cs_color));
								break;
						}
					} else {
						if (appInfo.getState() == 1) {
							((itemGameViewHolder) holder).game_down.setText("等待中");
							((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.dengdai_selector);
							((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_dd_color));
						} else {
							((itemGameViewHolder) holder).game_down.setText("下载");
							((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.xiazai_selector);
							((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
						}
					}
				}
				((itemGameViewHolder) holder).game_down.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						FileDownloader.getDownloadFile(appInfo.getId());
						// An empty download address ends the tap with a toast, before any install
						// or download check.
						if (StringUtils.isEmpty(appInfo.getDownload_address())) {
							Toast.makeText(context, "下载地址为空！", Toast.LENGTH_SHORT).show();
							return;
						}
						// Install state is checked again at tap time, so an app installed after
						// binding is opened. A failure to open is only printed.
						boolean isInstall = AppUtils.checkAppInstalled(context, appInfo.getPackage_name());
						if (isInstall) {
							try {
								AppUtils.openApk(context, appInfo.getPackage_name());
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// State 1 means the downloader has already queued this game, so the
							// tap is ignored.
							if (appInfo.getState() == 1) {
								return;
							} else {
								// With no record at bind time, the network check runs first. If it
								// passes, the start is reported, the download is queued under the
								// list source, and the app is stored through DBOperate.
								if (downloadFileInfo == null) {
									if (isNet()) {
										StatUtils.sendStart(1, "" + appInfo.getId(), TaskSource.TASK_SOURCE_LIST, "0", "0");
										FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(), TaskSource.TASK_SOURCE_LIST);
										DBOperate.getInstance().insertDownData(appInfo);
									}
								} else {
									// While the zip is being unpacked, the tap only switches this
									// button to the installing look; otherwise the stored status
									// decides the action.
									boolean installing = false;
									if (ZipManager.getInstance().getZipApp(downloadFileInfo) != null) {
										installing = true;
									}
									if (installing) {
										((TextView) v).setText("安装中");
										((TextView) v).setBackgroundResource(R.drawable.qidong_selector);
										((TextView) v).setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
									} else {
										setBackgroundOnClickListener(downloadFileInfo, appInfo);
									}
								}
							}
						}
					}
				});
			}
		}

    }
    /**
     * Returns whether a download may start now, showing a toast when it may not. With the
     * wifi-only setting on, which is the default when unset, the connection must be wifi; with it
     * off, any connection will do.
     */
    private boolean isNet(){
    	boolean wifiOnly=(Boolean) SPUtils.get(context, SPUtils.DataKey.SET_WIFI, true);
		if(wifiOnly){
			if(!NetUtils.isConnected(context)){
				Toast.makeText(context, "网络异常！", Toast.LENGTH_SHORT).show();
				return false;
			}else {
				if(!NetUtils.isWifi(context)){
					Toast.makeText(context, "请在wifi下下载！", Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}else{
			if(!NetUtils.isConnected(context)){
				Toast.makeText(context, "网络异常！", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}
	/**
	 * Appends floors and then adds the games of each new type "3" floor to apps. A null list is
	 * ignored. It does not notify, so the caller must refresh the list.
	 */
	public void appendToList(List<FloorInfo>  date) {
		if (date != null)
		{
			dates.addAll(date);
			// Counts and games come from the new floors only, so floors added earlier are not
			// counted twice.
			for(int i=0;i<date.size();i++){
				if(date.get(i).getType().equals("1")){
					horizontalCount=horizontalCount+1;
				}
			}
			for(int i=0;i<date.size();i++){
				if(date.get(i).getType().equals("3")&&date.get(i).getGame()!=null){
					apps.addAll(date.get(i).getGame());
				}
			}
		}
	}
    /**
     * Rows before the footer: one per floor plus one per game in apps.
     */
    private int getBasicItemCount()
    {
    	
        return dates.size() +apps.size();
    }

    @Override
    public int getItemCount() {
		// Logs the counts on every call, with the basic count in the tag.
		Log.e("HotRecomendReAdapter"+getBasicItemCount(),""+(getBasicItemCount()+(hasFooter ? 1 : 0)+(!hasHeader?0:1)));
        return getBasicItemCount() +(hasFooter ? 1 : 0)+(!hasHeader?0:1);
    }

    /**
     * Ids equal positions, so a row's id changes whenever rows are added before it.
     */
    @Override
	public long getItemId(int position)
	{
		return position;
	}

    /**
     * Holds the views of one game row, found once when the row is created so that binds skip
     * findViewById.
     */
    public static class itemGameViewHolder extends RecyclerView.ViewHolder{
    	public ImageView game_icon;
    	public TextView game_name;
    	public TextView tag_gc;
    	public TextView tag_poj;
    	public TextView tag_lib;
    	public TextView tag_dax;
		public TextView game_down_number;
		public TextView game_intro;
		public ImageView remm_icon;
		public TextView game_down;
		public LinearLayout layout;

    	public itemGameViewHolder(View convertView) {
			super(convertView);
			game_icon=(ImageView) convertView.findViewById(R.id.game_icon);
			game_name=(TextView) convertView.findViewById(R.id.game_name);
			tag_gc=(TextView) convertView.findViewById(R.id.tag_gc);
			tag_poj=(TextView) convertView.findViewById(R.id.tag_poj);
			tag_lib=(TextView) convertView.findViewById(R.id.tag_lib);
			tag_dax=(TextView) convertView.findViewById(R.id.tag_dax);
			game_down_number=(TextView) convertView.findViewById(R.id.game_down_number);
			game_intro=(TextView) convertView.findViewById(R.id.game_intro);
			game_down=(TextView) convertView.findViewById(R.id.game_down);
			remm_icon=(ImageView) convertView.findViewById(R.id.remm_icon);
			layout=(LinearLayout) convertView.findViewById(R.id.layout);
		}
	}
    /**
     * Holds a type "3" title row; its title is the floor_name view of the title layout.
     */
    public static class itemTitleViewHolder extends RecyclerView.ViewHolder{
    	public TextView title_name;
		public TextView more_game;
		public View null_view;
		public ImageView floor_fm;

    	public itemTitleViewHolder(View convertView) {
			super(convertView);
			title_name=(TextView) convertView.findViewById(R.id.floor_name);
			more_game=(TextView) convertView.findViewById(R.id.more_game);
			null_view=convertView.findViewById(R.id.null_view);
			floor_fm=(ImageView) convertView.findViewById(R.id.floor_fm);
		}
	}
    /**
     * Holds a type "1" floor: its title, its more link and a grid filled with the floor's games.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
    	public GrapeGridview tj_gridview;
		public TextView floor_name;
		public TextView more_game;
		public View bottom_line;
		

    	public ViewHolder(View view) {
			super(view);
			tj_gridview=(GrapeGridview)view.findViewById(R.id.tj_gridview);
			floor_name=(TextView) view.findViewById(R.id.floor_name);
			more_game=(TextView) view.findViewById(R.id.more_game);
			bottom_line=view.findViewById(R.id.bottom_line);
		}
	}
    /**
     * Holds the footer's spinner and status text.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder
	{
		public final ProgressBar mProgressView;
		public final TextView mTextView;

		public FooterViewHolder(View view)
		{
			super(view);
			mProgressView = (ProgressBar)view.findViewById(R.id.progress_view);
			mTextView = (TextView)view.findViewById(R.id.tv_content);
		}
	}
    /**
     * The footer flag and the more-data flag each refresh the list only when the value changes, so
     * repeated calls cause no full rebind.
     */
    public void setHasFooter(boolean hasFooter) {
        if (this.hasFooter != hasFooter) {
            this.hasFooter = hasFooter;
            notifyDataSetChanged();
        }
    }

    public void setHasMoreData(boolean isMoreData) {
        if (hasMoreData != isMoreData) {
            hasMoreData = isMoreData;
            notifyDataSetChanged();
        }
    }

    /**
     * Sets both flags with at most one refresh.
     */
    public void setHasMoreDataAndFooter(boolean hasMoreData, boolean hasFooter) {
        if (this.hasMoreData != hasMoreData || this.hasFooter != hasFooter) {
            this.hasMoreData = hasMoreData;
            this.hasFooter = hasFooter;
            notifyDataSetChanged();
        }
    }
    /**
     * Acts on a tap according to the stored download status: 0 starts, 2 pauses, 3 resumes, 4
     * installs, and 5 deletes the record and downloads again; 0, 3 and 5 only if the network check
     * passes. Status 1 does nothing.
     */
    private void setBackgroundOnClickListener(final DownloadFileInfo curDownloadFileInfo, final AppDetailInfo appInfo){
		if(curDownloadFileInfo != null){
			// The package type from StringUtils tags the pause and install reports.
			String pagtype = StringUtils.getapktype(curDownloadFileInfo);
			switch (curDownloadFileInfo.getmStatus()) {
			case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
				if(!isNet()){
					break;
				}
				FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(),TaskSource.TASK_SOURCE_LIST);
				DBOperate.getInstance().insertDownData(appInfo);
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
				// The pause report carries the instant speed and an average speed from the
				// downloaded size over the elapsed time; it is sent before the download is paused.
				StatUtils.sendPause(""+appInfo.getId(), pagtype, curDownloadFileInfo.getmInstantSpeed(),TaskSource.TASK_SOURCE_LIST,StringUtils.getFormatSpeedOfS(curDownloadFileInfo.getmDownloadedSize(), curDownloadFileInfo.getmPastTime()));
				FileDownloader.pause(appInfo.getId());
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
				if(isNet()){
					FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
				}
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
				StatUtils.sendInstall(3,""+appInfo.getId(), pagtype);
				// A file ending in .apk goes to the installer with its file directory. A .zip file
				// is unpacked by ZipManager, and the list is refreshed whether or not startZip
				// throws. Any other name only sends the report.
				if(curDownloadFileInfo.getmFileName().endsWith(".apk")){
					AppUtils.installApk(context, curDownloadFileInfo.getmFileDir());
				}else if(curDownloadFileInfo.getmFileName().endsWith(".zip")){
					try {
						ZipManager.getInstance().startZip(curDownloadFileInfo,context);
					} catch (Exception e) {
						updateShow();
					}
					updateShow();
				}
				break;
			case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
				// The restart runs from the delete callback, on success or failure alike, so that
				// a new download begins from a cleared record. Like a resume, it needs isNet.
				if(!isNet()){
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
			}
		}
	}

	/**
	 * Marks each game with this id and a download address as waiting (state 1), refreshing once
	 * per match. The row then shows waiting and ignores taps until the download is prepared or
	 * fails.
	 */
	@Override
	public void onFileDownloadStatusWaiting(int mId) {
		if(apps!=null&&apps.size()>0){
			for(int i=0;i<apps.size();i++){
				if(!StringUtils.isEmpty(apps.get(i).getDownload_address())){
					if(apps.get(i).getId()==mId){
						apps.get(i).setState(1);
						updateShow();
					}
				}

			}
		}
	}

	/**
	 * When the downloader prepares the file, matching games go back to state 0 and are stored
	 * through DBOperate, so the row follows the download record from then on.
	 */
	@Override
	public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {
		if(apps!=null&&apps.size()>0&&downFileInfo!=null){
			for(int i=0;i<apps.size();i++){
				if(!StringUtils.isEmpty(apps.get(i).getDownload_address())){
					if(apps.get(i).getId()==downFileInfo.getmId().intValue()){
						apps.get(i).setState(0);
						DBOperate.getInstance().insertDownData(apps.get(i));
						updateShow();
					}
				}

			}
		}
	}

	/**
	 * Refreshes all rows on each progress report for a bound game; this is how the percentage
	 * label advances.
	 */
	@Override
	public void onFileDownloadStatusDownloading(
			DownloadFileInfo downloadFileInfo, int downloadSpeed,
			long remainingTime) {
		if(downloadFileInfo!=null&& downloadFileInfo.getmId()!=null&&ids.contains(downloadFileInfo.getmId())){
			updateShow();

		}
	}

	@Override
	public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
		if(downloadFileInfo!=null&& downloadFileInfo.getmId()!=null&&ids.contains(downloadFileInfo.getmId())){
			updateShow();
		}
	}

	@Override
	public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
		if(downloadFileInfo!=null&& downloadFileInfo.getmId()!=null&&ids.contains(downloadFileInfo.getmId())){
			updateShow();
		}
	}

	/**
	 * A failed download resets each matching game to state 0 so taps work again, then refreshes
	 * once. Games never bound are skipped.
	 */
	@Override
	public void onFileDownloadStatusFailed(int mId,
			DownloadFileInfo downloadFileInfo, FileDownloadFailStatus status) {
		if(ids.contains(mId)){
			if(apps!=null&&apps.size()>0){
				for(int i=0;i<apps.size();i++){
					if(apps.get(i).getId()==mId){
						apps.get(i).setState(0);
					}
				}
			}
			updateShow();
		}
	}
}
