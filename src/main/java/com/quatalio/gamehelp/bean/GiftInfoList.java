/*
 * Extends GiftInfo while also holding a separate GiftInfo, a list of GiftInfo items and the
 * related game as an AppDetailInfo.
 */
package com.quatalio.gamehelp.bean;

import java.util.List;

public class GiftInfoList extends GiftInfo {
    /**
     * Kept apart from the inherited fields: setInfo assigns only this reference and copies nothing
     * into the object itself.
     */
    private GiftInfo info;
    private List<GiftInfo> list;
    private AppDetailInfo game_info;

    public GiftInfo getInfo() {
        return info;
    }

    public void setInfo(GiftInfo info) {
        this.info = info;
    }

    public List<GiftInfo> getList() {
        return list;
    }

    public void setList(List<GiftInfo> list) {
        this.list = list;
    }

    public AppDetailInfo getGame_info() {
        return game_info;
    }

    public void setGame_info(AppDetailInfo game_info) {
        this.game_info = game_info;
    }
}
