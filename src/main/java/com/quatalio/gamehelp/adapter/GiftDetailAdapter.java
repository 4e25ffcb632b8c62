/*
 * Binds a list of GiftInfo records to rows that show the gift name, game name, remaining
 * percentage and usage text, plus one action button whose label decides what a tap does. The label
 * comes from three inputs: the remaining value, the expiry text from TimeUtil, and whether the
 * local database already holds this gift. An unclaimable row gets a grey, unclickable button;
 * other rows read 淘号, 使用 or 领取. A 使用 tap reads the stored key from DBOperate and offers to copy
 * it. A 领取 or 淘号 tap requests a code asynchronously, stores the returned key, broadcasts the new
 * remaining value and reports the outcome from a background thread.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.GiftInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.dialog.GameCdKeyDialog;
import com.quatalio.gamehelp.utils.CopyPaste;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.TimeUtil;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.List;

public class GiftDetailAdapter extends BaseAdapter {
    private List<GiftInfo> list;
    private LayoutInflater mInflater = null;
    /**
     * Holds the most recent response from any row's claim request and is shared by all rows, so
     * the copy button reads the key from its own callback's nameGame instead.
     */
    private NameGame namegame;
    private Context context;
    /**
     * Scratch value rewritten on each getView call: the expiry text for the row being bound, or
     * null when the gift has no end time.
     */
    private String timedate;
    /**
     * Key found by the latest 使用 tap, read afterwards by that dialog's copy button.
     */
    private String giftKey=null;

    public GiftDetailAdapter(Context context, List<GiftInfo> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of failing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the GiftInfo; code that needs the record must index
        // list.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when the ListView offers no recycled view; otherwise the holder
        // cached in the tag is reused, so each label and style set below overwrites what the
        // previous gift left there.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.adapter_gift_detail_list_item, null);
            holder.game_numb = (TextView) view.findViewById(R.id.gift_detail_samenumb);
            holder.game_name = (TextView) view.findViewById(R.id.gift_detail_same_umeath);
            holder.game_intro = (TextView) view.findViewById(R.id.gift_detail_same_umeath);
            holder.game_get = (TextView) view.findViewById(R.id.get);
            holder.gift_name=(TextView) view.findViewById(R.id.mygift_name);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.gift_name.setText(list.get(position).getGiftbag_name());
        holder.game_name.setText(list.get(position).getGame_name());
        // For example, a used value of "35" is shown as "(剩余35%)".
        holder.game_numb.setText("(剩余"+list.get(position).getUsed()+"%)");
        holder.game_intro.setText(list.get(position).getUse_way());
        final ViewHolder finalHolder = holder;
        // 按钮记下这一行现在显示的礼包，领取请求回来时只改仍显示该礼包的行
        holder.game_get.setTag(list.get(position));
        //判断礼包的时间(过期与否)
        timedate = null;
        // The end time is a numeric string, and parseLong throws NumberFormatException on anything
        // else. With no end time, timedate stays null and the gift is never treated as expired.
        if(list.get(position).getEndtime()!=null)
        timedate = TimeUtil.converTime(Long.parseLong(list.get(position).getEndtime()));
       // A non-null result means this gift was claimed before and its key stored; that is what
       // makes the button read 使用.
       final GiftInfo qurydata= DBOperate.getInstance().queryGift(list.get(position).getId());

        //数据库中没有存该礼包的数据,并且剩余为0且已过期,则按钮设为不可点击
        if("0".equals(list.get(position).getUsed())&&timedate!=null&&timedate.equals("已过期")&&qurydata==null){
            // This branch sets no new listener and turns clickability off, so a tap on this row
            // does nothing.
            holder.game_get.setClickable(false);
            holder.game_get.setBackgroundResource(R.mipmap.click_faulse);
            holder.game_get.setTextColor(Color.parseColor("#999999"));
            holder.game_get.setText("领取");
        }else {

            //重置按钮样式,防止视图复用时残留
            holder.game_get.setBackgroundResource(R.drawable.xiazai_selector);
            holder.game_get.setTextColor(Color.parseColor("#139CEA"));
            // Traced: used "0", an end time not yet passed and no database record give 淘号. A null
            // timedate also gives 淘号, because "已过期".equals(null) is false. A database record gives
            // 使用, and anything else gives 领取.
            if ("0".equals(list.get(position).getUsed()) && !"已过期".equals(timedate)&&qurydata==null) {
                holder.game_get.setText("淘号");
            }else if (qurydata != null) {
                holder.game_get.setText("使用");
            } else {
                holder.game_get.setText("领取");
            }
            holder.game_get.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A new builder is made for each tap; on a claim it is filled only when the
                    // response arrives.
                    final GameCdKeyDialog.Builder builder = new GameCdKeyDialog.Builder(context);
                //将领取和淘号放一起,因为他们操作的都是网络异步请求
                if (!((TextView) v).getText().toString().equals("领取") && !((TextView) v).getText().toString().equals("淘号")) {
                    //当是"使用"时,根据点击item的id和数据库Gift表中的id对比,当相同时,则取出对应key
                    if (((TextView) v).getText().toString().equals("使用")) {
                        MyLog.e("dddddddddddd", "");
                        // Scans every stored gift and keeps the key of the last one whose id
                        // matches this row, both as the dialog message and in giftKey for the copy
                        // button.
                        List<GiftInfo> data = DBOperate.getInstance().queryGiftDate();
                        if(data!=null&&data.size()>0){
                            for (GiftInfo gift:data
                                    ) {
                                if(gift.getId()==list.get(position).getId()){
                                        builder.setMessage(gift.getKey());
                                    MyLog.e("shiyong", ""+gift.getKey());
                                        giftKey=gift.getKey();
                                }
                            }
                        }
                        builder.setTitle("领取成功");
                        builder.setPositiveButton("确认并复制",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Copies only a non-empty key; the dialog is dismissed
                                        // either way.
                                        if (giftKey!=null&&giftKey.length()>0) {
                                            CopyPaste.copy(giftKey, context);
                                            MyLog.e("shiyongCopyPaste", "" +giftKey);
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                } //对"领取,淘号"的操作放在一起
                else {
                    // The button is disabled while the request is in flight so repeated taps
                    // cannot send duplicate claims. Both callbacks enable it again while the row
                    // still shows this gift; a row rebound to another gift has its own state.
                    finalHolder.game_get.setClickable(false);
                    MyLog.e("aaaaaaaaaaa", "");
                    // Asks the server for a code for this gift's id; the reply is parsed into a
                    // NameGame.
                    String url = "http://api.giftstore.example/game/giftcode?id=" + list.get(position).getId();
                    OkHttpClientManager.getAsyn(url, new OkHttpClientManager.ResultCallback<NameGame>() {
                        @Override
                        public void onError(Request request, Exception e) {
                            // The comparison is by identity: the tag is the GiftInfo set when the
                            // row was bound, so this holds only if the row still shows this exact
                            // object.
                            if (finalHolder.game_get.getTag() == list.get(position)) {
                                finalHolder.game_get.setClickable(true);
                            }
                            MyLog.e("NewestGiftFragment", "" + request.toString());
                            Toast.makeText(context, "领取失败", Toast.LENGTH_SHORT).show();
                            // Reports the failed claim off the UI thread, passing 2 as on the
                            // no-code path, where a successful claim passes 1. The catch shows
                            // that this getAsyn overload throws IOException.
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    String url = RequestUrl.getGiftGet(list.get(position).getGame_id(), list.get(position).getId(), 2);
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
                            final boolean shown = finalHolder.game_get.getTag() == list.get(position);
                            if (shown) {
                                finalHolder.game_get.setClickable(true);
                            }
                            namegame = nameGame;
                            // A reply carrying a key counts as a successful claim; a null reply or
                            // a missing key goes to the too-late branch.
                            if (namegame != null && namegame.getKey() != null) {
                                //广播通知该礼包的剩余数量
                                if (namegame != null && namegame.getKey() != null && list.get(position) != null && list.get(position).getId() != 0) {
                                    // Receivers registered for ACTION_NAME get the gift id as a
                                    // string and the new remaining value, so other screens can
                                    // update their own display of it.
                                    Intent intent = new Intent("ACTION_NAME");
                                    intent.putExtra("id", "" + list.get(position).getId());
                                    intent.putExtra("numb", namegame.getUsed());
                                    context.sendBroadcast(intent);
                                }
                                if (shown) {
                                    finalHolder.game_numb.setText("(剩余" + namegame.getUsed() + "%)");
                                }
                                MyLog.e("numbbbbbbb", "" + namegame.getUsed());
                                builder.setTitle("领取成功");
                                builder.setMessage(namegame.getKey());
                                // The key is written into the list's own GiftInfo before the
                                // insert, so later binds of this position find it through
                                // queryGift and show 使用.
                                GiftInfo gift = list.get(position);
                                gift.setKey(namegame.getKey());
                                DBOperate.getInstance().insertGiftData(gift);//数据库插入礼包数据
                                builder.setPositiveButton("确认并复制",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // shown was captured when the response arrived, so a
                                                // row recycled while the dialog was open keeps its
                                                // own label.
                                                if (shown) {
                                                    ((TextView) v).setText("使用");
                                                }

                                                // 用这次应答自己的激活码，别的行的领取不会换掉它
                                                if (nameGame.getKey() != null) {
                                                    CopyPaste.copy(nameGame.getKey(), context);
                                                    MyLog.e("CopyPaste", "" + nameGame.getKey());
                                                }
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (shown) {
                                            ((TextView) v).setText("使用");
                                        }
                                        MyLog.e("unCopyPaste", "" + namegame.getKey());
                                        dialog.dismiss();
                                    }
                                });

                                builder.create().show();
                                if (shown) {
                                    // The label also changes right after the dialog appears, so
                                    // the row reads 使用 whether or not a dialog button is pressed.
                                    finalHolder.game_get.setText("使用");
                                }


                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        // Reports the successful claim with 1, off the UI thread.
                                        String url = RequestUrl.getGiftGet(list.get(position).getGame_id(), list.get(position).getId(), 1);
                                        try {
                                            OkHttpClientManager.getAsyn(url);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            } else {
                                // No key means the codes have run out; the user is told, and the
                                // outcome is reported with 2 as on failure.
                                Toast.makeText(context, "您来晚了！激活码已经木有了《@_@》", Toast.LENGTH_SHORT).show();
                                new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        String url = RequestUrl.getGiftGet(list.get(position).getGame_id(), list.get(position).getId(), 2);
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

                }
            });
        }
        return view;
    }


    /**
     * Caches a row's views in the row's tag so that findViewById runs only once per inflated row.
     */
    static class ViewHolder {
        public TextView game_numb;
        public TextView game_name;
        public TextView game_intro;
        private TextView game_get;
        public TextView gift_name;

    }

}
