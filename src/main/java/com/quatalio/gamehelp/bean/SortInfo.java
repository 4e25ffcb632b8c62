/*
 * Read-only, Serializable pair of an integer id and a name; the id is 0 until it is filled.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;

/**
 * 子分类
 */
public class SortInfo implements Serializable {

    private int id;//分类id
    private String name;//分类名称

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
