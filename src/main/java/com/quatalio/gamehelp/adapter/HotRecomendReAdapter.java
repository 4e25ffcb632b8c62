/*
 * Builds a RecyclerView list of recommended games: position 0 is a featured grid filled from an
 * HRecommendInfo, then each AppDetailInfo in dates becomes a floor title row or a game row, and an
 * optional footer shows loading or end-of-list text. Game rows derive their button from three
 * sources in order: whether the package is installed, the FileDownloader record for the game id,
 * and the item's own state flag. A button click launches, starts, pauses, resumes, installs or
 * retries through setBackgroundOnClickListener. The same object receives download status
 * callbacks, which update item state and refresh the list only for ids recorded in ids while
 * binding.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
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
import com.quatalio.gamehelp.bean.HRecommendInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.defines.TaskSource;
import com.quatalio.gamehelp.ui.AlbumDetailActivity;
import com.quatalio.gamehelp.ui.AlbumNoPicDetailActivity;
import com.quatalio.gamehelp.ui.AlbumRankDetailActivity;
import com.quatalio.gamehelp.ui.GameDetailActivity;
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
 * 热门推荐适配器
 */
public class HotRecomendReAdapter extends RecyclerView.Adapter implements OnFileDownloadStatusListener {

    /**
     * Backs every row after position 0. The constructor stores the caller's list reference, so the
     * append, remove and clear methods change that same list, and none of them notify the
     * RecyclerView.
     */
    private List<AppDetailInfo> dates = new ArrayList<>();
    /**
     * Each game id bound in onBindViewHolder is added here, repeats included, and it is emptied
     * only in the constructor. The progress, pause, complete and fail callbacks refresh only when
     * their id is in this list.
     */
    private List<Integer> ids = new ArrayList<>();
    /**
     * Only adds one to getItemCount; no header row type exists, so that extra position is past the
     * data and is bound as a footer.
     */
    private boolean hasHeader = false;
    private boolean hasFooter;
    /**
     * Chooses the footer content: a spinner with loading text when true, end-of-list text when
     * false.
     */
    private boolean hasMoreData;
    /**
     * The view type values 1, 3, 4 and 5 must stay distinct because onCreateViewHolder chooses the
     * layout by comparing against them.
     */
    public static final int TYPE_FOOTER = 1;
    private Context context;
    /**
     * Supplies the featured block at position 0: its floor name as the title and its game list for
     * the grid.
     */
    private HRecommendInfo hRecommendInfo;
    ImageLoader imageLoader;
    /**
     * Used for square game icons in game rows; moptions adds rounded corners and is used for floor
     * cover images.
     */
    DisplayImageOptions options;
    /**
     * Built only when a context is given; with a null context it stays null and title rows pass
     * null options to displayImage.
     */
    private DisplayImageOptions moptions;
    private static final int ITEM_HORIZONTAL = 3;
    private static final int ITEM_FLOOR_TITLE = 4;
    private static final int ITEM_FLOOR_GAME = 5;//游戏列表

    public HotRecomendReAdapter(Context context, List<AppDetailInfo> dates, HRecommendInfo hRecommendInfo) {
        this.context = context;
        this.dates = dates;
        this.hRecommendInfo = hRecommendInfo;
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true)
                .showImageOnFail(R.mipmap.default_game_icon)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false).displayer(new SimpleBitmapDisplayer())
                .build();
        if (context != null) {
            // getDimension returns pixels as a float; the cast truncates it to the corner radius
            // used by RoundedBitmapDisplayer.
            int r = (int) context.getResources().getDimension(R.dimen.x8);
            moptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                    .showImageOnFail(R.mipmap.default_album_bg).imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
                    .displayer(new RoundedBitmapDisplayer(r)).build();
        }
        ids.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // Adapter position 0 is always the horizontal featured block, so data rows are shifted by
        // one and row p reads dates.get(p - 1). With 10 items the footer sits at position 11. A
        // data item with a non-empty floor name becomes a floor title row; any other item becomes
        // a game row. A position past the data, the footer's or the header's, shows the loading
        // row.
        return (position >= getBasicItemCount()) ? TYPE_FOOTER : (position == 0) ? ITEM_HORIZONTAL : (!StringUtils.isEmpty(dates.get(position - 1).getFloor_name())) ? ITEM_FLOOR_TITLE : ITEM_FLOOR_GAME;
    }

    /**
     * Full-list refresh used by the download callbacks and by the install path. Any exception from
     * notifyDataSetChanged, such as RecyclerView rejecting a notify during layout or scroll, is
     * caught and dropped, so the refresh simply does not happen that time.
     */
    public void updateShow() {
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than footer, featured or floor title falls through to the game row
        // layout.
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_load_more, parent, false);
            holder = new FooterViewHolder(view);
        } else if (viewType == ITEM_HORIZONTAL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_hot_recommend_two_item, parent, false);
            holder = new ViewHolder(view);
        } else if (viewType == ITEM_FLOOR_TITLE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adaptert_recommend_floor_title_item, parent, false);
            holder = new itemTitleViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_game_info_item, parent, false);
            holder = new itemGameViewHolder(view);
        }

        return holder;
    }

    /**
     * Branches on the holder's class rather than the view type; each data branch reads dates at
     * position - 1 because of the featured row at position 0.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            if (hasMoreData) {
                ((FooterViewHolder) holder).mProgressView.setVisibility(View.VISIBLE);
                ((FooterViewHolder) holder).mTextView.setText("正在加载...");
            } else {
                ((FooterViewHolder) holder).mProgressView.setVisibility(View.GONE);
                ((FooterViewHolder) holder).mTextView.setText("没有更多内容！");
            }
        } else if (holder instanceof ViewHolder) {
            // An empty floor name on the featured block falls back to a fixed default title.
            if (!StringUtils.isEmpty(hRecommendInfo.getFloor_name())) {
                ((ViewHolder) holder).floor_name.setText("" + hRecommendInfo.getFloor_name());
            } else {
                ((ViewHolder) holder).floor_name.setText("精选游戏");
            }
            // A new grid adapter is made on every bind. When the game list is null or empty the
            // grid's adapter and click listener are left as they were.
            final List<AppDetailInfo> hdates = hRecommendInfo.getGame();
            if (hdates != null && hdates.size() > 0) {
                FirmOtherGameAdapter firmOtherGameAdapter = new FirmOtherGameAdapter(context, hdates);
                ((ViewHolder) holder).tj_gridview.setAdapter(firmOtherGameAdapter);
                ((ViewHolder) holder).tj_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent it = new Intent();
                        // The grid position indexes hdates, the same list the grid adapter was
                        // built from, so grid item i opens hdates.get(i).
                        it.putExtra("appinfo", hdates.get(position));
                        it.putExtra("source", "1");
                        it.setClass(context, GameDetailActivity.class);
                        context.startActivity(it);
                    }
                });

            }
        } else if (holder instanceof itemTitleViewHolder) {
            // For example, adapter position 3 reads dates.get(2).
            final AppDetailInfo appDetailInfo = dates.get(position - 1);
            // A null item changes nothing in the row, so a recycled holder keeps the text, image
            // and listeners of its earlier bind.
            if (appDetailInfo != null) {
                ((itemTitleViewHolder) holder).title_name.setText("" + appDetailInfo.getFloor_name());
                // The cover image and its spacer view are shown together only when res_url is
                // non-empty; otherwise both are gone.
                if (!StringUtils.isEmpty(appDetailInfo.getRes_url())) {
                    ((itemTitleViewHolder) holder).floor_fm.setVisibility(View.VISIBLE);
                    ((itemTitleViewHolder) holder).null_view.setVisibility(View.VISIBLE);
                    imageLoader.displayImage("" + appDetailInfo.getRes_url(),
                            ((itemTitleViewHolder) holder).floor_fm, moptions);
                } else {
                    ((itemTitleViewHolder) holder).floor_fm.setVisibility(View.GONE);
                    ((itemTitleViewHolder) holder).null_view.setVisibility(View.GONE);
                }
                ((itemTitleViewHolder) holder).floor_fm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent();
                        MyLog.e("Action_type", "" + appDetailInfo.getAction_type());
                        // Action type "1" opens an album whose id is action_target; display_res
                        // "1" picks AlbumDetailActivity, otherwise display_order "1" picks
                        // AlbumRankDetailActivity, otherwise AlbumNoPicDetailActivity. Type "2"
                        // opens game detail with only the id set.
                        if (appDetailInfo.getAction_type().equals("1")) {
                            AlbumInfo albumInfo = new AlbumInfo();
                            albumInfo.setId(appDetailInfo.getAction_target());
                            it.putExtra("albuminfo", albumInfo);
                            if (appDetailInfo.getAction_display_res().equals("1")){
                                it.setClass(context, AlbumDetailActivity.class);
                            }else {
                                if (appDetailInfo.getAction_display_order().equals("1")){
                                    it.setClass(context, AlbumRankDetailActivity.class);
                                }else {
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
                        // For any other action type no class was set, the intent has no component,
                        // and nothing is launched.
                        if (it.getComponent() != null) {
                            context.startActivity(it);
                        }
                    }
                });

                // A more_target of 0 hides the more link. Otherwise it opens the album with that
                // id, choosing the screen by more_display_res and more_display_order the same way
                // the cover does.
                if (appDetailInfo.getMore_target() == 0) {
                    ((itemTitleViewHolder) holder).more_game.setVisibility(View.GONE);
                } else {
                    ((itemTitleViewHolder) holder).more_game.setVisibility(View.VISIBLE);
                    ((itemTitleViewHolder) holder).more_game.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent it = new Intent();
                            AlbumInfo albumInfo = new AlbumInfo();
                            albumInfo.setId(appDetailInfo.getMore_target());
                            it.putExtra("albuminfo", albumInfo);
                            if (appDetailInfo.getMore_display_res().equals("1")){
                                it.setClass(context, AlbumDetailActivity.class);
                            }else {
                                if (appDetailInfo.getMore_display_order().equals("1")){
                                    it.setClass(context, AlbumRankDetailActivity.class);
                                }else {
                                    it.setClass(context, AlbumNoPicDetailActivity.class);
                                }
                            }
                            context.startActivity(it);
                        }
                    });
                }
            }
        } else if (holder instanceof itemGameViewHolder) {
            // Same one-row shift as title rows: position p reads dates.get(p - 1).
            final AppDetailInfo appInfo = dates.get(position - 1);
            if (StringUtils.isEmpty(appInfo.getGame_name())) {
                ((itemGameViewHolder) holder).game_name.setText("未知");
            } else {
                ((itemGameViewHolder) holder).game_name.setText("" + appInfo.getGame_name());
            }
            List<String> tag = appInfo.getTag();
            // All four tag labels are hidden first, then one is shown for each matching tag
            // string; unknown tags are ignored and duplicates just show the same label again.
            if (tag != null && tag.size() > 0) {
                ((itemGameViewHolder) holder).tag_gc.setVisibility(View.GONE);
                ((itemGameViewHolder) holder).tag_poj.setVisibility(View.GONE);
                ((itemGameViewHolder) holder).tag_dax.setVisibility(View.GONE);
                ((itemGameViewHolder) holder).tag_lib.setVisibility(View.GONE);
                for (int i = 0; i < tag.size(); i++) {
                    if (tag.get(i).equals("公测")) {
                        ((itemGameViewHolder) holder).tag_gc.setVisibility(View.VISIBLE);
                    } else if (tag.get(i).equals("破解")) {
                        ((itemGameViewHolder) holder).tag_poj.setVisibility(View.VISIBLE);
                    } else if (tag.get(i).equals("大型")) {
                        ((itemGameViewHolder) holder).tag_dax.setVisibility(View.VISIBLE);
                    } else if (tag.get(i).equals("礼包")) {
                        ((itemGameViewHolder) holder).tag_lib.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                ((itemGameViewHolder) holder).tag_gc.setVisibility(View.GONE);
                ((itemGameViewHolder) holder).tag_poj.setVisibility(View.GONE);
                ((itemGameViewHolder) holder).tag_dax.setVisibility(View.GONE);
                ((itemGameViewHolder) holder).tag_lib.setVisibility(View.GONE);
            }
            // When download_num is empty only the category is shown; otherwise the category is
            // followed by " | " and the formatted file size.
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
            if (StringUtils.isEmpty(appInfo.getGame_icon())) {
                ((itemGameViewHolder) holder).game_icon.setImageResource(R.mipmap.default_game_icon);
            } else {
                ((itemGameViewHolder) holder).game_icon.setTag(appInfo.getGame_icon());
                imageLoader.displayImage(appInfo.getGame_icon(), ((itemGameViewHolder) holder).game_icon, options);
            }
            // "0" clears the badge, "1" and "2" set the new and hot badges; any other value leaves
            // the badge from the holder's earlier bind.
            if (appInfo.getRecommend().equals("0")) {
                ((itemGameViewHolder) holder).remm_icon.setBackgroundResource(0);
            } else if (appInfo.getRecommend().equals("1")) {
                ((itemGameViewHolder) holder).remm_icon.setBackgroundResource(R.mipmap.remmend_new_icon);
            } else if (appInfo.getRecommend().equals("2")) {
                ((itemGameViewHolder) holder).remm_icon.setBackgroundResource(R.mipmap.remmend_hot_icon);
            }
            // Recording the id lets the download callbacks refresh the list for games this adapter
            // has shown.
            ids.add(appInfo.getId());
            // This record is captured by the button listener below, so a click acts on the status
            // read at bind time, not at click time.
            final DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(appInfo.getId());
            boolean isInstall = AppUtils.checkAppInstalled(context, appInfo.getPackage_name());
            // An installed package takes precedence over any download record and shows the launch
            // state.
            if (isInstall) {//已安装
                ((itemGameViewHolder) holder).game_down.setText("启动");
                ((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.qidong_selector);
                ((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
            } else {
                if (downloadFileInfo != null) {
                    // Each status sets text, background and text colour together; the colour comes
                    // from the context's resources.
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
                        case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
                            ((itemGameViewHolder) holder).game_down.setText("继续");
                            ((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.jixu_selector);
                            ((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_zt_color));
                            break;
                        case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
                            // Multiplying by 100L keeps the product in long before division, and
                            // integer division truncates. Example: 3,500,000 of 10,000,000 bytes
                            // gives 350,000,000 / 10,000,000 = 35, shown as "35%".
                            int size = (int) (downloadFileInfo.getmDownloadedSize() * 100L / (downloadFileInfo.getmFileSize()));
                            ((itemGameViewHolder) holder).game_down.setText(size + "%");
                            ((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.xiazai_selector);
                            ((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_xz_color));
                            break;
                        case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
                            ((itemGameViewHolder) holder).game_down.setText("失败");
                            ((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.chongshi_selector);
                            ((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_cs_color));
                            break;
                        case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
                            // A completed download that ZipManager returns a record for shows the
                            // in-progress install text; otherwise the button offers installation.
                            DownloadFileInfo curDownloadFileInfo = ZipManager.getInstance().getZipApp(downloadFileInfo);
                            if (null != curDownloadFileInfo) {
                                ((itemGameViewHolder) holder).game_down.setText("安装中");
                                ((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.qidong_selector);
                                ((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
                            } else {
                                ((itemGameViewHolder) holder).game_down.setText("安装");
                                ((itemGameViewHolder) holder).game_down.setBackgroundResource(R.drawable.qidong_selector);
                                ((itemGameViewHolder) holder).game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
                            }
                            break;
                        // Any other status leaves the button as the recycled holder last showed
                        // it.
                        default:
                            break;
                    }
                } else {
                    // Without a download record, state 1, set by onFileDownloadStatusWaiting,
                    // shows the waiting state; any other state shows the download state.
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

            ((itemGameViewHolder) holder).game_down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileDownloader.getDownloadFile(appInfo.getId());
                    // An empty download address only shows a toast, even for a game that is
                    // already installed, because this check comes before the install check.
                    if (StringUtils.isEmpty(appInfo.getDownload_address())) {
                        Toast.makeText(context, "下载地址为空！", Toast.LENGTH_SHORT).show();
                    } else {
                        boolean isInstall = AppUtils.checkAppInstalled(context, appInfo.getPackage_name());
                        // Launch failures are printed and otherwise ignored.
                        if (isInstall) {//已安装
                            try {
                                AppUtils.openApk(context, appInfo.getPackage_name());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            MyLog.e("state", "" + appInfo.getState());
                            // A game in state 1 is waiting in the queue, so clicks are ignored
                            // until a callback resets the state.
                            if (appInfo.getState() != 1) {
                                if (downloadFileInfo == null) {
                                    // With no network nothing happens; with network a start event
                                    // is sent, the download starts from the list source, and the
                                    // game is written to the download table.
                                    if (NetUtils.isNet(context)) {
                                        StatUtils.sendStart(1, "" + appInfo.getId(), TaskSource.TASK_SOURCE_LIST, "0", "0");
                                        FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(), TaskSource.TASK_SOURCE_LIST);
                                        DBOperate.getInstance().insertDownData(appInfo);
                                    }
                                } else {
                                    // While ZipManager returns a record for this download, the
                                    // click only repaints this button as installing and does not
                                    // touch the download.
                                    if (null != ZipManager.getInstance().getZipApp(downloadFileInfo)) {
                                        ((TextView) v).setText("安装中");
                                        ((TextView) v).setBackgroundResource(R.drawable.qidong_selector);
                                        ((TextView) v).setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
                                    } else {
                                        // All other recorded downloads are handed to the
                                        // status-driven handler below.
                                        setBackgroundOnClickListener(downloadFileInfo, appInfo);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            ((itemGameViewHolder) holder).layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole row opens game detail with the full item, unlike the floor title
                    // path, which sends an item holding only an id.
                    Intent it = new Intent();
                    it.putExtra("appinfo", appInfo);
                    it.putExtra("source", "1");
                    it.setClass(context, GameDetailActivity.class);
                    context.startActivity(it);
                }
            });

        }

    }

    /**
     * Returns the live backing list, not a copy; changes through it affect the displayed rows
     * after the next refresh.
     */
    public List<AppDetailInfo> getList() {
        return dates;
    }

    /**
     * 增加数据
     */
    public void appendToList(List<AppDetailInfo> date) {
        // A null list is ignored. The caller must call updateShow or a notify method for the new
        // rows to appear.
        if (date != null) {
            dates.addAll(date);
        }
    }

    public void append(AppDetailInfo t) {
        if (t != null) {
            dates.add(t);
        }
    }

    /**
     * Index 0 of dates is adapter position 1, directly under the featured block.
     */
    public void appendToTop(AppDetailInfo item) {
        if (item != null) {
            dates.add(0, item);
        }
    }

    /**
     * The parameter shadows the field; this.dates is the adapter's list and receives the new items
     * at its front.
     */
    public void appendToTopList(List<AppDetailInfo> dates) {
        if (dates != null) {
            this.dates.addAll(0, dates);
        }
    }

    /**
     * 移除一项
     */
    public void remove(final int position) {
        // Position is an index into dates, not an adapter position. Accepted values run from 0 to
        // size - 2; with 5 items, 0 to 3 are removed and 4 is ignored.
        if (position < dates.size() - 1 && position >= 0) {
            dates.remove(position);
        }
    }

    /**
     * 清空列表
     */
    public void clear() {
        dates.clear();
    }

    /**
     * Data items plus the featured row: 10 items give 11, and an empty list still gives 1 so
     * position 0 always exists.
     */
    private int getBasicItemCount() {
        return dates.size() + 1;
    }

    @Override
    public int getItemCount() {
        int basicItemCount = getBasicItemCount();
        // With 10 items, a footer and a header this is 11 + 1 + 1 = 13.
        return basicItemCount + (hasFooter ? 1 : 0) + (hasHeader ? 1 : 0);
    }

    public AppDetailInfo getItem(int position) {
        // Indexes dates directly without the one-row shift; returns null for positions at or past
        // the data size, and a negative position throws.
        return position > dates.size() - 1 ? null : dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal adapter positions.
        return position;
    }

    public void setHasFooter(boolean hasFooter) {
        // Notifies only when the value actually changes.
        if (this.hasFooter != hasFooter) {
            this.hasFooter = hasFooter;
            notifyDataSetChanged();
        }
    }

    /**
     * Showing the header also drops the footer and sets hasMoreData to true; a second call while
     * shown does nothing.
     */
    public void showHeader() {
        if (!hasHeader) {
            hasHeader = true;
            hasFooter = false;
            hasMoreData = true;
            notifyDataSetChanged();
        }
    }

    /**
     * Hiding the header also drops the footer but leaves hasMoreData unchanged.
     */
    public void hideHeader() {
        if (hasHeader) {
            hasHeader = false;
            hasFooter = false;
            notifyDataSetChanged();
        }
    }

    public void setHasMoreData(boolean isMoreData) {
        if (hasMoreData != isMoreData) {
            hasMoreData = isMoreData;
            notifyDataSetChanged();
        }
    }

    public void setHasMoreDataAndFooter(boolean hasMoreData, boolean hasFooter) {
        // One refresh covers both flags, and none happens when both already match.
        if (this.hasMoreData != hasMoreData || this.hasFooter != hasFooter) {
            this.hasMoreData = hasMoreData;
            this.hasFooter = hasFooter;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the featured block: the grid of recommended games and its title text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public GrapeGridview tj_gridview;
        public TextView floor_name;

        public ViewHolder(View view) {
            super(view);
            tj_gridview = (GrapeGridview) view.findViewById(R.id.tj_gridview);
            floor_name = (TextView) view.findViewById(R.id.floor_name);
        }
    }

    /**
     * Holds the footer's progress spinner and message text, toggled by hasMoreData.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public final ProgressBar mProgressView;
        public final TextView mTextView;

        public FooterViewHolder(View view) {
            super(view);
            mProgressView = (ProgressBar) view.findViewById(R.id.progress_view);
            mTextView = (TextView) view.findViewById(R.id.tv_content);
        }
    }

    /**
     * Holds one game row: icon, name, four tag labels, category text, intro, the action button,
     * the badge and the clickable row layout.
     */
    public static class itemGameViewHolder extends RecyclerView.ViewHolder {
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
        public LinearLayout layout;

        public itemGameViewHolder(View convertView) {
            super(convertView);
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
            layout = (LinearLayout) convertView.findViewById(R.id.layout);
        }
    }

    /**
     * title_name is looked up by the same floor_name id used in the featured block's layout.
     */
    public static class itemTitleViewHolder extends RecyclerView.ViewHolder {
        public TextView title_name;
        public TextView more_game;
        public View null_view;
        public ImageView floor_fm;

        public itemTitleViewHolder(View convertView) {
            super(convertView);
            title_name = (TextView) convertView.findViewById(R.id.floor_name);
            more_game = (TextView) convertView.findViewById(R.id.more_game);
            null_view = convertView.findViewById(R.id.null_view);
            floor_fm = (ImageView) convertView.findViewById(R.id.floor_fm);
        }
    }

    /**
     * Acts on a download according to its current status; a null record does nothing, and the
     * waiting status falls to the default branch and is ignored.
     */
    private void setBackgroundOnClickListener(final DownloadFileInfo curDownloadFileInfo, final AppDetailInfo appInfo) {
        if (curDownloadFileInfo != null) {
            // The package type is computed once for the pause and install statistics events.
            String pagtype = StringUtils.getapktype(curDownloadFileInfo);
            switch (curDownloadFileInfo.getmStatus()) {
                case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
                    // A record in the default state is started and written to the download table.
                    FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
                    DBOperate.getInstance().insertDownData(appInfo);
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
                    // The pause event carries the instant speed and an average speed from
                    // downloaded size and elapsed time, and is sent before the pause.
                    StatUtils.sendPause("" + appInfo.getId(), pagtype, curDownloadFileInfo.getmInstantSpeed(), TaskSource.TASK_SOURCE_LIST,
                            StringUtils.getFormatSpeedOfS(curDownloadFileInfo.getmDownloadedSize(),
                                    curDownloadFileInfo.getmPastTime()));
                    FileDownloader.pause(appInfo.getId());
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
                    // Resuming needs a network connection and, unlike a fresh start, writes
                    // nothing to the download table.
                    if (NetUtils.isNet(context)) {
                        FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
                    }
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
                    // The install event is sent for every completed file; only names ending in
                    // .apk or .zip are then installed or extracted.
                    StatUtils.sendInstall(3, "" + appInfo.getId(), pagtype);
                    if (curDownloadFileInfo.getmFileName().endsWith(".apk")) {
                        AppUtils.installApk(context, curDownloadFileInfo.getmFileDir());
                    } else if (curDownloadFileInfo.getmFileName().endsWith(".zip")) {
                        try {
                            ZipManager.getInstance().startZip(curDownloadFileInfo, context);
                        } catch (Exception e) {
                            // A failed extraction start refreshes here, and the refresh after the
                            // try block runs as well.
                            updateShow();
                        }
                        updateShow();
                    }
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
                    // The failed record is deleted and the download restarted and re-recorded,
                    // whether the deletion succeeds or fails.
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

    @Override
    public void onFileDownloadStatusWaiting(int appId) {
        MyLog.e("Waiting", "Waiting");
        // Every item with a matching id is set to state 1 and each match triggers a refresh; ids
        // is not consulted here.
        if (dates != null && dates.size() > 0) {
            for (int i = 0; i < dates.size(); i++) {
                if (dates.get(i).getId() == appId) {
                    dates.get(i).setState(1);
                    updateShow();
                }
            }
        }
    }

    @Override
    public void onFileDownloadPrepared(DownloadFileInfo downFileInfo) {
        MyLog.e("Prepared", "Prepared");
        // State 0 clears the waiting flag so bound buttons and clicks follow the download record
        // again.
        if (dates != null && dates.size() > 0 && downFileInfo != null) {
            for (int i = 0; i < dates.size(); i++) {
                if (dates.get(i).getId() == downFileInfo.getmId()) {
                    dates.get(i).setState(0);
                    MyLog.e("pstate", "" + dates.get(i).getState());
                    updateShow();
                }
            }
        }
    }

    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, int downloadSpeed,
                                                long remainingTime) {
        // Called for progress updates, so the whole list is refreshed on each one for a bound id,
        // which keeps the percent text current.
        if (null != downloadFileInfo && null != downloadFileInfo.getmId() && ids.contains(downloadFileInfo.getmId())) {
            updateShow();
        }
    }

    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        if (null != downloadFileInfo && null != downloadFileInfo.getmId() && ids.contains(downloadFileInfo.getmId())) {
            updateShow();
        }
    }

    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
        if (null != downloadFileInfo && null != downloadFileInfo.getmId() && ids.contains(downloadFileInfo.getmId())) {
            updateShow();
        }
    }

    @Override
    public void onFileDownloadStatusFailed(int appId, DownloadFileInfo downloadFileInfo,
                                           FileDownloadFailStatus failStatus) {
        MyLog.e("Failed", "Failed");
        // Only ids bound by this adapter are handled: matching items return to state 0, then one
        // refresh follows.
        if (ids.contains(appId)) {
            if (dates != null && dates.size() > 0) {
                for (int i = 0; i < dates.size(); i++) {
                    if (dates.get(i).getId() == appId) {
                        dates.get(i).setState(0);
                    }
                }
            }
            updateShow();
        }
    }
}
