/*
 * Feeds a home-screen list whose first row is an empty spacer, whose second row is a grid of
 * featured games from hRecommendInfo, and whose remaining rows come from dates in order, each
 * shown as either a floor title or a game entry. getView builds or reuses a row, takes its holder
 * from the view tag, then binds data. On game rows, the download button's label comes from whether
 * the app is installed, else the FileDownloader record, else the cached state flag on the entry.
 * Tapping that button starts, pauses, resumes, retries, installs or launches, through
 * setBackgroundOnClickListener once a download record exists. The download status callbacks write
 * state flags back into dates and refresh the list for ids that getView has bound.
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
import com.quatalio.gamehelp.bean.HRecommendInfo;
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
 * Works as the list adapter and as a download status listener, so one object both draws the rows
 * and reacts when a download changes state.
 */
public class RecommendAdapter extends BaseAdapter implements OnFileDownloadStatusListener {

    /**
     * Stays null when the constructor gets a null context, and every inflate call goes through it.
     */
    private LayoutInflater inflater = null;
    /**
     * Game and floor entries; row position p (from 2 up) maps to dates.get(p - 2), because two
     * fixed rows sit in front of them.
     */
    private List<AppDetailInfo> dates;
    private Context context;
    /**
     * Display options for floor banner images, drawn with rounded corners; built only when a
     * context is given.
     */
    private DisplayImageOptions moptions;
    /**
     * The four row type values run from 0 to 3, matching getViewTypeCount, so the list recycles a
     * row only into another row of the same type.
     */
    private final static int ITEM_TOP = 0;//顶部占位
    private final static int ITEM_HORIZONTAL = 1;//为你们你精选
    private final static int ITEM_FLOOR_TITLE = 2;//楼层id
    private final static int ITEM_FLOOR_GAME = 3;
    ImageLoader imageLoader;
    /**
     * Display options for game icons: cached in memory and on disk, RGB_565 bitmaps, and the
     * default game icon when loading fails.
     */
    DisplayImageOptions options;
    /**
     * Ids of every game row bound so far; the downloading, paused, completed and failed callbacks
     * refresh the list only for ids found here.
     */
    private List<Integer> ids = new ArrayList<>();
    /**
     * Source of the featured row: its floor name becomes the row title and its game list fills the
     * grid.
     */
    private HRecommendInfo hRecommendInfo;

    /**
     * Keeps the list and featured info by reference, so later changes to either list show up on
     * the next refresh.
     */
    public RecommendAdapter(Context ctx, List<AppDetailInfo> dates,
                            HRecommendInfo hRecommendInfo) {
        if (ctx != null) {
            inflater = LayoutInflater.from(ctx);
        }
        this.context = ctx;
        this.dates = dates;
        this.hRecommendInfo = hRecommendInfo;
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).showImageOnFail(R.mipmap.default_game_icon)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)// 设置图片在下载前是否重置，复位
                .displayer(new SimpleBitmapDisplayer())
                .build();
        if (ctx != null) {
            // The corner radius is the x8 dimension resource turned into whole pixels.
            int round = (int) ctx.getResources().getDimension(R.dimen.x8);
            moptions = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisc(true)
                    .showImageOnFail(R.mipmap.default_album_bg)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .resetViewBeforeLoading(false)// 设置图片在下载前是否重置，复位
                    .displayer(new RoundedBitmapDisplayer(round))
                    .build();
        }
        ids.clear();
    }


    @Override
    public int getItemViewType(int position) {
        int itemType = ITEM_HORIZONTAL;
        if(position == 0){
            itemType = ITEM_TOP;
        }else if(position == 1){
            itemType = ITEM_HORIZONTAL;
        }else{
            if (!StringUtils.isEmpty(dates.get(position - 2).getFloor_name())) {
                itemType = ITEM_FLOOR_TITLE;//楼层ID
            } else {
                itemType = ITEM_FLOOR_GAME;//游戏列表
            }
        }
        return itemType;
    }

    @Override
    public int getViewTypeCount() {
        // Four types, one per ITEM_ constant; a smaller number would let the list hand a row of
        // one type to getView for another.
        return 4;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the position itself rather than an entry, so callers get an Integer, not an
     * AppDetailInfo.
     */
    public Object getItem(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // Two extra rows, the spacer and the featured grid, so an empty list still shows both.
        return dates.size() + 2;
    }

    /**
     * Replaces the backing list and redraws it; ids keeps the ids gathered from the old list.
     */
    public void setDate(List<AppDetailInfo> dates) {
        this.dates = dates;
        updateShow();
    }

    /**
     * Requests a redraw and drops any exception that notifyDataSetChanged throws, so a refresh
     * coming from a download callback cannot crash the caller.
     */
    public void updateShow() {
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }


    /**
     * Runs in three passes over the same type: create the view and holder when there is nothing to
     * recycle, read the holder back from the tag, then bind data. The spacer row has no holder and
     * binds nothing.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        GameHolder holder = null;
        TitleHolder titleholder = null;
        JXHolder jxHolder = null;
        TextView resultTv = null;
        switch (type) {
            case ITEM_TOP://顶部占位
                if (convertView == null) {
                    resultTv = new TextView(context);
                    // The spacer's height is the HomeFragment STICKY_HEIGHT2 constant, so the
                    // first real rows start below that much space at the top.
                    resultTv.setHeight(HomeFragment.STICKY_HEIGHT2);
                    convertView = resultTv;
                }
                break;
            case ITEM_HORIZONTAL://Horizontal
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.adapter_hot_recommend_two_item, null);
                    jxHolder = new JXHolder(convertView);
                    convertView.setTag(jxHolder);
                }
                break;
            case ITEM_FLOOR_TITLE://楼层ID

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.adaptert_recommend_floor_title_item, null);
                    titleholder = new TitleHolder(convertView);
                    convertView.setTag(titleholder);
                }
                break;
            case ITEM_FLOOR_GAME://游戏列表
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.adapter_game_info_item, null);
                    holder = new GameHolder(convertView);
                    convertView.setTag(holder);
                }
                break;
        }

        // A recycled convertView carries the holder set when it was created; this works because
        // recycling follows the view type.
        switch (type) {
            case ITEM_TOP:
                break;
            case ITEM_HORIZONTAL:
                jxHolder = (JXHolder) convertView.getTag();
                break;
            case ITEM_FLOOR_TITLE://楼层ID
                titleholder = (TitleHolder) convertView.getTag();
                break;
            case ITEM_FLOOR_GAME://游戏列表
                holder = (GameHolder) convertView.getTag();
                break;
        }
        switch (type) {//为你们你精选
            case ITEM_HORIZONTAL:
                // When the featured floor has no name, a fixed fallback title is shown instead.
                if (StringUtils.isEmpty(hRecommendInfo.getFloor_name())) {
                    jxHolder.floor_name.setText("精选游戏");
                } else {
                    jxHolder.floor_name.setText(hRecommendInfo.getFloor_name() + "");
                }
                final List<AppDetailInfo> hdates = hRecommendInfo.getGame();
                // A fresh grid adapter is built on every bind; with a null or empty game list the
                // grid keeps whatever adapter and click listener it had before.
                if (hdates != null && hdates.size() > 0) {
                    FirmOtherGameAdapter firmOtherGameAdapter = new FirmOtherGameAdapter(context, hdates);
                    jxHolder.tj_gridview.setAdapter(firmOtherGameAdapter);
                    jxHolder.tj_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long id) {
                            Intent it = new Intent();
                            // The tapped grid index picks the game from hdates, and that whole
                            // object goes to the detail screen with source "1".
                            it.putExtra("appinfo", hdates.get(itemPosition));
                            it.putExtra("source", "1");
                            it.setClass(context, GameDetailActivity.class);
                            context.startActivity(it);
                        }
                    });
                }
                break;
            case ITEM_FLOOR_TITLE://楼层ID
                // Floor rows read their entry at position - 2; a null entry leaves the recycled
                // title row showing its old content.
                final AppDetailInfo appDetailInfo = dates.get(position - 2);
                if (appDetailInfo != null) {
                    titleholder.title_name.setText(appDetailInfo.getFloor_name() + "");
                    // With no banner URL, both the banner image and the spacer view beside it are
                    // hidden, so the title row collapses.
                    if (StringUtils.isEmpty(appDetailInfo.getRes_url())) {
                        titleholder.floor_fm.setVisibility(View.GONE);
                        titleholder.null_view.setVisibility(View.GONE);
                    } else {
                        titleholder.floor_fm.setVisibility(View.VISIBLE);
                        titleholder.null_view.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(appDetailInfo.getRes_url() + "", titleholder.floor_fm, moptions);
                    }
                    titleholder.floor_fm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent it = new Intent();
                            MyLog.e("Action_type", appDetailInfo.getAction_type() + "");
                            // action_type "1" opens an album and "2" opens a game, using
                            // action_target as the id. For albums, action_display_res "1" picks
                            // the image detail screen; otherwise action_display_order "1" picks
                            // the ranked screen, and any other value picks the plain screen.
                            if (appDetailInfo.getAction_type().equals("1")) {
                                AlbumInfo albumInfo = new AlbumInfo();
                                albumInfo.setId(appDetailInfo.getAction_target());
                                it.putExtra("albuminfo", albumInfo);
                                if(appDetailInfo.getAction_display_res().equals("1")){
                                    it.setClass(context, AlbumDetailActivity.class);
                                }else{
                                    if(appDetailInfo.getAction_display_order().equals("1")){
                                        it.setClass(context, AlbumRankDetailActivity.class);
                                    }else{
                                        it.setClass(context, AlbumNoPicDetailActivity.class);
                                    }
                                }
                            } else if (appDetailInfo.getAction_type().equals("2")) {
                                AppDetailInfo appInfo = new AppDetailInfo();
                                appInfo.setId(appDetailInfo.getAction_target());
                                it.putExtra("appinfo", appInfo);
                                it.putExtra("source", "1");
                                it.setClass(context, GameDetailActivity.class);
                            }
                            // setClass fills in the component, so for any action type other than
                            // "1" or "2" the intent has no component and nothing is started.
                            if (it.getComponent() != null) {
                                context.startActivity(it);
                            }
                        }
                    });
                    // A more_target of 0 means there is no linked album, so the button is hidden.
                    // Any listener left from an earlier bind of a recycled row stays attached but
                    // cannot be tapped.
                    if (appDetailInfo.getMore_target() == 0) {
                        titleholder.more_game.setVisibility(View.GONE);
                    } else {
                        titleholder.more_game.setVisibility(View.VISIBLE);
                        // Opens the album whose id is more_target, choosing the screen by
                        // more_display_res, then more_display_order, in the same order as the
                        // banner click.
                        titleholder.more_game.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent it = new Intent();
                                AlbumInfo albumInfo = new AlbumInfo();
                                albumInfo.setId(appDetailInfo.getMore_target());
                                it.putExtra("albuminfo", albumInfo);
                                if(appDetailInfo.getMore_display_res().equals("1")){
                                    it.setClass(context, AlbumDetailActivity.class);
                                }else{
                                    if(appDetailInfo.getMore_display_order().equals("1")){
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
                break;
            case ITEM_FLOOR_GAME://游戏列表
                final AppDetailInfo appInfo = dates.get(position - 2);
                // An empty game name shows a fixed placeholder text.
                if (StringUtils.isEmpty(appInfo.getGame_name())) {
                    holder.game_name.setText("未知");
                } else {
                    holder.game_name.setText(appInfo.getGame_name() + "");
                }
                //公测、破解、大型、礼包
                List<String> tag = appInfo.getTag();
                // All four tag badges are hidden first, then each known tag string turns its badge
                // back on. Hiding first clears badges left by a recycled row; unknown tags are
                // ignored and duplicates are harmless.
                if (tag != null && tag.size() > 0) {
                    holder.tag_gc.setVisibility(View.GONE);
                    holder.tag_poj.setVisibility(View.GONE);
                    holder.tag_dax.setVisibility(View.GONE);
                    holder.tag_lib.setVisibility(View.GONE);
                    for (int j = 0; j < tag.size(); j++) {
                        if (tag.get(j).equals("公测")) {
                            holder.tag_gc.setVisibility(View.VISIBLE);
                        } else if (tag.get(j).equals("破解")) {
                            holder.tag_poj.setVisibility(View.VISIBLE);
                        } else if (tag.get(j).equals("大型")) {
                            holder.tag_dax.setVisibility(View.VISIBLE);
                        } else if (tag.get(j).equals("礼包")) {
                            holder.tag_lib.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    holder.tag_gc.setVisibility(View.GONE);
                    holder.tag_poj.setVisibility(View.GONE);
                    holder.tag_dax.setVisibility(View.GONE);
                    holder.tag_lib.setVisibility(View.GONE);
                }

                // The download count only decides the format. Without it the line shows just the
                // category; with it the line shows the category, " | " and the formatted file
                // size.
                if (StringUtils.isEmpty(appInfo.getDownload_num())) {
                    holder.game_down_number.setText(appInfo.getGame_category());
                } else {
                    holder.game_down_number.setText(appInfo.getGame_category() + " | " + appInfo.getFormatFileSize());
                }

                // An empty short intro shows a fixed placeholder text.
                if (StringUtils.isEmpty(appInfo.getGame_short_intro())) {
                    holder.game_intro.setText("暂无简介");
                } else {
                    holder.game_intro.setText(appInfo.getGame_short_intro() + "");
                }
                // Without an icon URL the default icon is set directly. Otherwise the URL is
                // stored as the view's tag and Universal Image Loader loads it with the
                // square-icon options.
                if (StringUtils.isEmpty(appInfo.getGame_icon())) {
                    holder.game_icon.setImageResource(R.mipmap.default_game_icon);
                } else {
                    holder.game_icon.setTag(appInfo.getGame_icon());
                    imageLoader.displayImage(appInfo.getGame_icon(), holder.game_icon, options);
                }
                //1 new 　2 热门
                if (appInfo.getRecommend().equals("0")) {
                    holder.remm_icon.setBackgroundResource(0);
                } else if (appInfo.getRecommend().equals("1")) {
                    holder.remm_icon.setBackgroundResource(R.mipmap.remmend_new_icon);
                } else if (appInfo.getRecommend().equals("2")) {
                    holder.remm_icon.setBackgroundResource(R.mipmap.remmend_hot_icon);
                }
                // 添加监听
                ids.add(appInfo.getId());

                //检测文件下载对象是否存在
                final DownloadFileInfo downloadFileInfo = FileDownloader
                        .getDownloadFile(appInfo.getId());

                //判断是否安装
                boolean isInstall = AppUtils.checkAppInstalled(context, appInfo.getPackage_name());
                // Button label priority: an installed app always shows launch, then any download
                // record decides by its status, and only with no record does the cached state flag
                // choose between waiting and download.
                if (isInstall) {
                    holder.game_down.setText("启动");
                    holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
                    holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
                } else if (null != downloadFileInfo) {
                    // Each download status gets its own label, background selector and text color.
                    // A status not listed here keeps whatever the recycled button already showed.
                    switch (downloadFileInfo.getmStatus()) {
                        case FileDownloadStatus.DOWNLOAD_STATUS_WAITING:
                            holder.game_down.setText("等待中");
                            holder.game_down.setBackgroundResource(R.drawable.dengdai_selector);
                            holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_dd_color));
                            break;
                        case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
                            holder.game_down.setText("下载");
                            holder.game_down.setBackgroundResource(R.drawable.xiazai_selector);
                            holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
                            break;
                        case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
                            // Percent complete is computed in long arithmetic and truncated.
                            // Example: 2,500,000 of 10,000,000 bytes gives 250,000,000 /
                            // 10,000,000 = 25, shown as "25%".
                            int progress = (int) (downloadFileInfo.getmDownloadedSize() * 100L / downloadFileInfo
                                    .getmFileSize());
                            holder.game_down.setText(progress + "%");
                            holder.game_down.setBackgroundResource(R.drawable.xiazai_selector);
                            holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
                            break;
                        case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
                            holder.game_down.setText("继续");
                            holder.game_down.setBackgroundResource(R.drawable.jixu_selector);
                            holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_zt_color));
                            break;
                        case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
                            // A finished download that ZipManager still returns a zip entry for is
                            // labelled as installing; otherwise it is labelled ready to install.
                            if (ZipManager.getInstance().getZipApp(downloadFileInfo) != null) {
                                holder.game_down.setText("安装中");
                                holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
                                holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
                            } else {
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
                } else {
                    //下载是否是等待状态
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

                // Button taps go through these steps in order: stop with a toast if there is no
                // download address, launch the app if it is installed, do nothing while state is
                // 1, start a new download if there is no record and the network is up, show
                // installing if a zip is being handled, and otherwise hand off by status.
                holder.game_down.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        FileDownloader.getDownloadFile(appInfo.getId());
                        if (StringUtils.isEmpty(appInfo.getDownload_address())) {
                            Toast.makeText(context, "下载地址为空！", Toast.LENGTH_SHORT).show();
                        } else {
                            boolean isInstall = AppUtils.checkAppInstalled(context,
                                    appInfo.getPackage_name());
                            if (isInstall) {
                                try {
                                    // An exception while opening the installed app is printed and
                                    // then ignored.
                                    AppUtils.openApk(context, appInfo.getPackage_name());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                MyLog.e("state", appInfo.getState() + "");
                                if (appInfo.getState() != 1) {
                                    if (downloadFileInfo == null) {
                                        if (NetUtils.isNet(context)) {
                                            //发送开始下载统计
                                            StatUtils.sendStart(1, appInfo.getId() + "", TaskSource.TASK_SOURCE_LIST, "0", "0");
                                            FileDownloader.start(
                                                    appInfo.getDownload_address(), appInfo.getId(), TaskSource.TASK_SOURCE_LIST);
                                            DBOperate.getInstance().insertDownData(appInfo);
                                        }
                                    } else {
                                        // While ZipManager is still handling this download's zip,
                                        // the tap only relabels the tapped button; no download
                                        // call is made.
                                        if (ZipManager.getInstance().getZipApp(downloadFileInfo) != null) {
                                            ((TextView)v).setText("安装中");
                                            ((TextView)v).setBackgroundResource(R.drawable.qidong_selector);
                                            ((TextView)v).setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
                                        } else {
                                            setBackgroundOnClickListener(downloadFileInfo, appInfo);
                                        }

                                    }

                                }
                            }
                        }
                    }
                });
                // A tap anywhere else on the row opens the detail screen with the full entry and
                // source "1".
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent it = new Intent();
                        it.putExtra("appinfo", appInfo);
                        it.putExtra("source", "1");
                        it.setClass(context, GameDetailActivity.class);
                        context.startActivity(it);
                    }
                });
                break;
        }
        return convertView;
    }

    /**
     * Maps an existing download record's status to an action. Default starts the download and
     * saves the entry; completed installs it; downloading pauses; paused resumes when the network
     * is up; error deletes the record and starts again. Waiting and any other status fall to
     * default and do nothing.
     */
    private void setBackgroundOnClickListener(final DownloadFileInfo curDownloadFileInfo, final AppDetailInfo appInfo) {
        if (null != curDownloadFileInfo) {
            // The package type is read once here and sent with both the install event and the
            // pause event.
            String pagtype = StringUtils.getapktype(curDownloadFileInfo);
            switch (curDownloadFileInfo.getmStatus()) {
                case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT: {
                    FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
                    DBOperate.getInstance().insertDownData(appInfo);
                    break;
                }
                case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED: {
                    StatUtils.sendInstall(3, appInfo.getId() + "", pagtype);
                    // The file name's extension chooses the install path: an .apk goes to the
                    // system installer using getmFileDir, and a .zip goes to ZipManager. Any other
                    // extension only sends the install event.
                    if (curDownloadFileInfo.getmFileName().endsWith(".apk")) {
                        AppUtils.installApk(context, curDownloadFileInfo.getmFileDir());
                    } else if (curDownloadFileInfo.getmFileName().endsWith(".zip")) {
                        try {
                            // The list is refreshed whether or not startZip throws, so the button
                            // can change to installing; after an exception, updateShow runs twice.
                            ZipManager.getInstance().startZip(curDownloadFileInfo, context);
                        } catch (Exception e) {
                            updateShow();
                        }
                        updateShow();
                    }
                    break;
                }
                case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING: {
                    // Before pausing, the pause event reports the current speed and an average
                    // speed worked out from downloaded size and elapsed time.
                    StatUtils.sendPause(appInfo.getId() + "", pagtype, curDownloadFileInfo.getmInstantSpeed(), TaskSource.TASK_SOURCE_LIST, StringUtils.getFormatSpeedOfS(curDownloadFileInfo.getmDownloadedSize(), curDownloadFileInfo.getmPastTime()));
                    FileDownloader.pause(appInfo.getId());
                    break;
                }
                case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED: {
                    if (NetUtils.isNet(context)) {
                        FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
                    }
                    break;
                }
                case FileDownloadStatus.DOWNLOAD_STATUS_ERROR: {
                    // Both delete callbacks start the download again with the record's URL and id
                    // and save the entry, so a retry goes ahead even if the delete fails.
                    FileDownloader.delete(appInfo.getId(), new OnDeleteDownloadFileListener() {
                        @Override
                        public void onDeleteDownloadFileSuccess(
                                DownloadFileInfo downloadFileInfo) {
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
                default:
                    break;
            }
        }
    }


    @Override
    public void onFileDownloadStatusWaiting(int downFileId) {
        MyLog.e("Waiting", "Waiting");
        if (dates != null && dates.size() > 0) {
            for (int i = 0; i < dates.size(); i++) {
                if (dates.get(i).getId() == downFileId) {
                    dates.get(i).setState(1);
                    updateShow();
                }
            }
        }
    }


    @Override
    public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {
        MyLog.e("Prepared", "Prepared");
        if (dates != null && dates.size() > 0 && downFileInfo != null) {
            for (int i = 0; i < dates.size(); i++) {
                if (dates.get(i).getId() == downFileInfo.getmId()) {
                    dates.get(i).setState(0);
                    MyLog.e("pstate", dates.get(i).getState() + "");
                    updateShow();
                }
            }
        }
    }


    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo,
                                                int downloadSpeed, long remainingTime) {
        // The null check on getmId comes before the ids lookup; ids.contains matches by equals, so
        // an id that was never bound causes no redraw.
        if (null != downloadFileInfo && null != downloadFileInfo.getmId()) {
            if (ids.contains(downloadFileInfo.getmId())) {
                updateShow();
            }
        }
    }


    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        if (null != downloadFileInfo && null != downloadFileInfo.getmId()) {
            if (ids.contains(downloadFileInfo.getmId())) {
                updateShow();
            }
        }
    }


    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
        if (null != downloadFileInfo && null != downloadFileInfo.getmId()) {
            if (ids.contains(downloadFileInfo.getmId())) {
                updateShow();
            }
        }
    }


    @Override
    public void onFileDownloadStatusFailed(int downFileId, DownloadFileInfo downloadFileInfo,
                                           FileDownloadFailStatus failStatus) {
        MyLog.e("Failed", "Failed");
        if (ids.contains(downFileId)) {

            if (dates != null && dates.size() > 0) {
                for (int j = 0; j < dates.size(); j++) {
                    if (dates.get(j).getId() == downFileId) {
                        dates.get(j).setState(0);
                    }
                }
            }
            updateShow();
        }
    }


    /**
     * 游戏列表ViewHoler
     */
    class GameHolder {
        /**
         * Holder for a game row: finds its ten views once when the row is created, so binding
         * never has to search the layout again.
         */
        public ImageView game_icon;
        public TextView game_name;
        public TextView tag_gc;
        public TextView tag_poj;
        public TextView tag_lib;
        public TextView tag_dax;
        public TextView game_down_number;
        public TextView game_intro;
        public TextView game_down;
        public ImageView remm_icon;

        GameHolder(View convertView) {
            game_icon = (ImageView) convertView
                    .findViewById(R.id.game_icon);
            game_name = (TextView) convertView
                    .findViewById(R.id.game_name);
            tag_gc = (TextView) convertView
                    .findViewById(R.id.tag_gc);
            tag_poj = (TextView) convertView
                    .findViewById(R.id.tag_poj);
            tag_lib = (TextView) convertView
                    .findViewById(R.id.tag_lib);
            tag_dax = (TextView) convertView
                    .findViewById(R.id.tag_dax);
            game_down_number = (TextView) convertView
                    .findViewById(R.id.game_down_number);
            game_intro = (TextView) convertView
                    .findViewById(R.id.game_intro);
            game_down = (TextView) convertView
                    .findViewById(R.id.game_down);
            remm_icon = (ImageView) convertView
                    .findViewById(R.id.remm_icon);
        }
    }

    /**
     * 楼层ID
     */
    class TitleHolder {
        public TextView title_name;
        public TextView more_game;
        public View null_view;
        public ImageView floor_fm;

        /**
         * Holder for a floor title row: the title text, the more button, the spacer shown with the
         * banner, and the banner image.
         */
        TitleHolder(View convertView) {
            title_name = (TextView) convertView
                    .findViewById(R.id.floor_name);
            more_game = (TextView) convertView
                    .findViewById(R.id.more_game);
            null_view = convertView.findViewById(R.id.null_view);
            floor_fm = (ImageView) convertView.findViewById(R.id.floor_fm);
        }
    }

    /**
     * 为你们你精选
     */
    class JXHolder {
        /**
         * Holder for the featured row; the grid gets a new adapter on each bind with featured
         * games.
         */
        GrapeGridview tj_gridview;
        TextView floor_name;

        JXHolder(View convertView) {
            tj_gridview = (GrapeGridview) convertView
                    .findViewById(R.id.tj_gridview);
            floor_name = (TextView) convertView
                    .findViewById(R.id.floor_name);
        }
    }
}
