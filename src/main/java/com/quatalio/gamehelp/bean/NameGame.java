/*
 * Plain data holder of string fields with getters. Only the id and the game name also have
 * setters, so the icon, key and used values can't be changed through this class.
 */
package com.quatalio.gamehelp.bean;

/**
 * 游戏名称、搜索关键字和礼包码共用的实体
 */
public class NameGame {
    private String id;
    private String game_name;
    private String game_icon;
    private String key;
    private String used;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGame_name() {
        return game_name;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public String getGame_icon() {
        return game_icon;
    }

    public String getKey() {
        return key;
    }

    public String getUsed() {
        return used;
    }
}
