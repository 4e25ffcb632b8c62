/*
 * Mutable and Serializable, so it can be filled through its setters and passed along as one
 * object. The id is meant to equal the id of one SortInfo held in category.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 分类详情页的参数：id 为先打开的子分类，category 为同组的全部子分类
 */
public class SortTile implements Serializable {

    private int id;
    private String parent_name;
    private List<SortInfo> category;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getParent_name() {
        return parent_name;
    }

    public void setParent_name(String parent_name) {
        this.parent_name = parent_name;
    }

    public List<SortInfo> getCategory() {
        return category;
    }

    public void setCategory(List<SortInfo> category) {
        this.category = category;
    }

}
