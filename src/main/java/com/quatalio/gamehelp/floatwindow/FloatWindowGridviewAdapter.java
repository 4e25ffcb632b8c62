/*
 * Shows recommended games as icon-and-name cells in the floating window's grid. Icons load through
 * the shared ImageLoader with memory and disk caching, and fall back to a default icon for an
 * empty URI or a failed load. Tapping a cell opens MainActivity carrying the game's numeric id,
 * then closes the big window.
 */
package com.quatalio.gamehelp.floatwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class FloatWindowGridviewAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;

    private List<NameGame> nameGames;

    private Context context;

    ImageLoader imageLoader;

    DisplayImageOptions options;

    public FloatWindowGridviewAdapter(Context context, List<NameGame> nameGames) {
        mInflater = LayoutInflater.from(context);
        this.nameGames = nameGames;
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        // RGB_565 stores 2 bytes per pixel with no alpha, half the memory of ARGB_8888, and
        // EXACTLY scales each image to the target view's size.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageForEmptyUri(R.mipmap.default_game_icon)
                .showImageOnFail(R.mipmap.default_game_icon).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
                .build();
    }

    @Override
    public int getCount() {

        // A null list counts as empty, so the grid can be bound before any data has arrived.
        if (nameGames != null) {
            return nameGames.size();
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
        // Each bind reloads the icon and sets a new listener, so a recycled cell always matches
        // its current position.
        imageLoader.displayImage(nameGames.get(position).getGame_icon(), holder.game_icon, options);
        holder.game_name.setText(nameGames.get(position).getGame_name());
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                Intent intent = new Intent(context,MainActivity.class);
                AppDetailInfo img_info = new AppDetailInfo();
                // Only the id is filled in. Integer.parseInt throws NumberFormatException if the
                // game's id string is not a plain integer, and it does so before any activity
                // starts.
                img_info.setId(Integer.parseInt(nameGames.get(position).getId()));
                // The partly filled record travels as a Serializable extra under the key
                // float_window.
                bundle.putSerializable("float_window",img_info);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // The window is removed only after startActivity has been called.
                MyWindowManager.removeBigWindow(context);
            }
        });
        return convertView;
    }

    final class ViewHolder {

        public ImageView game_icon;
        public TextView game_name;
    }

}
