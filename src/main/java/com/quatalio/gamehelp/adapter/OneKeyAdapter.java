/*
 * Binds a list of AppDetailInfo beans into rows that each show one app in either a left or a right
 * half, with a checkbox that records whether the app is picked. The check field on each bean
 * drives the checkbox: getView copies it into the box, and the box's listener writes the user's
 * choice back and keeps down_list in step. Tapping a half toggles its box, so every change goes
 * through that one listener. A caller reads the picked apps through getDownList once the user has
 * made a selection.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.utils.MyLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class OneKeyAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	/**
	 * Filled in two places: when getView binds a bean whose check is non-zero, and from the
	 * checkbox listeners when the user toggles a box.
	 */
	public List<AppDetailInfo> down_list = new ArrayList<AppDetailInfo>();
	public List<AppDetailInfo> list;
	DisplayImageOptions options;

	public OneKeyAdapter(Context context, List<AppDetailInfo> list) {
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		options = MyApplication.getInstance().getOptions();
	}

	@Override
	public int getCount() {
		// A null list is treated as empty rather than failing.
		return list != null ? list.size() : 0;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Views are looked up once per inflated row and cached in the tag; recycled rows reuse the
		// holder, so every field below is reset on each bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate( R.layout.adapter_onekeyinstallation_one_item, null);
			holder.left_layout = (LinearLayout) convertView
					.findViewById(R.id.one);
			holder.right_layout = (LinearLayout) convertView
					.findViewById(R.id.two);
			holder.left_icon = (ImageView) convertView
					.findViewById(R.id.game_icon);
			holder.right_icon = (ImageView) convertView
					.findViewById(R.id.game_icon_two);
			holder.left_select = (CheckBox) convertView
					.findViewById(R.id.select_icon);
			holder.right_select = (CheckBox) convertView
					.findViewById(R.id.select_icon_two);
			holder.left_gname = (TextView) convertView
					.findViewById(R.id.game_name);
			holder.right_gname = (TextView) convertView
					.findViewById(R.id.game_name_two);
			holder.left_gintroduce = (TextView) convertView
					.findViewById(R.id.game_intro);
			holder.right_gintroduce = (TextView) convertView
					.findViewById(R.id.game_intro_two);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final AppDetailInfo appDetailInfo = list.get(position);
		// Position parity picks the half: position 1 gives 2 % 2 = 0 and uses the right half,
		// while position 0 gives 1 % 2 = 1 and uses the left half.
		if ((position + 1) % 2 == 0) {
			holder.right_layout.setVisibility(View.VISIBLE);
			holder.left_layout.setVisibility(View.GONE);
			// 右边显示左边隐藏
			ImageLoader.getInstance().displayImage(appDetailInfo.getGame_icon(),
					holder.right_icon, options);
			holder.right_gname.setText(appDetailInfo.getGame_name());
			holder.right_gintroduce
					.setText(appDetailInfo.getGame_short_intro());

			// Logs the state left over from the view's previous binding, since the reset to this
			// bean's value comes after.
			MyLog.e("选择",holder.right_select.isChecked()+"");
			// The bean's check field drives the box: 0 means unchecked and any other value means
			// checked.
			// 先去掉复用的勾选框上一个应用的监听，勾选状态不再改动上一个应用
			holder.right_select.setOnCheckedChangeListener(null);
			holder.right_select.setChecked(appDetailInfo.getCheck() == 0 ? false: true);
			// The contains check stops a checked bean from being added again each time its row
			// scrolls back into view.
			if (appDetailInfo.getCheck()!=0 && !down_list.contains(appDetailInfo)) {
				down_list.add(appDetailInfo);
			}
			// Tapping anywhere on the half flips the box, which in turn fires the checked listener
			// attached below.
			holder.right_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (holder.right_select.isChecked()) {
						holder.right_select.setChecked(false);
					} else {
						holder.right_select.setChecked(true);
					}
				}
			});
			// Attached only after setChecked above, so restoring the saved state does not itself
			// add to or remove from down_list.
			holder.right_select
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// 记下用户的选择，重新显示这一行时保持
							appDetailInfo.setCheck(isChecked ? 1 : 0);
							if (isChecked) {
								down_list.add(appDetailInfo);
							} else {
								down_list.remove(appDetailInfo);
							}
						}
					});
		} else {
			// The left half repeats the right-half branch step for step; a change to one branch
			// has to be made in the other as well.
			holder.right_layout.setVisibility(View.GONE);
			holder.left_layout.setVisibility(View.VISIBLE);

			// 左边显示右边隐藏
			ImageLoader.getInstance().displayImage(appDetailInfo.getGame_icon(),
					holder.left_icon, options);
			holder.left_gname.setText(appDetailInfo.getGame_name());
			holder.left_gintroduce
					.setText(appDetailInfo.getGame_short_intro());
			MyLog.e("选择",holder.left_select.isChecked()+"");
			// 先去掉复用的勾选框上一个应用的监听，勾选状态不再改动上一个应用
			holder.left_select.setOnCheckedChangeListener(null);
			holder.left_select.setChecked(appDetailInfo.getCheck() == 0 ? false: true);
			if (appDetailInfo.getCheck()!=0 && !down_list.contains(appDetailInfo)) {
				down_list.add(appDetailInfo);
			}
			holder.left_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (holder.left_select.isChecked()) {
						holder.left_select.setChecked(false);
					} else {
						holder.left_select.setChecked(true);
					}
				}
			});
			holder.left_select
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// 记下用户的选择，重新显示这一行时保持
							appDetailInfo.setCheck(isChecked ? 1 : 0);
							if (isChecked) {
								down_list.add(appDetailInfo);
							} else {
								down_list.remove(appDetailInfo);
							}
						}
					});
		}
		return convertView;
	}

	/**
	 * Holds the views of both halves, because a recycled row may next be bound at either parity.
	 */
	static class ViewHolder {
		LinearLayout left_layout;
		LinearLayout right_layout;
		ImageView left_icon;
		ImageView right_icon;
		CheckBox left_select;
		CheckBox right_select;
		TextView left_gname;
		TextView right_gname;
		TextView left_gintroduce;
		TextView right_gintroduce;
	}

	/**
	 * Returns the field itself, so later toggles keep changing the list the caller holds.
	 */
	public List<AppDetailInfo> getDownList() {
		return down_list;
	}

}
