/*
 * Pairs one HRecommendInfo with a list of AppDetailInfo games; both are stored and returned by
 * reference.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;
import java.util.List;

public class HFloorInfo implements Serializable {

    private HRecommendInfo hRecommendInfo;
    private List<AppDetailInfo> game;

    /**
     * The accessor names keep the lowercase h from the field name, so callers use
     * gethRecommendInfo, not getHRecommendInfo.
     */
    public HRecommendInfo gethRecommendInfo() {
        return hRecommendInfo;
    }

    public void sethRecommendInfo(HRecommendInfo hRecommendInfo) {
        this.hRecommendInfo = hRecommendInfo;
    }

    public List<AppDetailInfo> getGame() {
        return game;
    }

    public void setGame(List<AppDetailInfo> game) {
        this.game = game;
    }

}
