/*
 * Pages a fixed list of prebuilt ImageViews in a ViewPager, each matched by index with a FloorInfo
 * that decides where a tap leads. When a page is instantiated, its view gets a click listener and
 * has its image loaded through the shared ImageLoader from the address kept in the view's tag. On
 * destroy the view is only removed from the pager. The dates and response lists must line up index
 * for index.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.bean.AlbumInfo;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.FloorInfo;
import com.quatalio.gamehelp.ui.AlbumDetailActivity;
import com.quatalio.gamehelp.ui.AlbumNoPicDetailActivity;
import com.quatalio.gamehelp.ui.AlbumRankDetailActivity;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ImageAdapter extends PagerAdapter {
    private Context context;
    /**
     * The same ImageView instances are added and removed as the pager scrolls, so one view is
     * never in two pages.
     */
    private List<ImageView> dates;
    private List<FloorInfo> response;
    ImageLoader imageLoader;
    DisplayImageOptions options;


    public ImageAdapter(Context context, List<ImageView> dates, List<FloorInfo> response) {
        this.context = context;
        this.dates = dates;
        this.response = response;
        imageLoader = ImageLoader.getInstance();
        options = MyApplication.getInstance().getOptions();
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(dates.get(position));
    }

    @Override
    public Object instantiateItem(View container, final int position) {
        final ImageView imageView = dates.get(position);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                // Action type "2" opens the game detail screen for the target id with source "1".
                // Type "1" opens one of three album screens.
                if (response.get(position).getAction_type().equals("2")) {
                    AppDetailInfo appDetailInfo = new AppDetailInfo();
                    appDetailInfo.setId(response.get(position).getAction_target());
                    it.putExtra("appinfo", appDetailInfo);
                    it.putExtra("source", "1");
                    it.setClass(context, GameDetailActivity.class);
                } else if (response.get(position).getAction_type().equals("1")) {
                    AlbumInfo albumInfo=new AlbumInfo();
                    albumInfo.setId(response.get(position).getAction_target());
                    it.putExtra("albuminfo", albumInfo);
                    // Traced: display_res "1" opens AlbumDetailActivity; otherwise display_order
                    // "1" opens AlbumRankDetailActivity; anything else opens
                    // AlbumNoPicDetailActivity.
                    if (response.get(position).getAction_display_res().equals("1")) {
                        it.setClass(context, AlbumDetailActivity.class);
                    } else if (response.get(position).getAction_display_order().equals("1")) {
                        it.setClass(context, AlbumRankDetailActivity.class);
                    } else {
                        it.setClass(context, AlbumNoPicDetailActivity.class);
                    }
                }
                // Any other action type leaves the intent without a component, so the tap starts
                // nothing.
                if (it.getComponent() != null) {
                    context.startActivity(it);
                }
            }
        });
        // Concatenating with "" turns a null tag into the text "null" rather than throwing.
        imageLoader.displayImage("" + imageView.getTag(), imageView, options);
        ((ViewPager) container).addView(dates.get(position));
        return dates.get(position);
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the ImageViews themselves, so identity is enough to match a view to its
        // object.
        return view == object;
    }
}
