/*
 * Feeds the floating window's list with exactly two rows. Row 0 shows the games in list as a grid,
 * or a prompt when that list is empty. Row 1 shows the recommended games in nameGame, or a
 * tap-to-retry message when that list is null or empty. setLocalGame must be called before the
 * list is shown, because getView reads list.size() for both rows without a null check. The adapter
 * is also the click listener for the two message texts and the search icon: the retry text
 * refetches recommendations and redraws through notifyDataSetChanged, while the other two close
 * the big window and open MainActivity.
 */
package com.quatalio.gamehelp.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.ui.MainActivity;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.squareup.okhttp.Request;

import java.util.List;

public class FloatWindowAdapter extends BaseAdapter implements
        View.OnClickListener {

    private Context context;
    private List<AppDetailInfo> list;
    private List<NameGame> nameGame;

    public void setLocalGame(List<AppDetailInfo> list) {
        this.list = list;
    }

    public void setRecomendGame(List<NameGame> nameGame) {
        this.nameGame = nameGame;
    }

    public FloatWindowAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    private LayoutInflater mInflater = null;

    @Override
    public int getCount() {

        // Fixed at two because the rows are sections, not items, so the count does not depend on
        // either list.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position itself, so getItem carries no game data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the inflater does not apply layout params from the
            // item's root to a parent; the holder caches the six child views for recycled rows.
            convertView = mInflater.inflate(
                    R.layout.adapter_floatwindow_item, null);
            holder.gridview = ((FloatWindowGridview) convertView
                    .findViewById(R.id.tj_gridview));
            holder.floor_name = (TextView) convertView
                    .findViewById(R.id.floor_name);
            holder.local_failure = (TextView) convertView
                    .findViewById(R.id.local_failure);
            holder.load_failure = (TextView) convertView
                    .findViewById(R.id.load_failure);
            holder.view = convertView.findViewById(R.id.float_view);
            holder.imageView = (ImageView) convertView
                    .findViewById(R.id.float_search);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Row 0 keeps the search icon visible and hides view and the retry text, so only
        // local_failure can show in this row.
        if (position == 0) {
            MyLog.e("list", list.size() + "");
            holder.floor_name.setText("我的游戏");
            holder.view.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.load_failure.setVisibility(View.GONE);
            if (list.size() == 0) {
                holder.gridview.setVisibility(View.GONE);
                holder.local_failure.setVisibility(View.VISIBLE);
                holder.local_failure.setText("一个游戏都没有！快去找个游戏玩玩吧！");
            } else {
                holder.gridview.setVisibility(View.VISIBLE);
                holder.local_failure.setVisibility(View.GONE);

                // A new grid adapter is built on every bind of this row, so the grid shows
                // whatever list reference is held at that moment.
                FloatWindowLocalGridviewAdapter localGridAdapter = new FloatWindowLocalGridviewAdapter(
                        context, list);
                holder.gridview.setAdapter(localGridAdapter);
            }

        } else {
            // In row 1, view is shown only when the local list has at least one game; with 0 local
            // games it stays hidden.
            if (list.size() == 0) {
                holder.view.setVisibility(View.GONE);
            } else {
                holder.view.setVisibility(View.VISIBLE);
            }
            holder.imageView.setVisibility(View.GONE);
            MyLog.e("position1", position + "");
            holder.floor_name.setText("猜你喜欢");
            holder.local_failure.setVisibility(View.GONE);

            // A null nameGame, as before setRecomendGame runs or after a null response, falls into
            // the retry branch.
            if (nameGame != null && nameGame.size() > 0) {
                holder.gridview.setVisibility(View.VISIBLE);
                holder.load_failure.setVisibility(View.GONE);

                FloatWindowGridviewAdapter floatAdapter = new FloatWindowGridviewAdapter(
                        context, nameGame);
                holder.gridview.setAdapter(floatAdapter);
            } else {
                holder.gridview.setVisibility(View.GONE);
                holder.load_failure.setVisibility(View.VISIBLE);
                holder.load_failure.setText("网络异常！点击刷新！");

            }
        }
        // Listeners are set on every bind, recycled or not; onClick tells the three views apart by
        // id.
        holder.load_failure.setOnClickListener(this);
        holder.local_failure.setOnClickListener(this);
        holder.imageView.setOnClickListener(this);

        return convertView;
    }

    final static class ViewHolder {

        public TextView floor_name;
        public FloatWindowGridview gridview;
        public View view;
        public TextView local_failure;
        public TextView load_failure;
        /**
         * 搜索button
         */
        public ImageView imageView;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.load_failure:

                // On success the list is replaced and both rows rebind; a null or empty response
                // also leads to a redraw that shows the retry text again. Errors are only logged,
                // so the rows stay as they were.
                OkHttpClientManager.getAsyn("http://api.gamehelper.example/recommend/destop",
                        new OkHttpClientManager.ResultCallback<List<NameGame>>() {

                    @Override
                    public void onError(Request request, Exception e) {
                        MyLog.e("onError", "load_failure");
                    }

                    @Override
                    public void onResponse(List<NameGame> response) {
                        MyLog.e("response", "List<NameGame>");
                        setRecomendGame(response);
                        FloatWindowAdapter.this.notifyDataSetChanged();
                    }
                });
                break;
            case R.id.float_search:
            case R.id.local_failure:
                // The big window is removed before MainActivity starts; FLAG_ACTIVITY_NEW_TASK
                // lets startActivity run from a non-Activity Context.
                MyWindowManager.removeBigWindow(context);
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
        }

    }

}
