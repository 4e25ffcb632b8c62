/*
 * Feeds the category page list from a Sort object. When the recommend list is non-empty, row 0 is
 * a grid of recommended entries; every other row shows one category group, with its parent name,
 * icon and a grid of child names. Tapping a child opens SortDetailActivity with the whole group.
 * Tapping a recommended entry opens a game detail screen or one of three album screens, chosen by
 * the entry's action fields.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AlbumInfo;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.Sort;
import com.quatalio.gamehelp.bean.SortContent;
import com.quatalio.gamehelp.bean.SortInfo;
import com.quatalio.gamehelp.bean.SortTile;
import com.quatalio.gamehelp.bean.SortTop;
import com.quatalio.gamehelp.ui.AlbumDetailActivity;
import com.quatalio.gamehelp.ui.AlbumNoPicDetailActivity;
import com.quatalio.gamehelp.ui.AlbumRankDetailActivity;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.ui.SortDetailActivity;
import com.quatalio.gamehelp.weight.GrapeGridview;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类页列表：有推荐时第0行是推荐入口，其后每行一组分类（父分类 + 子分类格子）
 */
public class SortAdapter extends BaseAdapter {
    /**
     * View type ids must stay in 0..getViewTypeCount()-1 because ListView keys its recycled views
     * by them.
     */
    private static final int ITEM_TOP = 0;
    private static final int ITEM_CONTENT = 1;
    private Context context;
    private LayoutInflater mInflater = null;
    private Sort sort;
    ImageLoader imageLoader;
    DisplayImageOptions options;

    public SortAdapter(Context context, Sort sort) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.sort = sort;
        imageLoader = ImageLoader.getInstance();
        options = MyApplication.getInstance().getOptions();
    }

    private boolean hasTop() {
        return sort.getRecommend() != null && sort.getRecommend().size() > 0;
    }

    @Override
    public int getCount() {
        // Example: 3 recommends and 5 categories give 6 rows, no recommends give 5, and a null
        // category list leaves only the top row or none.
        int count = hasTop() ? 1 : 0;
        return sort.getCategory() != null ? count + sort.getCategory().size() : count;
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
    public int getItemViewType(int position) {
        // Only position 0 can be the top row, and only when recommend is non-empty. With a top
        // row, list position 3 shows category index 2; without one it shows index 3.
        if (position == 0 && hasTop()) {
            return ITEM_TOP;
        }
        return ITEM_CONTENT;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == ITEM_TOP) {
            GrapeGridview sort_top_grid;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_sort_top_item, null);
            }
            sort_top_grid = (GrapeGridview) convertView.findViewById(R.id.sort_top_grid);
            // The top row keeps no holder, so each bind looks up the grid again and gives it a new
            // TopAdapter and listener over the current recommend list.
            sort_top_grid.setAdapter(new TopAdapter(sort.getRecommend()));
            sort_top_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This position is the grid cell index, in the same order TopAdapter uses for
                    // the recommend list.
                    openTop(sort.getRecommend().get(position));
                }
            });
            return convertView;
        }
        // 有推荐行时分类从第1行开始
        final SortContent content = sort.getCategory().get(hasTop() ? position - 1 : position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_sort_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.sort_name.setText(content.getParent_name());
        imageLoader.displayImage(content.getIcon(), holder.sort_icon, options);
        // Child names are rebuilt on every bind, and a null child list yields an empty grid.
        List<String> names = new ArrayList<String>();
        if (content.getCategory() != null) {
            for (int i = 0; i < content.getCategory().size(); i++) {
                names.add(content.getCategory().get(i).getName());
            }
        }
        // ArrayAdapter is given no field id here, so adapter_sort_child_item must be a layout
        // whose root is a TextView.
        holder.sort_child_grid.setAdapter(new ArrayAdapter<String>(context, R.layout.adapter_sort_child_item, names));
        holder.sort_child_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // content is final, so the listener captures this row's group; position is the
                // child index, in the same order as names.
                openTile(content, content.getCategory().get(position));
            }
        });
        return convertView;
    }

    /**
     * 进入分类详情：tile.id 为点中的子分类，详情页先打开它；标签为同组的全部子分类
     */
    private void openTile(SortContent content, SortInfo info) {
        // A new tile is built carrying the clicked child id, the group name and the full child
        // list. It travels as the "tile" extra, so SortTile must be Serializable or Parcelable for
        // putExtra to accept it.
        SortTile tile = new SortTile();
        tile.setId(info.getId());
        tile.setParent_name(content.getParent_name());
        tile.setCategory(content.getCategory());
        Intent intent = new Intent(context, SortDetailActivity.class);
        intent.putExtra("tile", tile);
        context.startActivity(intent);
    }

    /**
     * 推荐入口："2" 打开游戏详情；"1" 打开专辑，页面按 display_res、display_order 选择
     */
    private void openTop(SortTop top) {
        Intent it = new Intent();
        // For a game entry only the target is set, as the id of an otherwise empty AppDetailInfo,
        // with source "3".
        if ("2".equals(top.getAction_type())) {
            AppDetailInfo appDetailInfo = new AppDetailInfo();
            appDetailInfo.setId(top.getAction_target());
            it.putExtra("appinfo", appDetailInfo);
            it.putExtra("source", "3");
            it.setClass(context, GameDetailActivity.class);
        } else if ("1".equals(top.getAction_type())) {
            AlbumInfo albumInfo = new AlbumInfo();
            albumInfo.setId(top.getAction_target());
            it.putExtra("albuminfo", albumInfo);
            // display_res takes precedence: "1" there opens AlbumDetailActivity whatever
            // display_order holds. If neither field is "1", AlbumNoPicDetailActivity opens.
            if ("1".equals(top.getAction_display_res())) {
                it.setClass(context, AlbumDetailActivity.class);
            } else if ("1".equals(top.getAction_display_order())) {
                it.setClass(context, AlbumRankDetailActivity.class);
            } else {
                it.setClass(context, AlbumNoPicDetailActivity.class);
            }
        } else {
            // Any other action type, null included, starts nothing.
            return;
        }
        context.startActivity(it);
    }

    /**
     * Looks up the icon, name and child grid of a category row once, when the row is inflated.
     */
    final class ViewHolder {
        public ImageView sort_icon;
        public TextView sort_name;
        public GrapeGridview sort_child_grid;

        public ViewHolder(View convertView) {
            sort_icon = (ImageView) convertView.findViewById(R.id.sort_icon);
            sort_name = (TextView) convertView.findViewById(R.id.sort_name);
            sort_child_grid = (GrapeGridview) convertView.findViewById(R.id.sort_child_grid);
        }
    }

    /**
     * 推荐入口格子：图标 + 名称
     */
    final class TopAdapter extends BaseAdapter {
        private List<SortTop> tops;

        public TopAdapter(List<SortTop> tops) {
            this.tops = tops;
        }

        @Override
        public int getCount() {
            // tops is the recommend list, which hasTop has already found non-null and non-empty
            // before this adapter is created.
            return tops.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the SortTop; clicks resolve the entry through the outer
            // recommend list.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_sort_top_grid_item, null);
            }
            SortTop top = tops.get(position);
            ((TextView) convertView.findViewById(R.id.sort_top_name)).setText(top.getName());
            imageLoader.displayImage(top.getIcon(), (ImageView) convertView.findViewById(R.id.sort_top_icon), options);
            return convertView;
        }
    }
}
