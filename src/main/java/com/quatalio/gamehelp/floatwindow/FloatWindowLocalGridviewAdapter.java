/*
 * Shows the user's installed, downloaded games as icon-and-name cells in the floating window. Each
 * tap launches that game by package name and then closes the big window. Display options come from
 * the application object, so these icons share the configuration held there.
 */
package com.quatalio.gamehelp.floatwindow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.utils.AppUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FloatWindowLocalGridviewAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;

    private List<AppDetailInfo> localGames;

    private Context context;

    ImageLoader imageLoader;

    DisplayImageOptions options;

    public FloatWindowLocalGridviewAdapter(Context context, List<AppDetailInfo> localGames) {
        mInflater = LayoutInflater.from(context);
        this.localGames = localGames;
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        options = MyApplication.getInstance().getOptions();
    }

    @Override
    public int getCount() {

        // A null list counts as empty, so no cells are drawn.
        if (localGames != null) {
            return localGames.size();
        } else {
            return 0;
        }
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

        // position indexes localGames directly, so the list must not change size without a new
        // adapter or notifyDataSetChanged.
        imageLoader.displayImage(localGames.get(position).getGame_icon(), holder.game_icon, options);
        holder.game_name.setText(localGames.get(position).getGame_name());
        // A new listener is set on each bind, so a recycled cell launches the game now at its
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The window is removed only after openApk returns. Any exception from either call
                // is caught and printed, which leaves the window open.
                try {
                    AppUtils.openApk(context, localGames.get(position).getPackage_name());
                    MyWindowManager.removeBigWindow(context);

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
