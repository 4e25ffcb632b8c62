/*
 * Groups one HRecommendInfo, stored under the name horizontal, with a list of FloorInfo floors;
 * both are null until their setters run.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;
import java.util.List;

public class RecommendInfo implements Serializable {

    private HRecommendInfo horizontal;//推荐位
    private List<FloorInfo> floor;

    public HRecommendInfo getHorizontal() {
        return horizontal;
    }

    public void setHorizontal(HRecommendInfo horizontal) {
        this.horizontal = horizontal;
    }

    public List<FloorInfo> getFloor() {
        return floor;
    }

    public void setFloor(List<FloorInfo> floor) {
        this.floor = floor;
    }
}
