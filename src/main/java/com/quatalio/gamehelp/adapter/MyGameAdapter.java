/*
 * Builds the my-games grid by reusing the floating window's grid adapter with a filtered list. The
 * list holds the download records from the database whose package name matches an installed
 * package.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.floatwindow.FloatWindowLocalGridviewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的游戏:下载过并且已安装的游戏，点击启动游戏(与悬浮窗里"我的游戏"同一个表格)
 */
public class MyGameAdapter extends FloatWindowLocalGridviewAdapter {

    public MyGameAdapter(Context context) {
        super(context, installedGames(context));
    }

    /**
     * 下载记录里已安装的游戏(可升级列表也从这里取)
     */
    static List<AppDetailInfo> installedGames(Context context) {
        // For each download record, the installed packages are scanned and the record is added at
        // its first match. The result keeps database order, and duplicate records stay duplicated.
        List<AppDetailInfo> nameGame = new ArrayList<AppDetailInfo>();
        List<PackageInfo> appList = context.getPackageManager().getInstalledPackages(0);
        List<AppDetailInfo> detailInfoslist = DBOperate.getInstance().queryAllDownDate();
        // If either list is null, an empty list is returned.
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
        return nameGame;
    }
}
