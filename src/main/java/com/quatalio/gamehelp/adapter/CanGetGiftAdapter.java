/*
 * Lists gift packs as rows showing the game name, with the remaining percentage tinted blue, a
 * start or end time, the pack name, the icon, and a button. The button reads 使用 when DBOperate
 * already stores the gift and 领取 otherwise. Tapping the row opens GiftDetailActivity with the
 * GiftInfo. Tapping the button either shows the stored key in a GameCdKeyDialog or calls
 * getGiftKey, which fetches a key asynchronously, stores it through DBOperate.insertGiftData and
 * shows it. The button's tag holds the GiftInfo the row currently shows, and the request callbacks
 * compare against it before changing a recycled row. Each claim attempt is reported on a worker
 * thread, with 1 when a key arrives and 2 on failure or when none is left.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.GiftInfo;
import com.quatalio.gamehelp.bean.NameGame;
import com.quatalio.gamehelp.contents.RequestUrl;
import com.quatalio.gamehelp.db.DBOperate;
import com.quatalio.gamehelp.dialog.GameCdKeyDialog;
import com.quatalio.gamehelp.ui.GiftDetailActivity;
import com.quatalio.gamehelp.utils.CopyPaste;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.OkHttpClientManager;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.List;

public class CanGetGiftAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private ImageLoader imageLoader;
    /**
     * Shared by all rows. The copy button reads it when pressed, so it holds the key of the most
     * recently built 使用 dialog.
     */
    private String giftKey = null;
    /**
     * Held by reference, not copied. getGiftKey writes the new remaining percentage back into
     * these GiftInfo objects.
     */
    public List<GiftInfo> datas;
    private Context context;
    /**
     * Shows the default game icon while loading, for an empty URI and on failure. Images are
     * cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per pixel instead of
     * the 4 of ARGB_8888.
     */
    DisplayImageOptions options;
    private NameGame namegame;
    private String timedate;

    public CanGetGiftAdapter(Context context, List<GiftInfo> datas) {
        imageLoader = ImageLoader.getInstance();
        if (context != null) {
            mInflater = LayoutInflater.from(context);
        }
        this.datas = datas;
        this.context=context;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.mipmap.default_game_icon)
                .showImageForEmptyUri(R.mipmap.default_game_icon)
                .showImageOnFail(R.mipmap.default_game_icon)
                .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .build();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getView is never asked for a row.
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the GiftInfo; the handlers read datas directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Recycled rows keep their holder, so every field below is set again on each bind.
        if (convertView == null){
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.adapter_cangetgift_item,null);
            holder.gift_icon = (ImageView) convertView.findViewById(R.id.mygift_icon);
            holder.gift_name = (TextView) convertView.findViewById(R.id.mygift_numb);
            holder.gift_time = (TextView) convertView.findViewById(R.id.mygift_time);
            holder.gift_giftname = (TextView) convertView.findViewById(R.id.mygift_kuaiba);
            holder.get = (TextView) convertView.findViewById(R.id.game_update);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (datas != null && datas.size() > 0) {
            // A stored record means the gift was claimed before; it only decides the button text
            // here.
            GiftInfo qurydata=DBOperate.getInstance().queryGift(datas.get(position).getId());
            final GiftInfo giftInfo=datas.get(position);
            // Three cases: an empty game name shows a fixed label; a name with empty used shows
            // the "(已领完)" suffix; otherwise the remaining percentage is shown.
            if(StringUtils.isEmpty(giftInfo.getGame_name())){
                holder.gift_name.setText("星游礼包");
            }else {
                if(StringUtils.isEmpty(giftInfo.getUsed())){
                    holder.gift_name.setText(giftInfo.getGame_name()+"(已领完)");
                }else {
                    String gname=giftInfo.getGame_name()+" (剩余"+giftInfo.getUsed()+"%)";
                    SpannableStringBuilder builder = new SpannableStringBuilder(gname);
                    ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#139cea"));
                    // The span covers the number and the percent sign. For the name "ABC" and used
                    // "35", gname is "ABC (剩余35%)". The start is 3+4=7 and the end is 7+2+1=10,
                    // which tints "35%".
                    builder.setSpan(redSpan, giftInfo.getGame_name().length()+" (剩余".length(),
                            giftInfo.getGame_name().length()+" (剩余".length()+giftInfo.getUsed().length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.gift_name.setText(builder);
                    MyLog.e(giftInfo.getGame_name()+"firstnumb",""+giftInfo.getUsed());
                }
            }
            if(giftInfo.getStarttime()!=null){
                // Both times must be numeric strings, since Long.parseLong throws on anything
                // else. A positive compareTime result shows the start time; otherwise the end time
                // is shown when present.
                if(TimeUtil.compareTime(Long.parseLong(giftInfo.getStarttime()))>0){
                    holder.gift_time.setText("开启时间："+TimeUtil.getStandardTime(Long.parseLong(giftInfo.getStarttime())));
                }else if(giftInfo.getEndtime()!=null){
                    holder.gift_time.setText("结束时间："+TimeUtil.getStandardTime(Long.parseLong(giftInfo.getEndtime())));
                }
            }
            // A null pack name falls back to a fixed label.
            if(giftInfo.getGiftbag_name()!=null){
                holder.gift_giftname.setText(giftInfo.getGiftbag_name());
            }else {
                holder.gift_giftname.setText("星游专项礼包");
            }

            if (StringUtils.isEmpty(giftInfo.getGame_icon())) {
                holder.gift_icon.setImageResource(R.mipmap.default_game_icon);
            } else {
                imageLoader.displayImage(""+giftInfo.getGame_icon(),holder.gift_icon,options);
                ImageLoader.getInstance().displayImage(giftInfo.getGame_icon(), holder.gift_icon);
            }
            final ViewHolder finalHolder = holder;
            // 按钮记下这一行现在显示的礼包，领取请求回来时只改仍显示该礼包的行
            holder.get.setTag(giftInfo);
            // Style and text are reset on every bind so a recycled button does not keep another
            // gift's look.
            holder.get.setBackgroundResource(R.drawable.xiazai_selector);
            holder.get.setTextColor(Color.parseColor("#139CEA"));
            if(qurydata!=null){
                holder.get.setText("使用");
            }
            else {
                holder.get.setText("领取");
            }
            // The claim state is queried again at click time, not taken from qurydata, so a claim
            // made after this bind is seen.
            holder.get.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    GiftInfo gift=DBOperate.getInstance().queryGift(datas.get(position).getId());
                    if (gift != null) {
                        MyLog.e("dadadadadada", "" + gift.getId());
                        GameCdKeyDialog.Builder builder = new GameCdKeyDialog.Builder(context);
                        builder.setMessage(gift.getKey());
                        MyLog.e("shiyong",""+gift.getKey());
                        // Written before the dialog shows, because the copy handler reads the
                        // field and not the local gift.
                        giftKey= gift.getKey();
                        builder.setTitle("领取成功");
                        builder.setPositiveButton("确认并复制", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (giftKey!=null&&giftKey.length() > 0) {
                                    CopyPaste.copy(giftKey,context);
                                    MyLog.e("shiyongCopyPaste",""+giftKey);
                                }
                                dialog.dismiss();
                                ((TextView)v).setText("使用");
                            }
                        });

                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ((TextView)v).setText("使用");
                            }
                        });

                        builder.create().show();
                    } else if (gift == null) {
                        finalHolder.get.setClickable(false);
                        getGiftKey(v,position,finalHolder);
                    }
                }
            });


            // Passes the GiftInfo itself under "gift_id", together with source "4".
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it=new Intent();
                    it.putExtra("gift_id",datas.get(position));
                    it.putExtra("source","4");
                    MyLog.e("kasdgahgdhagdjadfs",""+datas.get(position).getId());
                    it.setClass(context, GiftDetailActivity.class);
                    context.startActivity(it);
                }
            });
        }
        return convertView;
    }



    /**
     * Caches the child views of one row between binds.
     */
    static class ViewHolder {
        public ImageView gift_icon;
        public TextView gift_name;
        public TextView gift_time;
        public TextView gift_giftname;
        public TextView get;
        public RelativeLayout layout;
    }

    /**
     * Requests a key for the gift at this position. The callbacks look the gift up again in datas
     * by the same position and use the holder's button tag to tell whether the row still shows it.
     */
    public void getGiftKey(final View v,final int position, final ViewHolder holder){
        // 获取礼包的key
        String url = "http://api.gifthelper.example/game/giftcode?id=" + datas.get(position).getId();
        OkHttpClientManager.getAsyn(url,
                new OkHttpClientManager.ResultCallback<NameGame>() {
                    @Override
                    public void onError(Request request, Exception e) {
                        // 行已复用给别的礼包时不改它的可点状态
                        if (holder.get.getTag() == datas.get(position))
                            holder.get.setClickable(true);
                        MyLog.e("NewestGiftFragment",
                                "" + request.toString());
                        // The failure toast is always shown, whatever row is now visible.
                        Toast.makeText(context,"领取失败",Toast.LENGTH_SHORT).show();
                        // The report goes out with status 2 on its own thread. The one-argument
                        // getAsyn declares IOException, which is caught here.
                        new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                String url = RequestUrl.getGiftGet(datas.get(position).getGame_id(), datas.get(position).getId(),2);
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
                        // The == comparison is by identity, so it is true only while the button's
                        // tag is this very GiftInfo instance.
                        if (holder.get.getTag() == datas.get(position))
                            holder.get.setClickable(true);
                        MyLog.e("getGiftCode",""+(nameGame == null ? null : nameGame.getKey()));
                        // The field keeps the last response; the dialog listeners read this
                        // response's own key, which a later claim cannot replace.
                        namegame=nameGame;
                        // A null response or a null key both go to the else branch, which reports
                        // failure.
                        if (namegame!=null&&namegame.getKey()!=null) {
                            final GiftInfo giftInfo=datas.get(position);
                            // 行已复用给别的礼包时不改它的剩余和文字
                            final boolean shown = holder.get.getTag() == giftInfo;
                            // The new percentage is written back into datas before the span is
                            // built. The span end reads giftInfo.getUsed(), which is the same
                            // object, so its length matches the text: used "8" on "AB" gives the
                            // span from 6 to 8.
                            if(giftInfo!=null&&namegame.getUsed()!=null){
                                datas.get(position).setUsed(namegame.getUsed());
                                String gname=giftInfo.getGame_name()+" (剩余"+namegame.getUsed()+"%)";
                                SpannableStringBuilder builder = new SpannableStringBuilder(gname);
                                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#139cea"));
                                builder.setSpan(redSpan, giftInfo.getGame_name().length()+" (剩余".length(),
                                        giftInfo.getGame_name().length()+" (剩余".length()+giftInfo.getUsed().length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                MyLog.e("length",(gname.length()-2-giftInfo.getUsed().length())+">>>");
                                MyLog.e("length",">>>"+(gname.length()-1));
                                if (shown) {
                                    holder.gift_name.setText(builder);
                                }
                                MyLog.e(giftInfo.getGame_name()+"numbbbbbbbbbbbbb",""+namegame.getUsed());
                            }
                            GameCdKeyDialog.Builder builder = new GameCdKeyDialog.Builder(context);
                            builder.setTitle("领取成功");
                            builder.setMessage(namegame.getKey());
                            // Storing the key lets a later tap find it through queryGift and show
                            // the 使用 dialog without a new request.
                            giftInfo.setKey(namegame.getKey());
                            DBOperate.getInstance().insertGiftData(giftInfo);
                            builder.setPositiveButton("确认并复制",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (shown) {
                                                ((TextView)v).setText("使用");
                                            }
                                            // 用这次应答自己的激活码，别的行的领取不会换掉它
                                            if (nameGame.getKey()!= null) {
                                                CopyPaste.copy(nameGame.getKey(),context);
                                                MyLog.e("CopyPaste",""+nameGame.getKey());
                                            }
                                            dialog.dismiss();
                                        }
                                    });

                            builder.setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (shown) {
                                                ((TextView)v).setText("使用");
                                            }
                                            MyLog.e("unCopyPaste",""+nameGame.getKey());
                                            dialog.dismiss();
                                        }
                                    });

                            builder.create().show();
                            // The button changes at once, while the dialog is still open, but only
                            // on a row that still shows this gift.
                            if (shown) {
                                holder.get.setText("使用");
                            }
                            // Reports the successful claim with status 1 on a worker thread.
                            new Thread(){
                                @Override
                                public void run() {
                                    super.run();
                                    String url = RequestUrl.getGiftGet(datas.get(position).getGame_id(), datas.get(position).getId(),1);
                                    try {
                                        OkHttpClientManager.getAsyn(url);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                        }else {
                            // Reports status 2 when the response carried no key.
                            new Thread(){
                                @Override
                                public void run() {
                                    super.run();
                                    String url = RequestUrl.getGiftGet(datas.get(position).getGame_id(), datas.get(position).getId(),2);
                                    try {
                                        OkHttpClientManager.getAsyn(url);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                            Toast.makeText(context, "您来晚了！激活码已经木有了《@_@》", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
