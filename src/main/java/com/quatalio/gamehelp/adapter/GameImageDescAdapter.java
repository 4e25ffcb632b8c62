/*
 * Pages through a fixed list of prepared ImageViews for a full-screen picture viewer. Each view's
 * tag holds its image address, and ImageLoader loads it when the page is instantiated. A landscape
 * or portrait placeholder shows while loading, for an empty address and on failure. The same view
 * objects are added to and removed from the ViewPager, so the list must not change while the pager
 * uses it. Tapping a picture finishes the hosting activity.
 */
package com.quatalio.gamehelp.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.quatalio.gamehelp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 游戏介绍大图。每页的图片地址在其ImageView的tag里，点击图片关闭界面
 */
public class GameImageDescAdapter extends PagerAdapter {
    private Context context;
    private List<ImageView> dates;
    ImageLoader imageLoader;
    DisplayImageOptions options;

    /**
     * Only the exact value "1" selects the landscape placeholder; null or any other value gives
     * the portrait one.
     */
    public GameImageDescAdapter(Context context, List<ImageView> dates, String horizontal) {
        this.context = context;
        this.dates = dates;
        imageLoader = ImageLoader.getInstance();
        // "1"为横图，其余为竖图
        int defaultPic = "1".equals(horizontal) ? R.mipmap.heng_game_intro_pic_default : R.mipmap.game_intro_pic_default;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(defaultPic)
                .showImageForEmptyUri(defaultPic)
                .showImageOnFail(defaultPic)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .build();
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(dates.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ImageView imageView = dates.get(position);
        // The context is cast to Activity, so the adapter must be built with an Activity context
        // or a tap throws ClassCastException.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
            }
        });
        // Concatenating with "" turns a missing tag into the text "null" rather than passing null
        // to the loader.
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
        return view == object;
    }
}
