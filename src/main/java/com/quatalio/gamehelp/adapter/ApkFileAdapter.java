/*
 * Shows installable game packages from the shared applist as rows with an icon, a name, a delete
 * control and a start control, each bound in getView through a recycled ViewHolder. The delete
 * control asks for confirmation in an OkCancleDialog, then removes the package: through
 * FileDownloader and DBOperate when isDownloadFile says the file is the download's own, or by
 * deleting the file alone otherwise. The start control installs an .apk directly or hands a .zip
 * to ZipManager, and drops the row if the file is gone. Every removal changes applist in place and
 * then calls notifyDataSetChanged so the list redraws.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarano.FileDownloader;
import com.brarano.bean.DownloadFileInfo;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.dialog.OkCancleDialog;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.StatUtils;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.ZipManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class ApkFileAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	/**
	 * Held by reference, not copied, so the removals made by the click handlers also change the
	 * caller's list.
	 */
	List<AppDetailInfo> applist;
	private Context context;

	public ApkFileAdapter(Context context,List<AppDetailInfo> applist) {
		mInflater = LayoutInflater.from(context);
		this.applist=applist;
		this.context=context;
	}
	/**
	 * Only swaps the reference; the list view redraws after a notifyDataSetChanged call.
	 */
	public void setDate(List<AppDetailInfo> applist){
		this.applist=applist;
	}
	@Override
	public int getCount() {
		return applist.size();
	}

	/**
	 * Returns the position itself, not the AppDetailInfo; callers needing the row's data read
	 * applist directly.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row is inflated and has its child views looked up. A recycled row reuses
		// its tagged holder, so every bind must set each view again, or it keeps another row's
		// values.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.adapter_apk_file_item, null);
			holder.game_icon = (ImageView) convertView.findViewById(R.id.game_icon);
			holder.game_name = (TextView) convertView.findViewById(R.id.game_name);
			holder.game_start = (ImageView) convertView.findViewById(R.id.game_start);
			holder.game_state = (TextView) convertView.findViewById(R.id.game_state);
			holder.cancle = (RelativeLayout) convertView.findViewById(R.id.game_cancle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final AppDetailInfo appInfo = applist.get(position);
		MyLog.e("name",""+appInfo.getGame_name());
		MyLog.e("path",""+appInfo.getApk_source());
		if (appInfo != null) {
			//  设置游戏Icon
			if (appInfo.getAppIcon() != null) {
				holder.game_icon.setImageDrawable(appInfo.getAppIcon());
			} else if (!StringUtils.isEmpty(appInfo.getGame_icon())) {
				ImageLoader.getInstance().displayImage( appInfo.getGame_icon(), holder.game_icon);
			} else {
				holder.game_icon.setImageResource(R.mipmap.default_game_icon);
			}

			//  设置游戏GameName
			holder.game_name.setText("" + appInfo.getGame_name());
			// Set again on every bind so the listener captures this row's appInfo and replaces the
			// one left by the view's previous row.
			holder.cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OkCancleDialog.Builder okCancleDialog=new OkCancleDialog.Builder(context);
					okCancleDialog.setMessage("是否需要删除此安装包");
					okCancleDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// A download's own package is removed through FileDownloader and the
							// record is deleted. Otherwise (also a copy of the same game found in
							// the folder) only the file at apk_source is deleted, on a worker
							// thread so the UI thread does no disk I/O.
							AppDetailInfo app= DBOperate.getInstance().queryInfoById(appInfo.getId());
							if (app!=null && isDownloadFile(appInfo)){
								FileDownloader.delete(app.getId(), null);
								DBOperate.getInstance().deleteDownDataById(""+app.getId());
							}else {

								final File file = new File(appInfo.getApk_source());
								new Thread(){
									@Override
									public void run() {
										super.run();
										file.delete();
										MyLog.e("delete",appInfo.getApk_source());
									}
								}.start();
							}

							dialog.dismiss();
							// Removes by object, so the result does not depend on the position
							// captured when the row was bound.
							applist.remove(appInfo);
							notifyDataSetChanged();
						}
					});

					okCancleDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					okCancleDialog.create().show();

				}
			});

			// A listener is set per bind, like the delete one, and reads apk_source at click time
			// to check that the file still exists.
			holder.game_start.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					File file=new File(appInfo.getApk_source());
					if(file.exists()){
						// The suffix decides the install path. For example "a.apk" reports a stat
						// event with code 3 and then installs, while "a.zip" goes to ZipManager.
						// Any other suffix does nothing.
						if(appInfo.getApk_source().endsWith(".apk")){
							StatUtils.sendInstall(3, ""+appInfo.getId(),"1");
							AppUtils.installApk(context,appInfo.getApk_source());
						}else if (appInfo.getApk_source().endsWith(".zip")){
							try {
								ZipManager.getInstance().startAppZip(appInfo,context);
								Toast.makeText(context, "安装中,请稍后", Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(context, "安装失败", Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						// The package file is gone, so the row is dropped, and the download
						// record too when the file was the download's own.
						Toast.makeText(context,"亲！包文件已删除！",Toast.LENGTH_SHORT).show();
						// The int overload removes by index, using the position captured when this
						// row was bound.
						applist.remove(position);
						notifyDataSetChanged();
						if (isDownloadFile(appInfo)) {
							DBOperate.getInstance().deleteDownDataById(""+appInfo.getId());
						}
					}
				}
			});

		}
		return convertView;
	}

	/**
	 * 这一行的安装包是否就是下载记录自己的文件（下载目录里找到的同包名安装包不是）
	 */
	private boolean isDownloadFile(AppDetailInfo appInfo) {
		// True only when FileDownloader has a record for the id and its directory string equals
		// apk_source exactly. A missing record, or a copy found at another path, gives false.
		DownloadFileInfo downloadFileInfo = FileDownloader.getDownloadFile(appInfo.getId());
		return downloadFileInfo != null && appInfo.getApk_source().equals(downloadFileInfo.getmFileDir());
	}


	/**
	 * Caches the child views found at inflation so later binds skip findViewById.
	 */
	static class ViewHolder {
		public ImageView game_icon;
		public TextView game_name;
		public RelativeLayout cancle;
		public ImageView game_start;
		public TextView game_state;
	}
}
