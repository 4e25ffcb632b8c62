/*
 * Shows a game's gift-pack codes in a sticky list and lets the user claim a code, claim from the
 * recycled pool, or reopen a code already claimed. onCreateView builds the list and, when the
 * device is online, getData fetches the game's gifts by id. The response replaces dates and
 * re-attaches the single adapter, which lays out a spacer, a header, a gap, one row per gift and a
 * footer. Each gift row sets its button from the gift's remaining value, its end time and whether
 * the local database holds a record, and the button's text then picks the action on tap. A claim
 * saves the returned key locally and reports the outcome with a second request; the sticky methods
 * let the hosting activity read and set the list's scroll offset.
 */
package com.quatalio.gamehelp.ui.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalio.gamehelp.BaseFragment;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.AppDetailInfo;
import com.quatalio.gamehelp.bean.GiftInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.dialog.GameCdKeyDialog;
import com.quatalio.gamehelp.interf.StickyScrollCallBack;
import com.quatalio.gamehelp.ui.GameDetailActivity;
import com.quatalio.gamehelp.ui.GiftDetailActivity;
import com.quatalio.gamehelp.utils.CopyPaste;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.NetUtils;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.TimeUtil;
import com.quatalio.gamehelp.weight.StickyListView;
import com.squareup.okhttp.Request;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Needed because of the constructor taking AppDetailInfo; when Android re-creates a fragment it
 * calls the no-argument constructor, which leaves appDetailInfo null, so getData then shows the
 * failure toast instead of loading.
 */
@SuppressLint("ValidFragment")
public class CDKeyGameFragment extends BaseFragment {
    private StickyListView listview;
    /**
     * Gifts backing the content rows; row position p shows dates.get(p - 3). getData replaces the
     * whole list with the response, which may be null and then empties the list.
     */
    private List<GiftInfo> dates;
    private NameGame namegame;
    private String timedate;
    /**
     * Kept so a callback set before onCreateView can still be handed to the list in initView.
     */
    private StickyScrollCallBack scrollListener;
    /**
     * Key for the most recent “使用” dialog, read by that dialog's copy button when it is clicked.
     */
    private  String giftKey = null;
    private AppDetailInfo appDetailInfo;

    public CDKeyGameFragment() {

    }
    public CDKeyGameFragment(AppDetailInfo appDetailInfo) {
        this.appDetailInfo = appDetailInfo;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_* attributes are not resolved against
        // container.
        View view = inflater.inflate(R.layout.fragment_cdkey_geme, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        listview = (StickyListView) view.findViewById(R.id.listview);
        // scrollListener is still null here if setScrollCallBack has not been called yet;
        // setScrollCallBack applies it later in that case.
        listview.setScrollCallBack(scrollListener);
        // An empty list makes getCount return 4 before data arrives: spacer, header with
        // gift_title hidden, gap and footer.
        dates = new ArrayList<GiftInfo>();
        listview.setAdapter(adapter);
        // Offline, no request is made and the list keeps only its four fixed rows.
        if(NetUtils.isConnected(getActivity())){
            getData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("福利");
        // getView queries the local database on every bind, so rebinding on resume picks up gift
        // records saved while the fragment was paused.
        if (adapter.getCount() > 0)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("福利");
    }

    /**
     * 礼包
     */
    public void getData() {

        // An id of 0 is handled like a missing appDetailInfo: no request, only the toast.
        if (appDetailInfo!=null&&appDetailInfo.getId() != 0) {
            // The game id goes in as a query parameter; the result replaces dates and is not
            // merged with earlier data.
            OkHttpClientManager.getAsyn(RequestUrl.URL_GAME_GIFT + "?id="+ appDetailInfo.getId(), new OkHttpClientManager.ResultCallback<List<GiftInfo>>() {
                @Override
                public void onError(Request request, Exception e) {
                    // On failure dates keeps its previous content and the user gets no message.
                    MyLog.e("error", ""+request.toString());
                }

                @Override
                public void onResponse(List<GiftInfo> response) {
                    MyLog.e("gifresponse", ""+response);
                    dates = response;
                    // Setting the adapter again makes the list rebuild every row from the new
                    // dates. A null response makes getCount 0, so even the fixed rows disappear.
                    listview.setAdapter(adapter);
                }
            });
        }else {
            Toast.makeText(getActivity(),"游戏信息获取失败",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Maps positions to five view types. With n gifts there are n + 4 rows; for n = 2, position 0
     * is the spacer, 1 the header, 2 the gap, 3 and 4 the gifts and 5 the footer.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        // Android's view recycling requires type values from 0 to getViewTypeCount() - 1, so these
        // five constants must stay within 0..4 and stay distinct.
        private static final int VIEW_TYPE_BOTTOM = 3;
        private static final int VIEW_TYPE_CONTENT = 2;
        private static final int VIEW_TYPE_EDIT = 0;
        private static final int VIEW_TYPE_PREFIX = 4;
        private static final int VIEW_TYPE_TITLE = 1;

        // Created on the first getView call, when getActivity is available.
        LayoutInflater inflater;
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (inflater == null)
                inflater = LayoutInflater.from(getActivity());
            // The list only hands back a convertView that was built for the same type, which is
            // why the casts to ViewHolder and TextView below hold.
            int viewType = getItemViewType(position);
            View result = null;
            switch (viewType) {
                case VIEW_TYPE_EDIT:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.adapter_game_detail_text, null);
                        result = convertView;
                    } else {
                        result = convertView;
                    }
                    result.setBackgroundResource(R.drawable.listview_unselecter);
                    TextView gift_title= (TextView) result.findViewById(R.id.gift_title);
                    // The header title is shown only when at least one gift is loaded.
                    if(dates.size()==0){
                        gift_title.setVisibility(View.GONE);
                    }else{
                        gift_title.setVisibility(View.VISIBLE);
                    }

                    break;
                case VIEW_TYPE_TITLE: // 间隔
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.adapter_null, null);
                        result = convertView;
                    } else {
                        result = convertView;
                    }
                    result.setBackgroundResource(R.drawable.listview_unselecter);

                    break;
                case VIEW_TYPE_CONTENT: // 内容
                    // The holder caches the row's child views in the view tag so a recycled
                    // content row skips findViewById.
                    ViewHolder holder;
                    if (convertView == null) {
                        holder = new ViewHolder();
                        convertView = inflater.inflate(R.layout.adapter_game_detail_cdkey_item, null);
                        holder.gift = (TextView) convertView.findViewById(R.id.gift_name);
                        holder.numb = (TextView) convertView.findViewById(R.id.gift_number);
                        holder.method = (TextView) convertView.findViewById(R.id.gift_method);
                        holder.get = (TextView) convertView.findViewById(R.id.gamedetail_getgift);
                        holder.outside= (LinearLayout) convertView.findViewById(R.id.outside);
                        result = convertView;
                        // The background is set only on first inflate; a recycled content row
                        // keeps it because it is only reused as a content row.
                        result.setBackgroundResource(R.drawable.listview_selecter);
                        result.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                        result = convertView;
                    }
                    // A null gift leaves the row's texts, button and listeners as they were when
                    // the view was inflated or last bound.
                    if (dates.get(position - 3) == null){
                        break;
                    }
                    // Tapping the row body opens the gift detail with this GiftInfo under
                    // "gift_id" and source "7"; the gift is looked up in dates at click time by
                    // the captured position.
                    holder.outside.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent=new Intent(getActivity(),GiftDetailActivity.class);
                            intent.putExtra("gift_id",dates.get(position-3));
                            intent.putExtra("source","7");
                            getActivity().startActivity(intent);
                        }
                    });
                    holder.gift.setText("" + dates.get(position - 3).getGiftbag_name());
                    // getUsed is shown as the remaining percentage, so "0" means none are left.
                    holder.numb.setText("(剩余" + dates.get(position - 3).getUsed() + "%)");
                    holder.method.setText("" + dates.get(position - 3).getIntro());
                    // A non-null record means this gift was claimed on this device and its key is
                    // stored.
                    GiftInfo qurydata = DBOperate.getInstance().queryGift(dates.get(position - 3).getId());
                    // 按钮记下这一行现在显示的礼包，领取请求回来时只改仍显示该礼包的行
                    holder.get.setTag(dates.get(position - 3));
                    // timedate is a field shared by all rows, so it is cleared first and a gift
                    // without end time does not take the value of the row bound before. A
                    // non-numeric end time makes Long.parseLong throw.
                    timedate = null;
                    if (dates.get(position - 3).getEndtime() != null)
                        timedate = TimeUtil.converTime(Long.parseLong(dates.get(position - 3).getEndtime()));

                    // Disabled only when all of these hold: remaining is "0", the end time formats
                    // to “已过期”, and no local record exists. For example, a used-up, expired gift
                    // never claimed here shows a grey “领取”. This branch sets no new click
                    // listener.
                    if ("0".equals(dates.get(position - 3).getUsed()) && timedate != null && timedate.equals("已过期") && qurydata ==null) {
                        holder.get.setClickable(false);
                        holder.get.setBackgroundResource(R.mipmap.click_faulse);
                        holder.get.setTextColor(Color.parseColor("#999999"));
                        holder.get.setText("领取");

                    } else {
                        // Examples: remaining "0", not expired, no record gives “淘号”; any local
                        // record gives “使用”; remaining "35" with no record gives “领取”. A gift with
                        // no end time counts as not expired, so it is never disabled above.
                        holder.get.setBackgroundResource(R.drawable.xiazai_selector);
                        holder.get.setTextColor(Color.parseColor("#139CEA"));
                        if ("0".equals(dates.get(position - 3).getUsed()) && !"已过期".equals(timedate) && qurydata ==null ) {
                            holder.get.setText("淘号");
                        }else if(qurydata != null){
                            holder.get.setText("使用");
                        }else {
                            holder.get.setText("领取");
                        }
                        // Captured by the click and network callbacks, which can run after this
                        // row has been reused for another gift.
                        final ViewHolder finalHolder = holder;
                        holder.get.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                 final GameCdKeyDialog.Builder builder = new GameCdKeyDialog.Builder(getActivity());
                                // The button's current text selects the action, not the gift data,
                                // so text set by an earlier callback decides what the next tap
                                // does.
                                if (((TextView) v).getText().toString().equals("领取") ||
                                        ((TextView) v).getText().toString().equals("淘号")) {
                                    // Clicks are blocked while the request is in flight, so one
                                    // tap yields one request. Both callbacks make the button
                                    // clickable again while the row still shows this gift.
                                    finalHolder.get.setClickable(false);
                                    MyLog.e("aaaaaaaaaaa", "");
                                    // The gift id is appended directly to the URL; the response is
                                    // parsed as a NameGame carrying the key and the new remaining
                                    // value.
                                    OkHttpClientManager.getAsyn(RequestUrl.URL_MY_GIFT + dates.get(position - 3).getId(), new OkHttpClientManager.ResultCallback<NameGame>() {
                                        @Override
                                        public void onError(Request request, Exception e) {
                                            // Compared by identity with the tag: the button is
                                            // re-enabled only if the row still shows the same
                                            // GiftInfo object. After a reload dates holds new
                                            // objects, so no row matches.
                                            if (finalHolder.get.getTag() == dates.get(position - 3))
                                                finalHolder.get.setClickable(true);
                                            MyLog.e("NewestGiftFragment", "" + request.toString());
                                            Toast.makeText(getActivity(), "领取失败", Toast.LENGTH_SHORT).show();
                                            // Reports the failure with status 2 from a new thread,
                                            // because this one-argument getAsyn declares
                                            // IOException and is called directly there; errors are
                                            // only printed.
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    super.run();
                                                    String url = RequestUrl.getGiftGet(dates.get(position - 3).getGame_id(), dates.get(position - 3).getId(), 2);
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
                                            // 行已复用给别的礼包时不改它的剩余、文字和可点状态
                                            final boolean shown = finalHolder.get.getTag() == dates.get(position - 3);
                                            if (shown)
                                                finalHolder.get.setClickable(true);
                                            MyLog.e("getGiftCode", ""+(nameGame == null ? null : nameGame.getKey()));
                                            // namegame is a field that any later claim
                                            // overwrites; the dialog buttons read this
                                            // response's own key.
                                            namegame = nameGame;
                                            // A claim succeeds only with a non-null key; a null
                                            // response or a null key takes the “no codes left”
                                            // branch.
                                            if (namegame != null && namegame.getKey() != null) {
                                                builder.setTitle("领取成功");
                                                builder.setMessage(namegame.getKey());
                                                // The shared GiftInfo is updated in place so later
                                                // rebinds show the new remaining value. It is then
                                                // saved so both the row's state check and the “使用”
                                                // lookup find it.
                                                GiftInfo gift = dates.get(position - 3);
                                                gift.setKey(namegame.getKey());
                                                gift.setUsed(namegame.getUsed());
                                                if (shown)
                                                    finalHolder.numb.setText("(剩余" + namegame.getUsed() + "%)");
                                                DBOperate.getInstance().insertGiftData(gift);
                                                builder.setPositiveButton("确认并复制",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (shown)
                                                                    ((TextView) v).setText("使用");
                                                                if (nameGame.getKey() != null) {
                                                                    CopyPaste.copy(nameGame.getKey(), getActivity());
                                                                    MyLog.e("CopyPaste", ""+nameGame.getKey());
                                                                }
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                builder.setNegativeButton("取消",
                                                        new android.content.DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                                if (shown)
                                                                    ((TextView) v).setText("使用");
                                                                MyLog.e("unCopyPaste", ""+nameGame.getKey());
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                // The button reads “使用” right after the dialog
                                                // opens, so a second tap on the same row opens the
                                                // stored key instead of claiming again.
                                                builder.create().show();
                                                if (shown)
                                                    finalHolder.get.setText("使用");

                                                // Reports the successful claim with status 1 from a
                                                // background thread, the same way as the failure
                                                // report.
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        super.run();
                                                        String url = RequestUrl.getGiftGet(dates.get(position - 3).getGame_id(), dates.get(position - 3).getId(), 1);

                                                        try {
                                                            OkHttpClientManager.getAsyn(url);
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }.start();
                                            }else {
                                                // Also reached when the server answers without a
                                                // key; reported with status 2 like a network error.
                                                Toast.makeText(getActivity(), "您来晚了！激活码已经木有了《@_@》", Toast.LENGTH_SHORT).show();
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        super.run();
                                                        String url = RequestUrl.getGiftGet(dates.get(position - 3).getGame_id(), dates.get(position - 3).getId(), 2);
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
                                } else if (((TextView) v).getText().toString().equals("使用") ) {
                                    MyLog.e("dddddddddddd", "");
                                    // The stored key is looked up by gift id from all saved gifts.
                                    // giftKey is only set on a match; otherwise it stays null, and
                                    // the dialog has no message set.
                                    giftKey = null;
                                    // Reads every stored gift. If several records share this id,
                                    // the last match sets both the message and giftKey.
                                    List<GiftInfo> data = DBOperate.getInstance().queryGiftDate();
                                    if (data != null&&data.size() > 0) {
                                        for (GiftInfo gift : data) {
                                            if (gift.getId() == dates.get(position - 3).getId()) {
                                                builder.setMessage(gift.getKey());
                                                MyLog.e("shiyong", ""+gift.getKey());
                                                giftKey = gift.getKey();
                                            }

                                        }
                                    }
                                    builder.setTitle("领取成功");
                                    builder.setPositiveButton("确认并复制",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // A null or empty key is not copied; the dialog just
                                                    // closes.
                                                    if (giftKey != null&&giftKey.length()>0) {
                                                        CopyPaste.copy(giftKey, getActivity());
                                                        MyLog.e("shiyongCopyPaste", ""+giftKey);
                                                    }
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder.setNegativeButton("取消",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.create().show();
                                }
                            }
                        });

                    }


                    break;
                case VIEW_TYPE_BOTTOM: // 底
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.adapter_game_detail_cdkey_bottom_item, null);
                        result = convertView;
                    } else {
                        result = convertView;
                    }
                    result.setBackgroundResource(R.drawable.listview_unselecter);

                    break;
                case VIEW_TYPE_PREFIX: // 头部占位
                    TextView tv;
                    if (convertView == null)
                        tv = new TextView(getActivity());
                    else
                        tv = (TextView) convertView;
                    // The spacer's height is GameDetailActivity.STICKY_HEIGHT2; setStickyH scrolls
                    // this row so part of it is hidden.
                    tv.setHeight(GameDetailActivity.STICKY_HEIGHT2);
                    tv.setBackgroundResource(R.drawable.listview_unselecter);
                    result = tv;
                    break;


            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, and getItem returns the position as an Integer, not a
            // GiftInfo.
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // Four fixed rows plus one per gift; null dates gives an empty list.
            return dates != null ? 4 + dates.size() : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            // Checks run in order, so with no gifts (count 4) position 3 is the footer and no
            // content row exists.
            if (position == 0) {
                return VIEW_TYPE_PREFIX;
            } else if (position == 1) {
                return VIEW_TYPE_EDIT;
            } else if (position == 2) {
                return VIEW_TYPE_TITLE;
            } else if (position == getCount() - 1) {
                return VIEW_TYPE_BOTTOM;
            } else {
                return VIEW_TYPE_CONTENT;
            }
        }

        class ViewHolder {
            private TextView gift, numb, method, get;
            private LinearLayout outside;
        }
    };

    /**
     * Stores the callback for initView and applies it at once if the list already exists, so it
     * may be called before or after onCreateView.
     */
    public void setScrollCallBack(StickyScrollCallBack scrollListener) {
        this.scrollListener = scrollListener;
        if (listview != null)
            listview.setScrollCallBack(scrollListener);
    }

    public int getStickyHeight() {
        // Requires onCreateView to have run, since listview is read without a null check.
        int scrollHeight = listview.getFirstViewScrollTop();
        // The first row's scroll top is capped at STICKY_HEIGHT1; for example, 300 with a cap of
        // 200 returns 200.
        if (scrollHeight > GameDetailActivity.STICKY_HEIGHT1)
            scrollHeight = GameDetailActivity.STICKY_HEIGHT1;
        return scrollHeight;
    }

    public void invalidScroll() {

    }

    public void setStickyH(int stickH) {
        // Puts row 0 with its top at -stickH, scrolling the first stickH pixels of the spacer off
        // screen. Nothing happens before the view exists.
        if (listview != null)
            listview.setSelectionFromTop(0, -stickH);
    }


}
