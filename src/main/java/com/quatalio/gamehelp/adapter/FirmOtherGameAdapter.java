/*
 * Adapter for the game-detail screen's list of other games: each row shows a name, an icon loaded
 * through the shared ImageLoader and a recommend badge. getView inflates a row once, keeps its
 * views in a ViewHolder stored as the row's tag, and on reuse rebinds every field so nothing from
 * a previous entry remains.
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

import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * gamedetail界面，其他游戏
 * 
 */
public class FirmOtherGameAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<AppDetailInfo> dates;
	ImageLoader imageLoader;
	DisplayImageOptions options;

	public FirmOtherGameAdapter(Context context, List<AppDetailInfo> dates) {
		this.mInflater = LayoutInflater.from(context);
		this.dates = dates;
		imageLoader = ImageLoader.getInstance();
		// The default game icon shows both while an icon loads and when loading fails; images are
		// cached in memory and on disc, scaled exactly and decoded as RGB_565.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_game_icon).showImageOnFail(R.mipmap.default_game_icon).cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).build();
	}

	@Override
	public int getCount() {
		return dates.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer rather than the AppDetailInfo.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.adapter_geme_detail_other_game_item, null);
			holder.game_icon = (ImageView) convertView.findViewById(R.id.game_icon);
			holder.game_name = (TextView) convertView.findViewById(R.id.game_name);
			holder.remm_icon = (ImageView) convertView.findViewById(R.id.remm_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AppDetailInfo appInfo = dates.get(position);
		if (appInfo != null) {
			// Concatenating with "" turns a null name into the text "null" instead of passing null
			// to setText.
			holder.game_name.setText("" + appInfo.getGame_name());
			// An empty icon URL cancels the view's pending load and shows the default icon.
			if (StringUtils.isEmpty(appInfo.getGame_icon())) {
				imageLoader.cancelDisplayTask(holder.game_icon);
				holder.game_icon.setImageResource(R.mipmap.default_game_icon);
			} else {
				// The icon URL is stored as the image view's tag before the load starts.
				holder.game_icon.setTag(appInfo.getGame_icon());

				imageLoader.displayImage(appInfo.getGame_icon(), holder.game_icon, options);
			}
			// The badge a recycled view had is cleared first; "1" and "2" then set a badge, and "0",
			// an empty or any other value leaves none.
			holder.remm_icon.setBackgroundResource(0);
			if (!StringUtils.isEmpty(appInfo.getRecommend())) {
				if (appInfo.getRecommend().equals("0")) {
					holder.remm_icon.setBackgroundResource(0);
				} else if (appInfo.getRecommend().equals("1")) {
					holder.remm_icon.setBackgroundResource(R.mipmap.remmend_new_icon);

				} else if (appInfo.getRecommend().equals("2")) {
					holder.remm_icon.setBackgroundResource(R.mipmap.remmend_hot_icon);

				}
			}
		}
		return convertView;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter; getView fills its fields once when
	 * the row is inflated.
	 */
	static class ViewHolder {
		public ImageView game_icon, remm_icon;
		public TextView game_name;
	}
}
