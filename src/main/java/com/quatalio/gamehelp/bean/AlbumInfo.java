/*
 * Describes one album and, through display_res and display_order, which album screen shows it.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;

/**
 * 专辑
 */
public class AlbumInfo implements Serializable {
    private int id;
    private String name;//专辑名称
    private String intro;//专辑简介
    private String res_url;//专辑图片
    private String display_res;//是否带图展示 1带图
    private String display_order;//是否排序展示 1排序

    /**
     * id is the only field with a setter; an unset id reads as 0.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getIntro() {
        return intro;
    }

    public String getRes_url() {
        return res_url;
    }

    public String getDisplay_res() {
        return display_res;
    }

    public String getDisplay_order() {
        return display_order;
    }
}
