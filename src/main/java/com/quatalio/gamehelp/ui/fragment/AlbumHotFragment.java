/*
 * Shows a paged list of recommended albums in a RecyclerView and opens an album's detail screen
 * when a row is tapped. initView builds the image options and the list, then calls getData if the
 * device is online. Each non-empty page returned is appended to albumdates and advances page. A
 * scroll listener asks for the next page, but only after the previous request has answered, which
 * is signalled by isCallback. The hasMoreData and hasFooter flags control a trailing footer row,
 * and a retry control re-requests data and passes a search keyword back through a
 * FragmentCallBack.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AlbumInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.contents.Contants;
import com.quatalio.gamehelp.interf.FragmentCallBack;
import com.quatalio.gamehelp.ui.AlbumDetailActivity;
import com.quatalio.gamehelp.ui.AlbumNoPicDetailActivity;
import com.quatalio.gamehelp.ui.AlbumRankDetailActivity;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.OnRecycleViewScrollListener;
import com.quatalio.gamehelp.utils.StringUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AlbumHotFragment extends BaseFragment implements View.OnClickListener {
    private LayoutInflater inflater;
    /**
     * Adapter with two row types: album rows backed by albumdates and an optional footer row.
     * Positions 0 to size-1 map straight onto albumdates indices, and the footer, when hasFooter
     * is set, takes position size. For example, with 10 albums and a footer, getItemCount returns
     * 11 and position 10 is the footer.
     */
    private RecyclerView.Adapter adapter = new RecyclerView.Adapter() {
        public static final int ITEM_COTENT = 1;
        public static final int TYPE_FOOTER = 2;

        // The footer sits right after the last album entry
        @Override
        public int getItemViewType(int position) {
            return position == getBasicItemCount() && hasFooter ? TYPE_FOOTER : ITEM_COTENT;
        }

        @Override
        public int getItemCount() {
            Log.e("HotRecomendReAdapter"+getBasicItemCount(),(getBasicItemCount()+(hasFooter?1:0)+(hasHeader?1:0))+"");
            // Total is the album count, plus one when the footer flag is set and one when the
            // header flag is set.
            return getBasicItemCount() + (hasFooter ? 1 : 0)  + (hasHeader ? 1 : 0);
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view;
                // Footer rows use the load-more layout, and every other view type gets an album
                // row.
                if (viewType == TYPE_FOOTER) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_load_more, parent, false);
                    holder = new FooterViewHolder(view);
                }else {

                    view = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.adapter_album_hot_item, parent, false);

                        holder = new ViewHolder(view);
                }

            return holder;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

                if (holder instanceof FooterViewHolder) {
                    // The footer shows a spinner with a loading text while more pages are
                    // expected, and otherwise hides the spinner and shows an end-of-list message.
                    if (hasMoreData) {
                        ((FooterViewHolder) holder).mProgressView.setVisibility(View.VISIBLE);
                        ((FooterViewHolder) holder).mTextView.setText("正在加载...");
                    } else {
                        ((FooterViewHolder) holder).mProgressView.setVisibility(View.GONE);
                        ((FooterViewHolder) holder).mTextView.setText("没有更多内容！");
                    }
                } else if (holder instanceof ViewHolder) {
                    if (albumdates.get(position) == null) {
                    } else {
                        // A missing name or intro falls back to fixed placeholder text, and a
                        // missing image URL shows the default album background without starting an
                        // image load.
                        AlbumInfo albumInfo = albumdates.get(position);
                        if (StringUtils.isEmpty(albumInfo.getName())) {
                            ((ViewHolder) holder).album_name.setText("魔幻巨作");
                        } else {
                            ((ViewHolder) holder).album_name.setText("" + albumInfo.getName());
                        }


                        if (StringUtils.isEmpty(albumInfo.getIntro())) {
                            ((ViewHolder) holder).album_intro.setText("暂无简介");
                        } else {
                            ((ViewHolder) holder).album_intro.setText("" + albumInfo.getIntro());
                        }

                        if (StringUtils.isEmpty(albumInfo.getRes_url())) {
                            ((ViewHolder) holder).album_icon.setImageResource(R.mipmap.default_album_bg);
                        } else {
                            // Loads through the shared options: cached in memory and on disk,
                            // shown with rounded corners, and with the default background shown
                            // while loading or on failure.
                            imageLoader.displayImage(albumInfo.getRes_url() + "", ((ViewHolder) holder).album_icon, options);
                        }
                    }
                    ((ViewHolder) holder).layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null entry has no album to open.
                            if (albumdates.get(position) == null) {
                                return;
                            }
                            try {
                                Intent it = new Intent();
                                it.putExtra("albuminfo", albumdates.get(position));
                                // Chooses the detail screen from two string flags, using
                                // "1".equals so that null values count as not set. Display_res "1"
                                // opens AlbumDetailActivity. Otherwise, Display_order "1" opens
                                // AlbumRankDetailActivity, and any other combination, such as "0"
                                // with null, opens AlbumNoPicDetailActivity.
                                if ("1".equals(albumdates.get(position).getDisplay_res())) {
                                    it.setClass(getActivity(), AlbumDetailActivity.class);
                                } else {
                                    if ("1".equals(albumdates.get(position).getDisplay_order())) {
                                        it.setClass(getActivity(), AlbumRankDetailActivity.class);
                                    } else {
                                        it.setClass(getActivity(), AlbumNoPicDetailActivity.class);
                                    }
                                }
                                startActivity(it);
                            } catch (Exception e) {
                                // A failure while building or launching the intent is only
                                // printed, so the tap does nothing and the list stays as it is.
                                e.printStackTrace();
                            }
                        }
                    });

            }

        }
        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so an album's id changes if rows before it are inserted.
            return position;
        }
        private int getBasicItemCount() {
            // Before initView creates the list, albumdates is null and the adapter reports no
            // album rows.
            return albumdates != null ? albumdates.size() : 0;
        }
        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView album_name;
            public ImageView album_icon;
            public TextView album_intro;
            public LinearLayout layout;
            public ViewHolder(View convertView) {
                super(convertView);
                album_name = (TextView) convertView.findViewById(R.id.album_name);
                album_icon = (ImageView) convertView.findViewById(R.id.album_icon);
                album_intro = (TextView) convertView.findViewById(R.id.album_intro);
                layout = (LinearLayout) convertView.findViewById(R.id.layout);
            }
        }
        class FooterViewHolder extends RecyclerView.ViewHolder {

            public final ProgressBar mProgressView;
            public final TextView mTextView;

            public FooterViewHolder(View view) {
                super(view);
                mProgressView = (ProgressBar) view.findViewById(R.id.progress_view);
                mTextView = (TextView) view.findViewById(R.id.tv_content);
            }
        }
    };
    private RecyclerView album_listview;
    private LinearLayout loading;
    private LinearLayout load_failure;
    /**
     * Album list shared by the adapter and the response callback. Pages are only ever appended to
     * it, so indices stay aligned with adapter positions.
     */
    private List<AlbumInfo> albumdates;
    private TextView search_update_again;
    /**
     * Next page number to request. It is incremented only after a non-empty page has been parsed,
     * so an error, an empty page or a null result retries the same page.
     */
    private int page = 1;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    private FragmentCallBack callBack;
    /**
     * Set by every finished request, whether it succeeded or failed, and cleared when onLoadMore
     * starts a request. It starts false, so scrolling before the first answer arrives requests
     * nothing.
     */
    private boolean isCallback;
    /**
     * Whether the footer should show the loading state; it becomes false only when the server
     * returns an empty list.
     */
    private boolean hasMoreData;
    private boolean hasFooter;
    private boolean hasHeader = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album_hot, null);
        initView(view);
        return view;
    }

    public void setCallBack(FragmentCallBack callBack) {
        this.callBack = callBack;
    }

    private void initView(View view) {

        albumdates = new ArrayList<AlbumInfo>();
        imageLoader = ImageLoader.getInstance();
        // This dimension, in pixels, becomes the corner radius of the rounded image displayer.
        int magin = (int) getActivity().getResources().getDimension(R.dimen.x8);
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
                .showImageOnLoading(R.mipmap.default_album_bg)
                .showImageOnFail(R.mipmap.default_album_bg).imageScaleType(ImageScaleType.EXACTLY).
                        bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false).displayer(new RoundedBitmapDisplayer(magin)).build();
        inflater = LayoutInflater.from(getActivity());
        album_listview = (RecyclerView) view.findViewById(R.id.album_listview);
        // The RecyclerView's own size does not depend on its contents, which lets data changes
        // skip a full relayout of the list view.
        album_listview.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        album_listview.setLayoutManager(linearLayoutManager);
        album_listview.setAdapter(adapter);
        loading = (LinearLayout) view.findViewById(R.id.loading);
        load_failure = (LinearLayout) view.findViewById(R.id.faile);
        search_update_again = (TextView) view.findViewById(R.id.search_update_again);
        search_update_again.setOnClickListener(this);

        // When offline, no request is made. The loading panel is swapped for the failure panel,
        // whose retry control is then the way to load.
        if (NetUtils.isConnected(getActivity())) {
            getData();
        } else {
            loading.setVisibility(View.GONE);
            load_failure.setVisibility(View.VISIBLE);
        }
        album_listview.addOnScrollListener(new OnRecycleViewScrollListener() {
            @Override
            public void onLoadMore() {
                // The footer is shown, and the list is scrolled to it, so the spinner is visible
                // before the request goes out.
                setHasFooter(true);
                album_listview.scrollToPosition(adapter.getItemCount() - 1);
                // Only request the next page once the previous request has finished
                if (isCallback) {
                    getData();
                    isCallback = false;
                }
            }
        });
    }

    public void getData() {
        OkHttpClientManager.getAsyn("http://api.apphub.example/recommend/subject?p=" + page, new OkHttpClientManager.ResultCallback<String>() {

            @Override
            public void onError(Request request, Exception e) {
                // Marking the request finished lets the next scroll try the same page again.
                isCallback = true;
                loading.setVisibility(View.GONE);
                // The failure panel appears only when nothing has been loaded. With albums already
                // listed it becomes INVISIBLE, so it stays hidden but keeps its layout space.
                if (albumdates != null && albumdates.size() > 0) {
                    load_failure.setVisibility(View.INVISIBLE);
                } else {
                    load_failure.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String response) {
                MyLog.e("ralbum", "" + response);
                isCallback = true;
                loading.setVisibility(View.GONE);
                load_failure.setVisibility(View.GONE);
                if (response != null) {

                    // A literal empty JSON array marks the end of the data. With albums already
                    // shown, hasMoreData turns false and the footer switches to its end message;
                    // with none, the failure panel is shown.
                    if (response.equals("[]")) {
                        if (albumdates != null && albumdates.size() > 0) {
                            if (adapter != null) {
                                setHasMoreDataAndFooter(false,true);
                            }
                        } else {
                            load_failure.setVisibility(View.VISIBLE);
                        }
                    } else {
                        List<AlbumInfo> apps = Contants.gson.fromJson(response, new TypeToken<List<AlbumInfo>>() {
                        }.getType());
                        if (apps != null && apps.size() > 0) {
                            // The first page turns hasMoreData on, and that change triggers the
                            // refresh. Later pages call notifyDataSetChanged themselves, because
                            // the setter refreshes only when a flag changes and both flags are
                            // usually already true.
                            if (page == 1) {

                                albumdates.addAll(apps);
                                setHasMoreData(true);
                            } else {
                                albumdates.addAll(apps);
                                setHasMoreDataAndFooter(true,true);
                                adapter.notifyDataSetChanged();
                            }
                            page++;
                        }
                    }
                } else {
                    // A null response body is treated like a failed load.
                    load_failure.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Each setter refreshes the whole adapter only when a value actually changes, so repeated
     * calls with the same flags cost nothing.
     */
    public void setHasFooter(boolean hasFooter) {
        if (this.hasFooter != hasFooter) {
            this.hasFooter = hasFooter;
            adapter.notifyDataSetChanged();
        }
    }

    public void setHasMoreData(boolean hasMoreData) {
        if (this.hasMoreData != hasMoreData) {
            this.hasMoreData = hasMoreData;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both flags are compared and applied together, so a combined change triggers one refresh
     * instead of two.
     */
    public void setHasMoreDataAndFooter(boolean hasMoreData, boolean hasFooter) {
        if (this.hasMoreData != hasMoreData || this.hasFooter != hasFooter) {
            this.hasMoreData = hasMoreData;
            this.hasFooter = hasFooter;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // The onResume and onPause calls mark the start and end of the page's visible time for
        // MobclickAgent analytics, under the same page name.
        MobclickAgent.onPageStart("专辑");
        super.onResume();

    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("专辑");
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_update_again:
                OkHttpClientManager.cancel(getClass().getName());
                getData();
                // callBack is used here without a null check, so setCallBack must be called before
                // the retry control can be tapped.
                callBack.callbackFun2();
                // The default keyword is cached in MyApplication. If it is absent, it is fetched
                // once and forwarded when the response arrives. If it is already present, its game
                // name is forwarded right away.
                if (MyApplication.getInstance().getKeyword() == null) {
                    OkHttpClientManager.getAsyn("http://api.apphub.example/search/default", new OkHttpClientManager.ResultCallback<NameGame>() {
                        @Override
                        public void onError(Request request, Exception e) {
                            MyLog.e("SearchKeyworderror", "" + request.toString());
                        }

                        @Override
                        public void onResponse(NameGame key) {

                            // A null result leaves the cache empty and skips the callback, so the
                            // next retry fetches the keyword again.
                            if (key != null) {
                                MyApplication.getInstance().setKeyword(key);
                                MyLog.e("key", MyApplication.getInstance().getKeyword().getGame_name());
                                callBack.callbackFun(MyApplication.getInstance().getKeyword().getGame_name());
                            }
                        }
                    });
                } else {
                    callBack.callbackFun(MyApplication.getInstance().getKeyword().getGame_name());
                }
                break;
        }
    }
}
