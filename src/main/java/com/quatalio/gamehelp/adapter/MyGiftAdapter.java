/*
 * Binds claimed gifts to rows showing the game icon, a title with the remaining percentage, an
 * opening or ending time and the gift bag name. Each row gets two listeners. The button re-shows
 * the stored key in a dialog with a copy option. A tap on the row layout opens GiftDetailActivity
 * with the whole GiftInfo and source "4". Fallback labels fill in for a missing game name,
 * remaining value or bag name, and icons come from the shared ImageLoader with the application's
 * display options.
 */
package com.quatalio.gamehelp.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.R;
import com.quatalio.gamehelp.bean.GiftInfo;
import com.quatalio.gamehelp.dialog.GameCdKeyDialog;
import com.quatalio.gamehelp.ui.GiftDetailActivity;
import com.quatalio.gamehelp.utils.CopyPaste;
import com.quatalio.gamehelp.utils.MyLog;
import com.quatalio.gamehelp.utils.StringUtils;
import com.quatalio.gamehelp.utils.TimeUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyGiftAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    /**
     * Public, and getView indexes it directly at bind and tap time, so its contents decide what
     * each row and dialog shows.
     */
    public List<GiftInfo> datas;
    DisplayImageOptions options;

    private Context context;

    public MyGiftAdapter(Context context, List<GiftInfo> datas) {
        mInflater = LayoutInflater.from(context);
        this.datas = datas;
        this.context = context;
        options = MyApplication.getInstance().getOptions();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are shown.
        return datas != null ? datas.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.adapter_mygift_item, null);
            holder.game_icon = (ImageView) view.findViewById(R.id.mygift_icon);
            holder.gift_num = (TextView) view.findViewById(R.id.mygift_numb);
            holder.gift_starttime = (TextView) view.findViewById(R.id.mygift_time);
            holder.gift_used = (TextView) view.findViewById(R.id.game_update);
            holder.gift_name = (TextView) view.findViewById(R.id.mygift_kuaiba);
            holder.layout=(RelativeLayout) view.findViewById(R.id.gift_layout);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // With no game name the title is a fixed label. With a name but an empty used value, the
        // name gets the "(已领完)" suffix.
        if (StringUtils.isEmpty(datas.get(position).getGame_name())) {
            holder.gift_num.setText("星游礼包");
        } else {
            if(StringUtils.isEmpty(datas.get(position).getUsed())){
                holder.gift_num.setText(datas.get(position).getGame_name()+"(已领完)");
            }else {
                String gname=datas.get(position).getGame_name() + " (剩余"+ datas.get(position).getUsed()+"%)";
                holder.gift_num.setText(gname);
                // Traced with game name "A" and used "35": gname is "A (剩余35%)", 9 characters. The
                // span starts at 9-2-2=5 and ends at 9-1=8, which colours exactly "35%" and leaves
                // the closing bracket plain.
                SpannableStringBuilder builder = new  SpannableStringBuilder(gname);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#139cea"));
                builder.setSpan(redSpan,gname.length()-2-datas.get(position).getUsed().length(), gname.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The styled text replaces the plain text set just above.
                holder.gift_num.setText(builder);
            }
        }
        if (datas.get(position).getStarttime() != null) {
            // A positive compareTime result for the start time shows the opening time; otherwise
            // the end time is shown if present. With no start time this field is left as it was.
            if (TimeUtil.compareTime(Long.parseLong(datas.get(position).getStarttime())) > 0) {
                holder.gift_starttime.setText("开启时间：" + TimeUtil.getStandardTime(Long.parseLong(datas.get(position).getStarttime())));
            }else if (datas.get(position).getEndtime() != null) {
                holder.gift_starttime.setText("结束时间：" + TimeUtil.getStandardTime(Long.parseLong(datas.get(position).getEndtime())));
            }
        }
        if(datas.get(position).getGiftbag_name()!=null){
            holder.gift_name.setText(datas.get(position).getGiftbag_name());
        }else {
            holder.gift_name.setText("星游专项礼包");
        }
        ImageLoader.getInstance().displayImage(datas.get(position).getGame_icon(), holder.game_icon,options);

        // The key is read from datas when the button is tapped, not when the row is bound.
        holder.gift_used.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameCdKeyDialog.Builder builder = new GameCdKeyDialog.Builder(context);
                builder.setTitle("领取成功");
                builder.setMessage(datas.get(position).getKey());
                builder.setPositiveButton("确认并复制",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Copies only a non-empty key; the dialog is dismissed either way.
                                if(datas.get(position).getKey()!=null&&datas.get(position).getKey().length()>0){
                                    CopyPaste.copy(datas.get(position).getKey(), context);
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
        });
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(context, GiftDetailActivity.class);
                // With an empty list the activity still starts, but without the gift and source
                // extras.
                if(datas!=null&&datas.size()>0){
                    intent.putExtra("gift_id",datas.get(position));
                    intent.putExtra("source","4");
                    MyLog.e("kasdgahgdhagdjadfs",""+datas.get(position).getId());
                }
                context.startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Caches a row's views in the row's tag so that findViewById runs only once per inflated row.
     */
    static class ViewHolder {
        public TextView gift_num;
        public TextView gift_starttime;
        public TextView gift_used;
        public ImageView game_icon;
        public TextView gift_name;
        public RelativeLayout layout;


    }

}
