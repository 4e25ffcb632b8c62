/*
 * Describes one header entry: an image URL, an action type code with its int target, and string
 * flags for whether the action is displayed and in what order. All five fields are plain stored
 * values with getters and setters, and none has a default.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;

public class Head implements Serializable {

    /**
     * The order is a string, like the other display fields, so it must be parsed before sorting by
     * number; otherwise "10" comes before "9".
     */
    private String action_display_order;
    private String action_display_res;//当display_res为1时显示，0时表示隐藏！
    /**
     * The codes listed below are numbers, but the field is a String, so a match needs a text
     * comparison such as "21".equals(getAction_type()).
     */
    private String action_type;
    //1：游戏
    //2：大礼包
    //3：专题
    //4：客服中心
    //5：应用（网络地址）
    //6：热点新闻
    //7：资讯
    //8：分类
    //9：圈子
    //10：论坛
    //11：游戏分类
    //12：更多-通知中心
    //13：(我的20币)/我的金币
    //14：҇限时免费
    //15：开服列表
    //16：（恭喜你已成为会员）/会员注册/前去注册/已成为会员
    //17：礼包标签
    //18：微信公众号
    //19：微信二维码
    //20：充值
    //21：跳转网页
    private int action_target;
    private String res_url;//图片地址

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

    public String getAction_type() {
        return action_type;
    }

    public void setAction_type(String action_type) {
        this.action_type = action_type;
    }

    /**
     * Returns 0 when never set, because the int field has no explicit initial value.
     */
    public int getAction_target() {
        return action_target;
    }

    public void setAction_target(int action_target) {
        this.action_target = action_target;
    }

    public String getRes_url() {
        return res_url;
    }

    public void setRes_url(String res_url) {
        this.res_url = res_url;
    }

}
