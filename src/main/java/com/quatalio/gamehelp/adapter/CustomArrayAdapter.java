/*
 * Loads one image URL per row into an ImageView, picking a landscape or portrait layout and
 * placeholder set from the horizontal flag. The constructor builds DisplayImageOptions once.
 * getView inflates or recycles a row and loads urls.get(position) through ImageLoader. The row
 * count comes from urls, not from the CustomData array handed to ArrayAdapter.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.CustomData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class CustomArrayAdapter extends ArrayAdapter<CustomData> {

    private LayoutInflater mInflater;
    /**
     * Its size sets getCount, and each entry is the image for the row at that index.
     */
    private List<String> urls;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    /**
     * "1" selects the heng layout and placeholders; any other value selects the default ones. It
     * must be non-null, since equals is called on it.
     */
    String horizontal;
    private Context context;

    public CustomArrayAdapter(Context context, CustomData[] values,List<String> urls,String horizontal) {
        super(context, R.layout.custom_data_view, values);
        this.context=context;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.horizontal=horizontal;
        this.urls=urls;
        imageLoader = ImageLoader.getInstance();
        // The two option sets differ only in their placeholder image. Both cache in memory and on
        // disk and decode as RGB_565.
        if (horizontal.equals("1")){
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .showImageOnLoading(R.mipmap.heng_game_intro_pic_default)
                    .showImageForEmptyUri(R.mipmap.heng_game_intro_pic_default)
                    .showImageOnFail(R.mipmap.heng_game_intro_pic_default)
                    .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .resetViewBeforeLoading(false)
                    .build();
        }else {
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .showImageOnLoading(R.mipmap.game_intro_pic_default)
                    .showImageForEmptyUri(R.mipmap.game_intro_pic_default)
                    .showImageOnFail(R.mipmap.game_intro_pic_default)
                    .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .resetViewBeforeLoading(false)
                    .build();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // holder pattern
        Holder holder = null;
        if (convertView == null) {
            if (horizontal.equals("1")){
                // Passing the parent with attach false gives the row the parent's layout params
                // without adding it, which an AdapterView would reject.
                convertView = mInflater.inflate(R.layout.custom_heng_data_view, parent, false);
            }else {
                convertView = mInflater.inflate(R.layout.custom_data_view, parent, false);
            }
            holder = new Holder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Runs on every bind, including recycled rows, so each row gets the image for its own URL.
        ImageLoader.getInstance().displayImage(urls.get(position), holder.imageView,options);
        return convertView;
    }
    private static class Holder {
        public ImageView imageView;
    }

    /**
     * Overrides ArrayAdapter's count, so the length of the values array does not limit the rows.
     */
    @Override
    public int getCount() {
        return urls.size();
    }

}
