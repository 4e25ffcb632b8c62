/*
 * Holds one splash advertisement: what tapping it does, the image or gif to show, and the
 * countdown and expiry settings. It is Serializable, so it can go into an Intent or stream whole.
 */
package com.quatalio.gamehelp.bean;

import java.io.Serializable;

/**
 * 启动页广告
 */
public class Advertisement implements Serializable {

    /**
     * Only advertId, action, target and packageName have setters; the display fields are read-only
     * here.
     */
    private int advertId;
    /**
     * 1：下载指定id的游戏 2：打开游戏详情 3：下载apk地址
     */
    private int action;
    private String target;//游戏id或apk地址
    private String packageName;
    private int resType;//1：图片 2：gif
    private String resUrl;//图片地址
    private int buttonType;//1：倒计时 2：倒计时+跳过
    private int countTime;//倒计时秒数
    private int expiredTime;//过期时间（秒）

    public int getAdvertId() {
        return advertId;
    }

    public void setAdvertId(int advertId) {
        this.advertId = advertId;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getResType() {
        return resType;
    }

    public String getResUrl() {
        return resUrl;
    }

    public int getButtonType() {
        return buttonType;
    }

    public int getCountTime() {
        return countTime;
    }

    /**
     * Returns the expiry seconds as stored; no comparison with the current time happens here.
     */
    public int getExpiredTime() {
        return expiredTime;
    }

}
