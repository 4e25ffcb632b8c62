/*
 * Lists hot search words, showing each NameGame's game name in an inflated row whose TextView is
 * cached in a ViewHolder stored as the row's tag.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.NameGame;

import java.util.List;

/**
 * 搜索首页，热门搜索词
 * 
 */
public class SearchAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private List<NameGame> dates;

	public SearchAdapter(Context context, List<NameGame> dates) {
		this.mInflater = LayoutInflater.from(context);
		this.dates = dates;
	}

	@Override
	public int getCount() {
		return dates.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the NameGame, so callers must look the entry up in
		// dates themselves.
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
			convertView = mInflater.inflate(R.layout.adapter_search_item, null);
			holder.game_name = (TextView) convertView.findViewById(R.id.game_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Prefixing "" shows a null name as the text "null".
		holder.game_name.setText("" + dates.get(position).getGame_name());
		return convertView;
	}

	static class ViewHolder {
		public TextView game_name;
	}
}
