/*
 * Holds two lists, SortTop entries under recommend and SortContent entries under category; each is
 * null until set and is returned by reference.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;
import java.util.List;

public class Sort implements Serializable {

    private List<SortTop> recommend;
    private List<SortContent> category;

    public List<SortTop> getRecommend() {
        return recommend;
    }

    public void setRecommend(List<SortTop> recommend) {
        this.recommend = recommend;
    }

    public List<SortContent> getCategory() {
        return category;
    }

    public void setCategory(List<SortContent> category) {
        this.category = category;
    }

}
