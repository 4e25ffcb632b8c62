/*
 * Pairs a colour value with a name; both fields are private and have no getters.
 */
package com.quatalio.gamehelp.bean;

/**
 * 截图列表的占位数据(颜色和名称)，只交给ArrayAdapter
 */
public class CustomData {
    private int color;
    private String name;

    public CustomData(int color, String name) {
        this.color = color;
        this.name = name;
    }
}
