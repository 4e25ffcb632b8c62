/*
 * Carries one gift bag's data and implements Parcelable so it can be put into an Intent.
 * writeToParcel and the Parcel constructor handle the same twelve fields in the same order: two
 * ints, then ten strings. Adding, removing or reordering a field in one and not the other shifts
 * every later field.
 */
package com.quatalio.gamehelp.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 礼包信息，字段名即接口的json字段。通过Intent("gift_id")以Parcelable传递
 */
public class GiftInfo implements Parcelable {
    /**
     * game_id has a getter but no setter, and appIcon a setter but no getter; both still travel
     * through the parcel.
     */
    private int id;
    private int game_id;
    private String game_name;
    private String game_icon;
    private String giftbag_name;
    /** 剩余百分比，"0"表示已领完 */
    private String used;
    /** 开始时间(秒) */
    private String starttime;
    /** 结束时间(秒) */
    private String endtime;
    private String intro;
    private String use_way;
    private String key;
    private String appIcon;

    public GiftInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; CREATOR calls it to rebuild an
     * instance.
     */
    protected GiftInfo(Parcel in) {
        id = in.readInt();
        game_id = in.readInt();
        game_name = in.readString();
        game_icon = in.readString();
        giftbag_name = in.readString();
        used = in.readString();
        starttime = in.readString();
        endtime = in.readString();
        intro = in.readString();
        use_way = in.readString();
        key = in.readString();
        appIcon = in.readString();
    }

    /**
     * Android looks up this public static CREATOR field by name when unmarshalling, so its name
     * and type must stay as they are.
     */
    public static final Creator<GiftInfo> CREATOR = new Creator<GiftInfo>() {
        @Override
        public GiftInfo createFromParcel(Parcel in) {
            return new GiftInfo(in);
        }

        @Override
        public GiftInfo[] newArray(int size) {
            return new GiftInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of the strings may be null; writeString and readString carry null through unchanged.
        dest.writeInt(id);
        dest.writeInt(game_id);
        dest.writeString(game_name);
        dest.writeString(game_icon);
        dest.writeString(giftbag_name);
        dest.writeString(used);
        dest.writeString(starttime);
        dest.writeString(endtime);
        dest.writeString(intro);
        dest.writeString(use_way);
        dest.writeString(key);
        dest.writeString(appIcon);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGame_id() {
        return game_id;
    }

    public String getGame_name() {
        return game_name;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public String getGame_icon() {
        return game_icon;
    }

    public void setGame_icon(String game_icon) {
        this.game_icon = game_icon;
    }

    public String getGiftbag_name() {
        return giftbag_name;
    }

    public void setGiftbag_name(String giftbag_name) {
        this.giftbag_name = giftbag_name;
    }

    public String getUsed() {
        return used;
    }

    public void setUsed(String used) {
        this.used = used;
    }

    /**
     * Times are kept as strings of seconds, so callers must parse them before comparing.
     */
    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getUse_way() {
        return use_way;
    }

    public void setUse_way(String use_way) {
        this.use_way = use_way;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }
}
