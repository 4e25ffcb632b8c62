/*
 * Carries an album's name, image address and game list through getters only; fields are never
 * defaulted, so the game list may be null.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 专辑详情：名称、图片和游戏列表
 */
public class AlbumDetailInfo implements Serializable {
    private String name;//专辑名称
    private String res_url;//专辑图片
    private List<AppDetailInfo> game;

    public String getName() {
        return name;
    }

    public String getRes_url() {
        return res_url;
    }

    public List<AppDetailInfo> getGame() {
        return game;
    }
}
