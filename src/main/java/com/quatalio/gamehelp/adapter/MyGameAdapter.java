package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的游戏:下载过并且已安装的游戏，点击启动游戏
 */
public class MyGameAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;

    private List<AppDetailInfo> nameGame = new ArrayList<AppDetailInfo>();

    private Context context;

    ImageLoader imageLoader;

    DisplayImageOptions options;

    public MyGameAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        options = MyApplication.getInstance().getOptions();
        List<PackageInfo> appList = context.getPackageManager().getInstalledPackages(0);
        List<AppDetailInfo> detailInfoslist = DBOperate.getInstance().queryAllDownDate();
        if (appList != null && detailInfoslist != null) {
            for (AppDetailInfo appDetailInfo : detailInfoslist) {
                for (PackageInfo packageInfo : appList) {
                    if (packageInfo.packageName.equals(appDetailInfo.getPackage_name())) {
                        nameGame.add(appDetailInfo);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return nameGame.size();
    }

    @Override
    public Object getItem(int position) {
        return nameGame.get(position);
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
            convertView = mInflater.inflate(
                    R.layout.adapter_floatwindow_gridview_item, null);
            holder.game_icon = (ImageView) convertView
                    .findViewById(R.id.mygame_item_image);
            holder.game_name = (TextView) convertView
                    .findViewById(R.id.mygame_item_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        imageLoader.displayImage(nameGame.get(position).getGame_icon(), holder.game_icon, options);
        holder.game_name.setText(nameGame.get(position).getGame_name());
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    AppUtils.openApk(context, nameGame.get(position).getPackage_name());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        return convertView;
    }

    final class ViewHolder {

        public ImageView game_icon;
        public TextView game_name;
    }

}
