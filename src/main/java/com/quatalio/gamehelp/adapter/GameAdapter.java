/*
 * Binds a list of game records to row views and keeps each row's download button in step with a
 * shared file-download service. getView fills name, tag badges, category and size, intro and icon,
 * then picks the button's label and style from, in order, whether the package is installed, the
 * service's record for that game id, and the item's own waiting flag. A click runs the same checks
 * again and then starts, pauses, resumes, installs, unzips or retries through FileDownloader. The
 * adapter also serves as the service's status listener: each callback updates the waiting flag on
 * matching items or simply redraws, filtered by the ids list that getView fills.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class GameAdapter extends BaseAdapter implements OnFileDownloadStatusListener {
    private Context context;
    private LayoutInflater mInflater = null;
    /**
     * Backing list; it is replaced, not copied, by the constructor and setdate, so changes made
     * through setState in the callbacks reach the caller's objects.
     */
    List<AppDetailInfo> dates;
    /**
     * Game ids of every row bound by getView, appended on each bind with duplicates kept; the
     * download callbacks redraw only when their id is in here.
     */
    private List<Integer> ids = new ArrayList<Integer>();
    ImageLoader imageLoader;
    DisplayImageOptions options;

    public GameAdapter(Context context, List<AppDetailInfo> dates) {
        mInflater = LayoutInflater.from(context);
        this.dates = dates;
        imageLoader = ImageLoader.getInstance();
        // Icons are cached in memory and on disk, scaled exactly and decoded as RGB_565; an empty
        // URI or a failed load shows the default game icon.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageForEmptyUri(R.mipmap.default_game_icon)
                .showImageOnFail(R.mipmap.default_game_icon)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false).build();
        ids.clear();
        this.context = context;
    }

    public void updateShow() {
        notifyDataSetChanged();
    }

    /**
     * Swaps in a new list and redraws; ids is left as it is, so ids from the old list still let
     * callbacks trigger redraws.
     */
    public void setdate(List<AppDetailInfo> dates) {
        this.dates = dates;
        updateShow();
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dates != null ? dates.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No bounds check here; position must be below getCount, which falls back to 0 when dates
        // is null.
        final AppDetailInfo appInfo = dates.get(position);
        ViewHolder holder = null;
        // Standard row recycling: inflate and cache a ViewHolder once, then reuse it through the
        // view's tag when the list hands back an old row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_game_info_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Empty names show a fixed placeholder label rather than a blank field.
        if (StringUtils.isEmpty(appInfo.getGame_name())) {
            holder.game_name.setText("未知");
        } else {
            holder.game_name.setText("" + appInfo.getGame_name());
        }

        // All four badges are hidden first because a recycled row may still show badges from
        // another game; then each of the four known tag strings reveals its own badge, and any
        // other tag is ignored.
        List<String> tag = appInfo.getTag();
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

        // The size part is shown only when a download count exists, e.g. category "RPG" with a
        // count gives "RPG | " followed by the formatted file size, and without a count just
        // "RPG".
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

        if (StringUtils.isEmpty(appInfo.getGame_icon())) {
            holder.game_icon.setImageResource(R.mipmap.default_game_icon);
        } else {
            // The URL is stored as the icon's tag before the loader call, linking the recycled
            // ImageView to the image it is currently meant to show.
            holder.game_icon.setTag(appInfo.getGame_icon());
            ImageLoader.getInstance().displayImage(appInfo.getGame_icon(), holder.game_icon, options);
        }
        ids.add(appInfo.getId());
        // Snapshot of the service's record for this game, taken at bind time; the click handler
        // below uses this same snapshot, so it reflects the state as of the last redraw.
        final DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(appInfo.getId());
        boolean isInstall = AppUtils.checkAppInstalled(context, appInfo.getPackage_name());
        // An installed package wins over any download state, so a finished or even running
        // download still shows the launch button.
        if (isInstall) {
            holder.game_down.setText("启动");
            holder.game_down.setBackgroundResource(R.drawable.qidong_selector);
            holder.game_down.setTextColor(context.getResources().getColor(R.color.down_game_qd_color));
        } else {
            if (downloadFileInfo != null) {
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
                        // Percent from bytes, multiplied before dividing so integer division keeps
                        // precision: 512 of 2048 bytes gives 51200 / 2048 = 25, shown as "25%".
                        int progress = (int) (downloadFileInfo.getmDownloadedSize() * 100L / downloadFileInfo.getmFileSize());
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
                        // A completed download that ZipManager already tracks is shown as
                        // installing; otherwise it shows the install label.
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
                    default:
                        break;
                }
            } else {
                // With no download record, state 1 is the waiting flag set by
                // onFileDownloadStatusWaiting, so the row shows waiting before the service has
                // created a record.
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
        holder.game_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks re-check the address and installed state at click time, since the row may
                // have been bound before the app was installed.
                FileDownloader.getDownloadFile(appInfo.getId());
                if (StringUtils.isEmpty(appInfo.getDownload_address())) {
                    Toast.makeText(context, "下载地址为空！", Toast.LENGTH_SHORT).show();
                } else {
                    boolean isInstall = AppUtils.checkAppInstalled(context, appInfo.getPackage_name());
                    if (isInstall) {
                        try {
                            AppUtils.openApk(context, appInfo.getPackage_name());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // While the item is flagged as waiting, clicks are ignored until a
                        // prepared or failed callback resets the flag to 0.
                        if (appInfo.getState() != 1) {
                            if (downloadFileInfo == null) {
                                //添加
                                if (isNet()) {
                                    // A new download is reported to stats, started under the list
                                    // task source and recorded in the local database, but only
                                    // when isNet allows it under the current network setting.
                                    StatUtils.sendStart(1, appInfo.getId() + "", TaskSource.TASK_SOURCE_LIST, "0", "0");
                                    FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(), TaskSource.TASK_SOURCE_LIST);
                                    DBOperate.getInstance().insertDownData(appInfo);
                                }
                            } else {
                                // A tracked unzip only updates this button's label in place;
                                // setBackgroundOnClickListener is not called, so no second unzip
                                // starts.
                                if (ZipManager.getInstance().getZipApp(downloadFileInfo) != null) {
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
            }
        });

        return convertView;
    }

    /**
     * Returns whether a download may start now, showing a toast for each refusal. The wifi-only
     * setting defaults to true when never saved, so out of the box a mobile-data connection is
     * refused with the wifi message, while no connection at all gets the network-error message in
     * both modes.
     */
    private boolean isNet() {
        Boolean isOnly = (Boolean) SPUtils.get(context, SPUtils.DataKey.SET_WIFI, true);
        if (isOnly) { // 只在wifi下下载
            if (!NetUtils.isConnected(context)) {
                Toast.makeText(context, "网络异常！", Toast.LENGTH_SHORT).show();
                return false;
            } else if (!NetUtils.isWifi(context)) {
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
     * Acts on an existing download according to its status: restart from the default state, pause
     * while downloading, resume when paused, install or unzip when completed, and delete then
     * restart on error. A null record does nothing.
     */
    private void setBackgroundOnClickListener(final DownloadFileInfo curDownloadFileInfo, final AppDetailInfo appInfo) {
        if (curDownloadFileInfo != null) {
            // Package type is computed once up front because both the pause and install stats
            // calls report it.
            String pagtype = StringUtils.getapktype(curDownloadFileInfo);
            switch (curDownloadFileInfo.getmStatus()) {
                case FileDownloadStatus.DOWNLOAD_STATUS_DEGAULT:
                    // Restarting from the default state records the game in the database again,
                    // while resuming from pause does not; only the resume is gated by isNet.
                    FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
                    DBOperate.getInstance().insertDownData(appInfo);
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_DOWNLOADING:
                    // The pause is reported with instant speed and an average speed worked out
                    // from downloaded size and elapsed time before the service pauses it.
                    StatUtils.sendPause(appInfo.getId() + "", pagtype, curDownloadFileInfo.getmInstantSpeed(), TaskSource.TASK_SOURCE_LIST, StringUtils.getFormatSpeedOfS(curDownloadFileInfo.getmDownloadedSize(), curDownloadFileInfo.getmPastTime()));
                    FileDownloader.pause(appInfo.getId());
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_PAUSED:
                    if (isNet()) {
                        FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
                    }
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_COMPLETED:
                    // The file name's extension picks the action: .apk goes to the system
                    // installer, .zip to ZipManager; any other extension does nothing.
                    if (curDownloadFileInfo.getmFileName().endsWith(".apk")) {
                        StatUtils.sendInstall(3, appInfo.getId() + "", pagtype);
                        AppUtils.installApk(context, curDownloadFileInfo.getmFileDir());
                    } else if (curDownloadFileInfo.getmFileName().endsWith(".zip")) {
                        try {
                            // The list is redrawn whether startZip throws or returns, so the row
                            // can switch to its installing label either way.
                            ZipManager.getInstance().startZip(curDownloadFileInfo, context);
                        } catch (Exception e) {
                            updateShow();
                        }
                        updateShow();
                    }
                    break;
                case FileDownloadStatus.DOWNLOAD_STATUS_ERROR:
                    // A failed download is deleted first and then started again under the same url
                    // and id; both delete callbacks restart and re-record the game, so a failed
                    // delete still retries.
                    FileDownloader.delete(appInfo.getId(), new OnDeleteDownloadFileListener() {
                        @Override
                        public void onDeleteDownloadFileSuccess(DownloadFileInfo downFileInfo) {
                            FileDownloader.start(curDownloadFileInfo.getmUrl(), curDownloadFileInfo.getmId(), TaskSource.TASK_SOURCE_LIST);
                            DBOperate.getInstance().insertDownData(appInfo);
                        }

                        @Override
                        public void onDeleteDownloadFileFailed(DownloadFileInfo downFileInfo) {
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
        if (dates != null && dates.size() > 0 && downFileInfo != null) {
            for (int i = 0; i < dates.size(); i++) {
                if (!StringUtils.isEmpty(dates.get(i).getDownload_address())) {
                    if (dates.get(i).getId() == downFileInfo.getmId().intValue()) {
                        dates.get(i).setState(0);
                        updateShow();
                    }
                }
            }
        }
    }

    @Override
    public void onFileDownloadStatusDownloading(DownloadFileInfo downloadFileInfo, int downloadSpeed, long remainingTime) {
        if (downloadFileInfo != null && downloadFileInfo.getmId() != null && this.ids.contains(downloadFileInfo.getmId())) {
            updateShow();
        }
    }

    /**
     * Pause and completion only need a redraw, since getView reads the new status from
     * FileDownloader each time.
     */
    @Override
    public void onFileDownloadStatusPaused(DownloadFileInfo downloadFileInfo) {
        if (downloadFileInfo != null && downloadFileInfo.getmId() != null && this.ids.contains(downloadFileInfo.getmId())) {
            updateShow();
        }
    }

    @Override
    public void onFileDownloadStatusCompleted(DownloadFileInfo downloadFileInfo) {
        if (downloadFileInfo != null && downloadFileInfo.getmId() != null && this.ids.contains(downloadFileInfo.getmId())) {
            updateShow();
        }
    }

    @Override
    public void onFileDownloadStatusFailed(int appId, DownloadFileInfo downloadFileInfo, FileDownloadFailStatus status) {
        if (downloadFileInfo != null && downloadFileInfo.getmId() != null && this.ids.contains(appId)) {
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

    /**
     * Caches the row's child views so recycled rows skip repeated findViewById lookups.
     */
    final class ViewHolder {
        public ImageView game_icon;
        public TextView game_name, tag_gc, tag_poj, tag_lib, tag_dax, game_down_number, game_intro, game_down;

        public ViewHolder(View convertView) {
            game_icon = (ImageView) convertView.findViewById(R.id.game_icon);
            game_name = (TextView) convertView.findViewById(R.id.game_name);
            tag_gc = (TextView) convertView.findViewById(R.id.tag_gc);
            tag_poj = (TextView) convertView.findViewById(R.id.tag_poj);
            tag_lib = (TextView) convertView.findViewById(R.id.tag_lib);
            tag_dax = (TextView) convertView.findViewById(R.id.tag_dax);
            game_down_number = (TextView) convertView.findViewById(R.id.game_down_number);
            game_intro = (TextView) convertView.findViewById(R.id.game_intro);
            game_down = (TextView) convertView.findViewById(R.id.game_down);
        }
    }

}
