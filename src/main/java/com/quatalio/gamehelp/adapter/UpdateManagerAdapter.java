/*
 * Lists installed games that have an update. On construction it takes the installed download
 * records from MyGameAdapter and, for each, asynchronously fetches the game detail from the
 * server. A game is kept when the server's numeric version code is higher than the installed one.
 * Responses arrive one at a time and each triggers a refresh, so the list fills gradually in
 * response order. Tapping update deletes the old download record, starts the new download, records
 * it in the database and removes the row.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.brarano.listener.OnDeleteDownloadFileListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.defines.TaskSource;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.StatUtils;
import com.quatalio.gamehelp.utils.StringUtils;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * 可升级:下载过并且已安装的游戏，服务器上有更高版本的列出来，点击更新重新下载
 */
public class UpdateManagerAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;

    /**
     * Starts empty and is filled only by server responses, so a list shown right after
     * construction has zero rows.
     */
    private List<AppDetailInfo> updateList = new ArrayList<AppDetailInfo>();

    private Context context;

    ImageLoader imageLoader;

    DisplayImageOptions options;

    public UpdateManagerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        options = MyApplication.getInstance().getOptions();
        for (AppDetailInfo appDetailInfo : MyGameAdapter.installedGames(context)) {
            try {
                // A game uninstalled between the scan and getPackageInfo throws
                // NameNotFoundException; that game is skipped and the rest are still checked.
                checkUpdate(appDetailInfo.getId(), context.getPackageManager().getPackageInfo(appDetailInfo.getPackage_name(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取服务器上的游戏信息，版本号比已安装的高就加入列表
     */
    private void checkUpdate(int id, final int installedVersion) {
        // Each game gets its own request, and a failed request is ignored, so that game never
        // appears in the list.
        OkHttpClientManager.getAsyn(RequestUrl.URL_GAME_DETAIL + "?id=" + id,
                new OkHttpClientManager.ResultCallback<AppDetailInfo>() {
                    @Override
                    public void onError(Request request, Exception e) {
                    }

                    @Override
                    public void onResponse(AppDetailInfo response) {
                        // Example: installed versionCode 12 with server "13" adds the game, while
                        // "12", "abc" or a response id of 0 does not. isInterger keeps parseInt
                        // away from non-numeric text.
                        if (response != null && response.getId() != 0 && StringUtils.isInterger(response.getVersionCode())
                                && Integer.parseInt(response.getVersionCode()) > installedVersion) {
                            updateList.add(response);
                            notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public int getCount() {
        return updateList.size();
    }

    @Override
    public Object getItem(int position) {
        return updateList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_update_manager_item, null);
            holder.game_icon = (ImageView) convertView.findViewById(R.id.game_icon);
            holder.game_name = (TextView) convertView.findViewById(R.id.game_name);
            holder.game_vetsion = (TextView) convertView.findViewById(R.id.game_vetsion);
            holder.game_down = (TextView) convertView.findViewById(R.id.game_down);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // appInfo is final, so the click listener acts on the game bound to this row at bind time.
        final AppDetailInfo appInfo = updateList.get(position);
        imageLoader.displayImage(appInfo.getGame_icon(), holder.game_icon, options);
        holder.game_name.setText(appInfo.getGame_name());
        holder.game_vetsion.setText("新版本:" + appInfo.getGame_ver());
        // Both delete outcomes lead to startUpdate, so a missing or undeletable old record does
        // not block the update.
        holder.game_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 旧版本的下载记录先删掉，再下载新版本
                FileDownloader.delete(appInfo.getId(), new OnDeleteDownloadFileListener() {
                    @Override
                    public void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted) {
                        startUpdate(appInfo);
                    }

                    @Override
                    public void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo) {
                        startUpdate(appInfo);
                    }
                });
            }
        });
        return convertView;
    }

    private void startUpdate(AppDetailInfo appInfo) {
        // The stat event and the download both use the download-manager task source. The download
        // is keyed by the game id, the same id whose old record was just deleted.
        StatUtils.sendStart(1, appInfo.getId() + "", TaskSource.TASK_SOURCE_DOWNLOAD_MANAGER, "0", "0");
        FileDownloader.start(appInfo.getDownload_address(), appInfo.getId(), TaskSource.TASK_SOURCE_DOWNLOAD_MANAGER);
        DBOperate.getInstance().insertDownData(appInfo);
        // remove is given the very object read from updateList in getView, so the row is found
        // even under identity equality.
        updateList.remove(appInfo);
        notifyDataSetChanged();
        Toast.makeText(context, "已加入下载管理", Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds the four row views. The click listener is replaced on each bind, so a recycled row
     * never starts the previous game's update.
     */
    final class ViewHolder {
        public ImageView game_icon;
        public TextView game_name;
        public TextView game_vetsion;
        public TextView game_down;
    }
}
