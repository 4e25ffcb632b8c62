/*
 * Serializable holder that pairs a Head with a list of AppDetailInfo. It has getters only, so both
 * values are read-only here.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 排行榜数据：head 为顶部图片，list 为排行游戏
 */
public class RankAppInfo implements Serializable {

    private Head head;
    private List<AppDetailInfo> list;

    public Head getHead() {
        return head;
    }

    public List<AppDetailInfo> getList() {
        return list;
    }

}
