/*
 * Models one floor of a listing: its name, image and action settings, the flags and orders for its
 * more and view-all entries, and the games it contains. Values pass through plain accessors with
 * no checks or conversion.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;
import java.util.List;

public class FloorInfo implements Serializable {
    private int id;
    private String type;// 分类名称
    private String floor_name;//楼层名称
    private String res_url;//图片地址
    /**
     * Starts as "1", while AppDetailInfo and CrackInfo leave action_type null, so a new FloorInfo
     * already reports data kind 1.
     */
    private String action_type = "1";//数据种类（1：游戏 2：大礼包 3：专题
    private int action_target = 0;//数据种类id（游戏id,大礼包类型id,专题id
    private int more_target = 0;//more按钮图片
    /**
     * These display strings have no default here and start null, while AppDetailInfo starts them
     * at "1" and "0". Writing the comparison as "1".equals(getMore_display_res()) avoids a
     * NullPointerException.
     */
    private String more_display_res;//更多 菜单是否显示 1显示 0不显示
    private String more_display_order;//更多 菜单显示顺序
    private String action_display_res;//查看全部 菜单是否显示 1显示 0不显示
    private String action_display_order;
    /**
     * The games on this floor; the list is null until setGame runs and is returned by reference.
     */
    private List<AppDetailInfo> game;
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAction_target(int action_target) {
        this.action_target = action_target;
    }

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

    public int getAction_target() {
        return action_target;
    }



    public int getMore_target() {
        return more_target;
    }

    /**
     * Takes an int, so the CrackInfo string codes such as "11" must be parsed before they are
     * stored here.
     */
    public void setMore_target(int more_target) {
        this.more_target = more_target;
    }



    public String getMore_display_res() {
        return more_display_res;
    }

    public void setMore_display_res(String more_display_res) {
        this.more_display_res = more_display_res;
    }

    public String getMore_display_order() {
        return more_display_order;
    }

    public void setMore_display_order(String more_display_order) {
        this.more_display_order = more_display_order;
    }

    public String getAction_display_res() {
        return action_display_res;
    }

    public void setAction_display_res(String action_display_res) {
        this.action_display_res = action_display_res;
    }

    public String getAction_display_order() {
        return action_display_order;
    }

    public void setAction_display_order(String action_display_order) {
        this.action_display_order = action_display_order;
    }



    public List<AppDetailInfo> getGame() {
        return game;
    }

    public void setGame(List<AppDetailInfo> game) {
        this.game = game;
    }

}
