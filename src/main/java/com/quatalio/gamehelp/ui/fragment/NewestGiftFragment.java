/*
 * Shows a paged list of gift packs from a server and lets the user claim a key for each one.
 * getData asks for page `page`, parses the JSON array into GiftInfo items, appends them to
 * giftdates and advances page. The scroll listener only starts the next page once the previous
 * request has called back, which it tracks through isCallback. The anonymous adapter draws one row
 * per element of giftdates, plus an optional footer whose text follows hasMoreData. Claiming goes
 * through getGiftKey, which stores the key through DBOperate so that later binds and clicks find
 * it and show the "使用" state; a broadcast carrying id and numb overrides the remaining percentage
 * shown for one gift.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.GiftInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.contents.Contants;
import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.dialog.GameCdKeyDialog;
import com.quatalio.gamehelp.interf.FragmentCallBack;
import com.quatalio.gamehelp.ui.GiftDetailActivity;
import com.quatalio.gamehelp.utils.CopyPaste;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.OnRecycleViewScrollListener;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewestGiftFragment extends BaseFragment implements View.OnClickListener {

    private RecyclerView listview;
    private LinearLayout loading;
    private LinearLayout load_failure;
    private TextView search_update_again;
    /**
     * Backing list for the adapter; adapter positions index straight into it. It only grows,
     * through addAll in getData, so an index captured at bind time stays valid.
     */
    private List<GiftInfo> giftdates;
    /**
     * Load-more gate. It starts false, is set true by either getData callback, and is cleared when
     * onLoadMore starts a request, so scroll events never start a second page request while one is
     * pending.
     */
    private boolean isCallback;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    private LayoutInflater inflater;
    /**
     * Holds the most recent claim response, written by getGiftKey's onResponse.
     */
    private NameGame namegame;

    /**
     * id and numb come from the broadcast; onBindViewHolder uses them to replace the remaining
     * percentage shown for the gift whose id equals id. Only the latest broadcast is kept.
     */
    private String id = null;
    private String numb = null;
    /**
     * Scratch value for the converted end time, overwritten on every bind.
     */
    private String timedate;

    /**
     * Must be set before the retry text is clicked, because onClick calls it without a null check.
     */
    private FragmentCallBack callBack;

    public void setCallBack(FragmentCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_newest_gift, null);

        initView(view);

        return view;
    }

    private void initView(View view) {
        // Created before the adapter is attached so getBasicItemCount has a list to count; the
        // adapter itself is a field initializer and already exists here.
        giftdates = new ArrayList<GiftInfo>();

        imageLoader = ImageLoader.getInstance();
        options = MyApplication.getInstance().getOptions();

        inflater = LayoutInflater.from(getActivity());
        listview = (RecyclerView) view.findViewById(R.id.listview);
        listview.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listview.setLayoutManager(layoutManager);
        // The adapter is attached while giftdates is still empty; rows appear when getData fills
        // the list and a notify follows.
        listview.setAdapter(adapter);


        loading = (LinearLayout) view.findViewById(R.id.loading);
        load_failure = (LinearLayout) view.findViewById(R.id.faile);
        search_update_again = (TextView) view.findViewById(R.id.search_update_again);
        search_update_again.setOnClickListener(this);


        // Offline start makes no request and shows the failure panel, whose retry text is handled
        // in onClick.
        if (NetUtils.isConnected(getActivity())) {
            getData();
        } else {
            loading.setVisibility(View.GONE);
            load_failure.setVisibility(View.VISIBLE);
        }
        // Registered here and unregistered in onDestroy, so these two must stay paired.
        registerBoradcastReceiver();

        // Each onLoadMore shows the footer and scrolls to it; a page is fetched only when the last
        // request has finished, and the flag is cleared straight away so repeated scroll events do
        // not queue duplicate requests.
        listview.addOnScrollListener(new OnRecycleViewScrollListener() {
            @Override
            public void onLoadMore() {

                setHasFooter(true);
                // After setHasFooter(true) the last index is the footer row, e.g. 20 gifts give a
                // count of 21 and a scroll to position 20.
                listview.scrollToPosition(adapter.getItemCount() - 1);
                if(isCallback) {
                    getData();
                    isCallback = false;
                }
            }
        });
    }

    /**
     * On "ACTION_NAME" stores the id and numb extras and redraws every row so the matching row
     * picks up the override. Either extra may be null, in which case the bind skips the override.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("ACTION_NAME")) {

                id = intent.getStringExtra("id");
                MyLog.e("id", "" + id);
                numb = intent.getStringExtra("numb");
                MyLog.e("numb", "" + numb);
                adapter.notifyDataSetChanged();

            }
        }
    };
    // 注册广播接收者
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("ACTION_NAME");
        // Registered on the activity, so delivery continues until onDestroy unregisters it.
        getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);

    }
    /**
     * Walks up to the top-most enclosing fragment. It requires this fragment to be nested, because
     * the first getParentFragment result is dereferenced without a check.
     */
    private Fragment getRootFragment() {
        Fragment fragment = getParentFragment();
        while (fragment.getParentFragment() != null) {
            fragment = fragment.getParentFragment();
        }
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only the request/result pair 1 and 10 triggers a redraw; rows re-query the local key
        // store when rebound.
        if (requestCode == 1 && resultCode == 10) {
            adapter.notifyDataSetChanged();
        }

    }
    /**
     * Next page to request. It starts at 1 and advances only after a non-empty page is parsed, so
     * a failed or empty response leaves the same page to be asked again.
     */
    private int page = 1;

    public void getData() {
        // The URL carries the current page. Both callbacks reopen the load-more gate and hide the
        // loading panel before handling the outcome.
        OkHttpClientManager.getAsyn("http://api.gifthelper.example/recommend/gift?p=" + page, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {

                isCallback = true;
                loading.setVisibility(View.GONE);
                // With rows already shown, the failure panel becomes INVISIBLE so the list stays;
                // it becomes VISIBLE only when nothing has loaded yet.
                if (giftdates != null && giftdates.size() > 0) {
                    load_failure.setVisibility(View.INVISIBLE);
                } else {
                    load_failure.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResponse(String response) {
                MyLog.e("rgift", "" + response);
                isCallback = true;
                loading.setVisibility(View.GONE);
                load_failure.setVisibility(View.GONE);
                if (response != null) {
                    // An empty JSON array marks the end. With existing rows the footer stays and
                    // switches to the no-more text; with none the failure panel shows. page is not
                    // advanced.
                    if (response.equals("[]")) {
                        if (giftdates != null && giftdates.size() > 0) {
                            if (adapter != null)
                                setHasMoreDataAndFooter(false, true);
                        } else {
                            load_failure.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Contants.gson parses the body into a list through a TypeToken, which
                        // keeps the generic element type.
                        List<GiftInfo> apps = Contants.gson.fromJson(response, new TypeToken<List<GiftInfo>>() {
                        }.getType());

                        if (apps != null && apps.size() > 0) {
                            // On the first page hasMoreData goes from its default false to true,
                            // so the setter itself calls notifyDataSetChanged and the rows appear.
                            if (page == 1) {
                                giftdates.addAll(apps);
                                setHasMoreData(true);

                            } else {
                                giftdates.addAll(apps);
                                // The setters redraw only when a flag changes, so the explicit
                                // notify makes sure appended rows show even when both flags were
                                // already true.
                                setHasMoreDataAndFooter(true, true);
                                adapter.notifyDataSetChanged();
                            }
                            page++;
                        }
                    }
                } else {
                    load_failure.setVisibility(View.VISIBLE);
                }

            }
        });
    }


    /**
     * Only ever false, so it adds nothing to getItemCount.
     */
    private boolean hasHeader = false;//是否有头部
    private boolean hasFooter;//是否有脚步
    private boolean hasMoreData;//是否有更多，这是跟有没有脚步挂钩的

    /**
     * Each setter redraws only when the value changes, so repeating the same value costs nothing.
     */
    public void setHasFooter(boolean _hasFooter) {
        if (hasFooter != _hasFooter) {
            this.hasFooter = _hasFooter;
            adapter.notifyDataSetChanged();
        }
    }

    public void setHasMoreData(boolean _hasMoreData) {
        if (hasMoreData != _hasMoreData) {
            this.hasMoreData = _hasMoreData;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates both flags with at most one redraw.
     */
    public void setHasMoreDataAndFooter(boolean _hasMoreData, boolean _hasFooter) {
        if(hasMoreData!=_hasMoreData||hasFooter!=_hasFooter){
            this.hasMoreData = _hasMoreData;
            this.hasFooter = _hasFooter;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Positions 0 to n-1 map to giftdates and position n is the footer when hasFooter is set; for
     * example, 20 gifts plus a footer give 21 rows, and position 20 is the footer.
     */
    private RecyclerView.Adapter adapter = new RecyclerView.Adapter() {

        public final static int ITEM_COTENT = 1;
        public final static int TYPE_FOOTER = 2;



        @Override
        public int getItemViewType(int position) {
            // The footer type applies only to the position one past the last gift, and only while
            // hasFooter holds.
            if (position == getBasicItemCount() && hasFooter) {
                return TYPE_FOOTER;
            } else {
                return ITEM_COTENT;
            }
        }

        @Override
        public int getItemCount() {
            Log.e("HotRecomendReAdapter" + getBasicItemCount(), (getBasicItemCount() + (hasFooter ? 1 : 0) + (hasHeader ? 1 : 0)) + "");
            // Adds one for the footer and one for the header flag to the gift count.
            return getBasicItemCount() + (hasFooter ? 1 : 0) + (hasHeader ? 1 : 0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View view;
            if (viewType == TYPE_FOOTER) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_load_more, parent, false);
                holder = new FooterViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_newest_gift_cdkey_item, parent, false);
                holder = new ViewHolder(view);
            }
            return holder;
        }

        // Appends without notifying, so a caller must notify afterwards; a null list is ignored.
        public void appendToList(final List<GiftInfo> date) {
            if (date != null) {
                giftdates.addAll(date);

            }
        }

        private int getBasicItemCount() {
            return giftdates != null ? giftdates.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The footer shows a spinner and a loading text while more data is expected, and a
            // no-more text otherwise.
            if (holder instanceof FooterViewHolder) {
                if (hasMoreData) {
                    ((FooterViewHolder) holder).mProgressView.setVisibility(View.VISIBLE);
                    ((FooterViewHolder) holder).mTextView.setText("正在加载...");

                } else {
                    ((FooterViewHolder) holder).mProgressView.setVisibility(View.GONE);
                    ((FooterViewHolder) holder).mTextView.setText("没有更多内容！");

                }
            }
            else if (holder instanceof ViewHolder) {
                // Null elements are left unbound.
                if (giftdates.get(position) != null) {
                    // A local record for this gift's id means a key was already claimed on this
                    // device; it drives the button text and the enabled state below.
                    final GiftInfo qurydata = DBOperate.getInstance().queryGift(giftdates.get(position).getId());

                    final GiftInfo giftInfo = giftdates.get(position);
                    // 按钮记下这一行现在显示的礼包，领取请求回来时只改仍显示该礼包的行
                    ((ViewHolder) holder).get.setTag(giftInfo);

                    // There are three title cases: without a game name a default title; with a
                    // name but an empty used value the name plus a sold-out marker; otherwise the
                    // name with a coloured percentage. When it is reached, the third condition is
                    // always true.
                    if (StringUtils.isEmpty(giftInfo.getGame_name())) {
                        ((ViewHolder) holder).gift_name.setText("乐玩礼包");
                    } else if (StringUtils.isEmpty(giftInfo.getUsed())) {
                        ((ViewHolder) holder).gift_name.setText(giftInfo.getGame_name() + "(已领完)");
                    } else if (!StringUtils.isEmpty(giftInfo.getUsed())) {
                        // Worked example: name "ABC" with used "35" gives "ABC (剩余35%)". The span
                        // starts at length("ABC (剩余") = 7 and ends at 7 + 2 + 1 = 10, covering
                        // "35%".
                        String name = giftInfo.getGame_name() + " (剩余" + giftInfo.getUsed() + "%)";
                        ((ViewHolder) holder).gift_name.setText(name);
                        SpannableStringBuilder builder = new SpannableStringBuilder(name);
                        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#139cea"));
                        builder.setSpan(redSpan, (giftInfo.getGame_name() + " (剩余").length(), (giftInfo.getGame_name() + " (剩余").length() + giftInfo.getUsed().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((ViewHolder) holder).gift_name.setText(builder);
                    }

                    // The broadcast override compares id with the gift id as text and draws numb
                    // with the same span arithmetic. It applies on every later bind of that gift
                    // while id and numb keep these values, but it does not change the gift's used
                    // field.
                    if (id != null && id.length() > 0) {
                        if (id.equals("" + giftdates.get(position).getId())) {
                            MyLog.e("ididididid", giftdates.get(position).getId() + "   " + id);
                            if (numb != null && numb.length() > 0) {
                                String name = giftInfo.getGame_name() + " (剩余" + numb + "%)";
                                SpannableStringBuilder builder = new SpannableStringBuilder(name);
                                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#139cea"));
                                builder.setSpan(redSpan, (giftInfo.getGame_name() + " (剩余").length(), (giftInfo.getGame_name() + " (剩余").length() + numb.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ((ViewHolder) holder).gift_name.setText(builder);
                                MyLog.e("sendencenumb", "" + giftInfo.getUsed());
                            }
                        }
                    }
                    // Long.parseLong throws NumberFormatException for non-numeric times. The start
                    // time is shown when TimeUtil.compareTime returns a positive value for it,
                    // otherwise the end time. With a null start time the time text is not set in
                    // this bind.
                    if (giftInfo.getStarttime() != null) {
                        if (TimeUtil.compareTime(Long.parseLong(giftInfo.getStarttime())) > 0) {
                            ((ViewHolder) holder).gift_time.setText("开启时间：" + TimeUtil.getStandardTime(Long.parseLong(giftInfo.getStarttime())));

                        } else {
                            if (giftInfo.getEndtime() != null) {
                                ((ViewHolder) holder).gift_time.setText("结束时间：" + TimeUtil.getStandardTime(Long.parseLong(giftInfo.getEndtime())));
                            }
                        }
                    }
                    // Falls back to a default pack title when the gift has none.
                    if (giftInfo.getGiftbag_name() != null) {
                        ((ViewHolder) holder).gift_giftname.setText(giftInfo.getGiftbag_name());
                    } else {
                        ((ViewHolder) holder).gift_giftname.setText("乐玩专享礼包");
                    }
                    // An empty icon URL shows the bundled default icon; otherwise the URL is
                    // loaded with the app-wide display options and copied into the item's app icon
                    // field.
                    if (StringUtils.isEmpty(giftInfo.getGame_icon())) {
                        ((ViewHolder) holder).gift_icon.setImageResource(R.mipmap.default_game_icon);
                    } else {
                        imageLoader.displayImage("" + giftInfo.getGame_icon(), ((ViewHolder) holder).gift_icon, options);
                        giftdates.get(position).setAppIcon(giftInfo.getGame_icon());
                    }
                    // Reset on each bind so a gift without an end time does not reuse the previous
                    // row's converted value.
                    timedate = null;
                    if (giftInfo.getEndtime() != null) {
                        timedate = TimeUtil.converTime(Long.parseLong(giftInfo.getEndtime()));
                    }


                    // The button is disabled only when all three hold: used is "0", the end time
                    // has passed, and no key is stored locally. A stored key keeps the button live
                    // even for an expired gift. A gift without a used value is never "0".
                    if (("0".equals(giftInfo.getUsed())) && timedate != null && (timedate.equals("已过期")) && qurydata == null) {
                        ((ViewHolder) holder).get.setClickable(false);
                        ((ViewHolder) holder).get.setBackgroundResource(R.mipmap.click_faulse);
                        ((ViewHolder) holder).get.setTextColor(Color.parseColor("#999999"));
                        ((ViewHolder) holder).get.setText("领取");
                        ((ViewHolder) holder).layout.setOnClickListener(null);

                    } else {
                        ((ViewHolder) holder).get.setBackgroundResource(R.drawable.xiazai_selector);
                        ((ViewHolder) holder).get.setTextColor(Color.parseColor("#139CEA"));
                        // "淘号" applies when used is "0", there is no local key and the end time is
                        // not "已过期", which includes a null end time. A local key gives "使用", and
                        // anything else gives "领取".
                        if ("0".equals(giftInfo.getUsed()) && !"已过期".equals(timedate) && qurydata == null) {
                            ((ViewHolder) holder).get.setText("淘号");
                        } else if (qurydata != null) {
                            ((ViewHolder) holder).get.setText("使用");

                        } else {
                            ((ViewHolder) holder).get.setText("领取");
                        }
                        // The holder is captured so the async claim can re-enable this row's
                        // button.
                        final ViewHolder finalHolder = (ViewHolder) holder;
                        ((ViewHolder) holder).get.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Queries again at click time, because a claim may have stored a
                                // key after this row was bound.
                                final GiftInfo qurydata = DBOperate.getInstance().queryGift(giftdates.get(position).getId());

                                // A stored key is shown in a dialog; confirming copies it to the
                                // clipboard. Both buttons dismiss the dialog and set the clicked
                                // text to "使用".
                                if (qurydata != null) {
                                    MyLog.e("dadadadadada", "" + qurydata.getId());
                                    GameCdKeyDialog.Builder builder = new GameCdKeyDialog.Builder(getActivity());
                                    builder.setMessage(qurydata.getKey());
                                    MyLog.e("shiyong", "" + qurydata.getKey());
                                    final String key = qurydata.getKey();
                                    builder.setTitle("领取成功");
                                    builder.setPositiveButton("确认并复制",
                                            new android.content.DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Copies only a non-empty key.
                                                    if (key != null && key.length() > 0) {
                                                        CopyPaste.copy(key, getActivity());
                                                        MyLog.e("shiyongCopyPaste", "" + key);
                                                    }
                                                    dialog.dismiss();
                                                    ((TextView) v).setText("使用");
                                                }
                                            });
                                    builder.setNegativeButton("取消",
                                            new android.content.DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    ((TextView) v).setText("使用");

                                                }
                                            });
                                    builder.create().show();
                                } else if (qurydata == null) {
                                    // The button stays disabled until getGiftKey's callback
                                    // re-enables it, which blocks a second claim from this row
                                    // while one is in flight.
                                    finalHolder.get.setClickable(false);

                                    getGiftKey(v, position, finalHolder);
                                }
                            }
                        });
                        ((ViewHolder) holder).layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the detail screen with the whole GiftInfo as an extra,
                                // plus source "1".
                                Intent it = new Intent();

                                if (giftdates != null && giftdates.size() > 0) {
                                    it.putExtra("gift_id", giftdates.get(position));
                                    it.putExtra("source", "1");
                                    MyLog.e("推荐礼包", "" + giftdates.get(position).getId());
                                }
                                it.setClass(getActivity(), GiftDetailActivity.class);
                                getActivity().startActivity(it);

                            }
                        });
                    }

                }
            }

        }

        // The footer row holds a progress spinner and a status text.
        class FooterViewHolder extends RecyclerView.ViewHolder {

            public final ProgressBar mProgressView;
            public final TextView mTextView;

            public FooterViewHolder(View view) {
                super(view);
                mProgressView = (ProgressBar) view.findViewById(R.id.progress_view);
                mTextView = (TextView) view.findViewById(R.id.tv_content);
            }
        }

        // Holds the views of one gift row; the button is also tagged with the gift it currently
        // shows.
        class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView gift_icon;
            public TextView get;
            public TextView gift_name;
            public TextView gift_time;
            public TextView gift_giftname;
            public TextView gift_company;
            public LinearLayout layout;

            public ViewHolder(View convertView) {
                super(convertView);
                gift_icon = (ImageView) convertView.findViewById(R.id.gift_icon);
                gift_name = (TextView) convertView.findViewById(R.id.gift_name);
                gift_time = (TextView) convertView.findViewById(R.id.gift_time);
                gift_company = (TextView) convertView.findViewById(R.id.gift_company);
                get = (TextView) convertView.findViewById(R.id.get);
                gift_giftname = (TextView) convertView.findViewById(R.id.gift_company);
                layout = (LinearLayout) convertView.findViewById(R.id.layout);
            }
        }

        // Requests a key for the gift at position. On success it updates the remaining value,
        // stores the key locally, shows it in a dialog and reports the outcome with 1. On error,
        // or when no key comes back, it reports with 2. Row changes are made only while the
        // button's tag is still that gift.
        public void getGiftKey(final View v, final int position, final ViewHolder cotextHolder) {
            OkHttpClientManager.getAsyn("http://api.gifthelper.example/game/giftcode?id=" + giftdates.get(position).getId(), new OkHttpClientManager.ResultCallback<NameGame>() {

                @Override
                public void onError(Request request, Exception e) {
                    MyLog.e("NewestGiftFragment", "" + request.toString());
                    Toast.makeText(getActivity(), "领取失败", Toast.LENGTH_SHORT).show();
                    // Re-enables the button disabled before the request so the user can try again,
                    // unless the row has been rebound to another gift meanwhile.
                    if (cotextHolder.get.getTag() == giftdates.get(position))
                        cotextHolder.get.setClickable(true);

                    // The one-argument getAsyn declares IOException, so the report runs on its own
                    // thread and any failure is only printed.
                    new Thread() {
                        public void run() {
                            super.run();
                            // The last argument is 2 on every failure path here and 1 on the
                            // success path.
                            String url = RequestUrl.getGiftGet(giftdates.get(position).getGame_id(), giftdates.get(position).getId(), 2);
                            try {
                                OkHttpClientManager.getAsyn(url);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }

                @Override
                public void onResponse(NameGame nameGame) {
                    MyLog.e("getGiftCode", "" + (nameGame == null ? null : nameGame.getKey()));
                    // 行已复用给别的礼包时不改它的剩余、文字和可点状态
                    final boolean shown = cotextHolder.get.getTag() == giftdates.get(position);
                    if (shown)
                        cotextHolder.get.setClickable(true);

                    // Keeps the response in the fragment field.
                    namegame = nameGame;

                    if (namegame != null && namegame.getKey() != null) {

                        GiftInfo giftInfo = giftdates.get(position);
                        // Writing used back into the list item lets later binds show the new
                        // remainder.
                        if (giftInfo != null && namegame.getUsed() != null) {
                            giftdates.get(position).setUsed(namegame.getUsed());
                            String name = giftInfo.getGame_name() + " (剩余" + namegame.getUsed() + "%)";
                            SpannableStringBuilder builder = new SpannableStringBuilder(name);
                            ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#139cea"));
                            // giftInfo is the same object updated just above, so getUsed() already
                            // returns the new value and the span covers the new number plus "%".
                            builder.setSpan(redSpan, (giftInfo.getGame_name() + " (剩余").length(), (giftInfo.getGame_name() + " (剩余").length() + giftInfo.getUsed().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (shown)
                                cotextHolder.gift_name.setText(builder);
                            MyLog.e("numbbbbbbbbbbbbb", "" + namegame.getUsed());
                        }
                        GameCdKeyDialog.Builder builder = new GameCdKeyDialog.Builder(getActivity());
                        builder.setTitle("领取成功");
                        builder.setMessage(namegame.getKey());

                        GiftInfo gift = giftdates.get(position);
                        gift.setKey(namegame.getKey());
                        // Saving the key is what makes later binds and clicks find it and show
                        // "使用" instead of claiming again.
                        DBOperate.getInstance().insertGiftData(gift);

                        builder.setPositiveButton("确认并复制",
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Button text changes only while the row still shows this
                                        // gift.
                                        if (shown)
                                            ((TextView) v).setText("使用");
                                        // nameGame is the callback parameter; it holds the same
                                        // key that was checked as non-null above.
                                        if (nameGame.getKey() != null) {
                                            CopyPaste.copy(nameGame.getKey(), getActivity());
                                            MyLog.e("CopyPaste", "" + nameGame.getKey());
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        builder.setNegativeButton("取消",
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (shown)
                                            ((TextView) v).setText("使用");
                                        MyLog.e("unCopyPaste", "" + nameGame.getKey());
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                        // Set at once as well, so the row reads "使用" even before a dialog button
                        // is pressed.
                        if (shown)
                            cotextHolder.get.setText("使用");

                        new Thread() {
                            public void run() {
                                super.run();
                                String url = RequestUrl.getGiftGet(giftdates.get(position).getGame_id(), giftdates.get(position).getId(), 1);
                                try {
                                    OkHttpClientManager.getAsyn(url);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    } else {
                        // No key came back. The button was already re-enabled above if the row
                        // still shows this gift, so the user can try again.
                        Toast.makeText(getActivity(), "您来晚了！激活码已经木有了《@_@》", Toast.LENGTH_SHORT).show();
                        new Thread() {
                            public void run() {
                                super.run();
                                String url = RequestUrl.getGiftGet(giftdates.get(position).getGame_id(), giftdates.get(position).getId(), 2);
                                try {
                                    OkHttpClientManager.getAsyn(url);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }


                }
            });

        }
    };

    //统计Fragment 生命周期
    @Override
    public void onResume() {

        // Redraws on return when rows exist, so keys stored meanwhile are re-queried at bind time.
        MobclickAgent.onPageStart("最新礼包");
        super.onResume();
        if (adapter.getItemCount() > 0) {
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onPause() {
        // Paired with onPageStart in onResume under the same page name.
        MobclickAgent.onPageEnd("最新礼包");

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // 取消广播注册
        getActivity().unregisterReceiver(mBroadcastReceiver);
        // The receiver is removed before the superclass teardown.
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Retry cancels requests under this class's name, asks for the current page again and
        // notifies callBack. It then makes sure a default search keyword exists: fetched once and
        // cached in MyApplication, otherwise the cached one is used, and its game name is passed
        // to callBack.callbackFun.
        switch(v.getId()){
            case R.id.search_update_again :
                OkHttpClientManager.cancel(getClass().getName());
                getData();
                callBack.callbackFun2();
                if (MyApplication.getInstance().getKeyword() == null) {
                    OkHttpClientManager.getAsyn("http://api.gifthelper.example/search/default", new OkHttpClientManager.ResultCallback<NameGame>() {
                        @Override
                        public void onError(Request request, Exception e) {
                            MyLog.e("SearchKeyworderror", ""+request.toString());
                        }
                        @Override
                        public void onResponse(NameGame nameGame) {
                            // A null response leaves the keyword uncached, so the next retry
                            // fetches it again.
                            if (nameGame != null){
                                MyApplication.getInstance().setKeyword(nameGame);
                                MyLog.e("key", MyApplication.getInstance().getKeyword().getGame_name());
                                callBack.callbackFun(MyApplication.getInstance().getKeyword().getGame_name());
                            }
                        }
                    });
                }else {
                    callBack.callbackFun(MyApplication.getInstance().getKeyword().getGame_name());
                }
                break;
        }
    }
}
