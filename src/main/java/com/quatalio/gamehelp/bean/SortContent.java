/*
 * Read-only, Serializable group of a parent name, its icon and a list of SortInfo. Nothing here
 * initializes the list, so it stays null until it is filled from outside.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 分类列表的一组：父分类及其子分类
 */
public class SortContent implements Serializable {

    private String parent_name;//父分类名称
    private String icon;//父分类图标
    private List<SortInfo> category;//子分类

    public String getParent_name() {
        return parent_name;
    }

    public String getIcon() {
        return icon;
    }

    public List<SortInfo> getCategory() {
        return category;
    }

}
