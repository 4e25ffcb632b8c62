/*
 * Holds one floor of the featured page's top horizontal recommendations: a floor name and its
 * games, read through getters only.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 精品页顶部横向推荐位
 */
public class HRecommendInfo implements Serializable {
    private String floor_name;//楼层名称
    private List<AppDetailInfo> game;

    public String getFloor_name() {
        return floor_name;
    }

    public List<AppDetailInfo> getGame() {
        return game;
    }
}
