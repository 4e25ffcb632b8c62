/*
 * Holds the details of one app or game as a mutable, Serializable bean, where each private field
 * has a plain getter and setter that store and return the value unchanged. Besides per-game data
 * it carries the same placement fields as the floor beans (type, floor_name, res_url, action and
 * display settings), so one object can describe both an item and how it is placed. The only
 * computed member is getFormatFileSize, which passes file_size to StringUtils. The Drawable icon
 * is transient, so it does not survive serialization and must be set again afterwards.
 */
package com.quatalio.gamehelp.bean;

import android.graphics.drawable.Drawable;

import com.quatalio.gamehelp.utils.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * 应用信息
 */
public class AppDetailInfo implements Serializable {
    /**
     * These placement fields have no initial value, so their getters return null until a setter
     * runs; the same field names appear in CrackInfo and FloorInfo.
     */
    private String type;
    private String floor_name;
    private String res_url;
    private String action_type;
    /**
     * Both int targets start at 0, and a caller cannot tell that default apart from a 0 stored
     * through a setter.
     */
    private int action_target = 0;
    private int more_target = 0;
    /**
     * The display flags and orders are strings, not ints: each res starts as "1" and each order as
     * "0". Callers must compare text, e.g. "1".equals(getMore_display_res()), and must parse the
     * orders before sorting by number.
     */
    private String more_display_res = "1";
    private String more_display_order = "0";
    private String action_display_res = "1";
    private String action_display_order = "0";
    private int id = 0;                     //应用id
    /**
     * The fields from here to download_address start as empty strings, so a new object returns a
     * non-null value from these getters until a setter stores null.
     */
    private String game_name = "";           //应用名称
    private String game_category = "";       //应用游戏类型
    private String category = "";            //应用分类
    private String download_num = "";        //下载数量
    private String download_address = "";           //下载地址
    /**
     * Three sizes sit side by side: size is an int, game_size is a string and file_size is a long.
     * Only file_size feeds getFormatFileSize, so setting size or game_size leaves the formatted
     * text unchanged.
     */
    private int size = 0;                   //文件大小
    /**
     * Left null by default, unlike the empty-string fields above; the intro, package and version
     * fields that follow are also null by default.
     */
    private String game_size;               //游戏大小
    private String game_short_intro;         //游戏简短介绍
    private String package_name;              //包名
    private String game_ver;                 //版本号
    /**
     * Both version values are kept as strings, so a caller must parse versionCode before comparing
     * it as a number.
     */
    private String versionName;
    private String versionCode;
    private String game_icon;
    /**
     * Defaults to "2" and is another string-coded flag, so callers read it with a text comparison
     * such as "2".equals(getHorizontal()).
     */
    private String horizontal = "2";
    private String recommend;
    private String cachesize;
    /**
     * Plain int that starts at 0; within this class only setState changes it.
     */
    private int state = 0;
    /**
     * Drawable does not implement Serializable, so transient keeps it out of the serialized form.
     * Without it, serializing an object that holds an icon would throw NotSerializableException;
     * with it, the icon reads back as null.
     */
    private transient Drawable appIcon=null;
    private String game_recommend;
    /**
     * String default "1" is set here rather than left null.
     */
    private String game_note = "1";
    /**
     * The list starts as null, not empty, so callers must check it before iterating; tag behaves
     * the same way.
     */
    private List<String> screenshot;    //游戏截图
    private String game_intro;          //游戏简介
    private String language;//语言
    private String game_network;//网络支持

    private String update_time;//更新日志
    private String game_type = "";//类型
    private String developer;//开发者
    private int developer_id;    //开发者id
    /**
     * Unlike the other text fields, this one has a non-empty default, so getApk_source returns
     * that label until it is replaced.
     */
    private String apk_source = "官方";//apk 来源
    private String testResult;//针对测试APK信息
    private String permission;//权限信息
    private String payType;
    private List<String> tag;
    private int check;  //溯源为 1
    /**
     * A long holds sizes above Integer.MAX_VALUE (2,147,483,647), which the int size field cannot.
     */
    private long file_size;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFloor_name() {
        return floor_name;
    }

    public void setFloor_name(String floor_name) {
        this.floor_name = floor_name;
    }

    public String getRes_url() {
        return res_url;
    }

    public void setRes_url(String res_url) {
        this.res_url = res_url;
    }

    public String getAction_type() {
        return action_type;
    }

    public void setAction_type(String action_type) {
        this.action_type = action_type;
    }

    public int getAction_target() {
        return action_target;
    }

    public void setAction_target(int action_target) {
        this.action_target = action_target;
    }

    public int getMore_target() {
        return more_target;
    }

    public void setMore_target(int more_target) {
        this.more_target = more_target;
    }

    public String getMore_display_res() {
        return more_display_res;
    }

    public void setMore_display_res(String more_display_res) {
        this.more_display_res = more_display_res;
    }

    public String getMore_display_order() {
        return more_display_order;
    }

    public void setMore_display_order(String more_display_order) {
        this.more_display_order = more_display_order;
    }

    public String getAction_display_res() {
        return action_display_res;
    }

    public void setAction_display_res(String action_display_res) {
        this.action_display_res = action_display_res;
    }

    public String getAction_display_order() {
        return action_display_order;
    }

    public void setAction_display_order(String action_display_order) {
        this.action_display_order = action_display_order;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getGame_name() {
        return game_name;
    }

    public void setGame_name(String game_name) {
        this.game_name = game_name;
    }

    public String getGame_category() {
        return game_category;
    }

    public void setGame_category(String game_category) {
        this.game_category = game_category;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDownload_num() {
        return download_num;
    }

    public void setDownload_num(String download_num) {
        this.download_num = download_num;
    }

    public String getDownload_address() {
        return download_address;
    }

    public void setDownload_address(String download_address) {
        this.download_address = download_address;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getGame_size() {
        return game_size;
    }

    public void setGame_size(String game_size) {
        this.game_size = game_size;
    }

    public String getGame_short_intro() {
        return game_short_intro;
    }

    public void setGame_short_intro(String game_short_intro) {
        this.game_short_intro = game_short_intro;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public String getGame_ver() {
        return game_ver;
    }

    public void setGame_ver(String game_ver) {
        this.game_ver = game_ver;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getGame_icon() {
        return game_icon;
    }

    public void setGame_icon(String game_icon) {
        this.game_icon = game_icon;
    }

    public String getHorizontal() {
        return horizontal;
    }

    public void setHorizontal(String horizontal) {
        this.horizontal = horizontal;
    }

    public String getRecommend() {
        return recommend;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    /**
     * Returns null until setCachesize is called, and the value is text, not a number.
     */
    public String getCachesize() {
        return cachesize;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setCachesize(String cachesize) {
        this.cachesize = cachesize;
    }

    /**
     * Returns null on a new object and after deserialization because the field is transient, so
     * callers must load the icon and set it again.
     */
    public Drawable getAppIcon() {
        return appIcon;
    }

    /**
     * Only this setter fills the icon; no other member of this class derives it from game_icon.
     */
    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getGame_recommend() {
        return game_recommend;
    }

    public void setGame_recommend(String game_recommend) {
        this.game_recommend = game_recommend;
    }

    public String getGame_note() {
        return game_note;
    }

    public void setGame_note(String game_note) {
        this.game_note = game_note;
    }
    /**
     * Returns the stored list itself, so a caller that adds to it also changes this object's
     * screenshots.
     */
    public List<String> getScreenshot() {
        return screenshot;
    }

    /**
     * Keeps the caller's list reference, so later changes made through that reference show up
     * here.
     */
    public void setScreenshot(List<String> screenshot) {
        this.screenshot = screenshot;
    }

    public String getGame_intro() {
        return game_intro;
    }

    public void setGame_intro(String game_intro) {
        this.game_intro = game_intro;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getGame_network() {
        return game_network;
    }

    public void setGame_network(String game_network) {
        this.game_network = game_network;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public String getGame_type() {
        return game_type;
    }

    public void setGame_type(String game_type) {
        this.game_type = game_type;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public int getDeveloper_id() {
        return developer_id;
    }

    public void setDeveloper_id(int developer_id) {
        this.developer_id = developer_id;
    }

    public String getApk_source() {
        return apk_source;
    }

    public void setApk_source(String apk_source) {
        this.apk_source = apk_source;
    }

    public String getTestResult() {
        return testResult;
    }

    public void setTestResult(String testResult) {
        this.testResult = testResult;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    /**
     * Like getScreenshot, this returns the stored reference, which may be null.
     */
    public List<String> getTag() {
        return tag;
    }

    public void setTag(List<String> tag) {
        this.tag = tag;
    }

    /**
     * Returns 0 unless set, because int fields default to 0.
     */
    public int getCheck() {
        return check;
    }

    public void setCheck(int check) {
        this.check = check;
    }

    public long getFile_size() {
        return file_size;
    }

    /**
     * Passes file_size, not size or game_size, to StringUtils.getFormatFileSize. On a new object
     * that argument is 0L. The text is computed on every call and is not cached.
     */
    public String getFormatFileSize() {
        return StringUtils.getFormatFileSize(file_size);
    }

    /**
     * A new value here changes what the next getFormatFileSize call returns, because nothing
     * caches the formatted string.
     */
    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }
}
