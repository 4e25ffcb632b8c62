/*
 * Describes one category block by its name, image URL, action settings and its games as
 * AppDetailInfo beans; every member stores or returns a field unchanged.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;
import java.util.List;

public class CrackInfo implements Serializable {
    private String type;// 分类名称
    private String floor_name;// 分类名称

    private String res_url;//图片地址
    private String action_type;//数据种类（1：游戏 2：大礼包 3：专题
    private int action_target = 0;//数据种类id（游戏id,大礼包类型id,专题id
    private int id;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFloor_name() {
        return floor_name;
    }

    public void setFloor_name(String floor_name) {
        this.floor_name = floor_name;
    }

    public String getRes_url() {
        return res_url;
    }

    public void setRes_url(String res_url) {
        this.res_url = res_url;
    }

    public String getAction_type() {
        return action_type;
    }

    public void setAction_type(String action_type) {
        this.action_type = action_type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAction_target() {
        return action_target;
    }

    public void setAction_target(int action_target) {
        this.action_target = action_target;
    }

    /**
     * Here more_target is a String, while FloorInfo and AppDetailInfo hold it as an int. Callers
     * therefore compare text such as "11".equals(getMore_target()).
     */
    public String getMore_target() {
        return more_target;
    }

    public void setMore_target(String more_target) {
        this.more_target = more_target;
    }

    /**
     * This field is declared below its accessors; Java allows fields anywhere in the class body,
     * so the position has no effect.
     */
    private String more_target;//more按钮图片 11：热门排行 12：最新网游 13限时免费 14：破解版 15答题赢礼包 16开服列表 17： 爆料 18：新手收藏

    /**
     * Null until setGame runs, and getGame returns this same list reference.
     */
    private List<AppDetailInfo> game;

    public List<AppDetailInfo> getGame() {
        return game;
    }

    public void setGame(List<AppDetailInfo> game) {
        this.game = game;
    }
}
