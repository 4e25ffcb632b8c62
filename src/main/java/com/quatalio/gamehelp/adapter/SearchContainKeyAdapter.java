/*
 * Lists search suggestions, colouring every case-insensitive occurrence of the keyword in each
 * game name with a blue ForegroundColorSpan (#139CEA). Rows reuse a ViewHolder kept in the view
 * tag. The keyword is fixed for the life of the adapter.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.NameGame;

import java.util.List;

/**
 * 搜索联想列表，游戏名中的关键字标为蓝色
 * 
 */
public class SearchContainKeyAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	private String keyword;
	private List<NameGame> dates;

	public SearchContainKeyAdapter(Context context, String keyword, List<NameGame> dates) {
		this.mInflater = LayoutInflater.from(context);
		this.keyword = keyword;
		this.dates = dates;
	}

	@Override
	public int getCount() {
		return dates.size();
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.adapter_search_containkey_item, null);
			holder.game_name = (TextView) convertView.findViewById(R.id.game_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Concatenating with "" turns a null name into "null", which is then searched like any
		// other text.
		String name = "" + dates.get(position).getGame_name();
		// The guard below matters: with an empty keyword, indexOf would return the same start
		// every time and the loop would never advance.
		SpannableString span = new SpannableString(name);
		// 标出游戏名中每一处关键字(不分大小写)
		if (keyword != null && keyword.length() > 0) {
			// Example: name "Star Wars" with keyword "ar" matches at 2 and 6, giving spans [2,4)
			// and [6,8). Each search resumes after the previous match, so overlapping occurrences
			// are not marked twice.
			int start = name.toLowerCase().indexOf(keyword.toLowerCase());
			while (start >= 0) {
				span.setSpan(new ForegroundColorSpan(Color.parseColor("#139CEA")), start, start + keyword.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = name.toLowerCase().indexOf(keyword.toLowerCase(), start + keyword.length());
			}
		}
		holder.game_name.setText(span);
		return convertView;
	}

	static class ViewHolder {
		public TextView game_name;
	}
}
