/*
 * Describes one top entry of a sort page: a name, an icon, an action type and target, and string
 * flags for whether and where the entry is displayed. Every member stores or returns a field
 * unchanged.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;

public class SortTop implements Serializable {

    private String name;
    private String icon;
    /**
     * The action type is a String, paired with an int target that reads 0 when never set.
     */
    private String action_type;//数据类型
    private int action_target;
    /**
     * Both display values are strings, so "10" sorts before "9" when compared as text; parse them
     * before ordering by number, and compare the flag as "1".equals(getAction_display_res()) so a
     * null value is handled.
     */
    private String action_display_res;//分类菜单是否显示 1显示 0不显示
    private String action_display_order;//分类菜单显示顺序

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

    public int getAction_target() {
        return action_target;
    }

    public void setAction_target(int action_target) {
        this.action_target = action_target;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAction_type() {
        return action_type;
    }

    public void setAction_type(String action_type) {
        this.action_type = action_type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
