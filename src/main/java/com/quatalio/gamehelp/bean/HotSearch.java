/*
 * Holds one page of hot search words plus the total page count, which arrives as a string.
 */
package com.quatalio.gamehelp.bean;

import java.util.List;

/**
 * 热门搜索：总页数和当前页的热词
 */
public class HotSearch {
    private String total;//总页数
    private List<NameGame> list;

    public String getTotal() {
        return total;
    }

    public List<NameGame> getList() {
        return list;
    }
}
