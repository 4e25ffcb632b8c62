/*
 * Reads and writes values in one private SharedPreferences file, with typed keys listed in
 * DataKey. put picks the editor method from the value's runtime type, and get picks the getter
 * from the default value's type, so callers must store and read a key with the same type.
 */
package com.quatalio.gamehelp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取，按值的类型保存，按默认值的类型读取
 */
public class SPUtils {

    /** 保存在手机里面的文件名 */
    public static final String FILE_NAME = "share_data";

    private SPUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Key names shared by the callers of put and get, so that each setting is always read back
     * under the same string.
     */
    public static final class DataKey {
        /** 广告id */
        public static final String ID = "ad_id";
        /** 广告过期时间(秒) */
        public static final String EXPIRED_TIME = "ad_expired_time";
        /** 广告资源地址 */
        public static final String URL = "ad_url";
        /** 广告资源类型 1图片 2gif */
        public static final String TYPE = "ad_type";
        /** 广告上次展示时间(秒) */
        public static final String SHOW_TIME = "ad_show_time";
        /** 广告按钮类型 */
        public static final String BUTTONTYPE = "ad_button_type";
        /** 广告倒计时(秒) */
        public static final String COUNTTIME = "ad_count_time";
        /** 广告动作 */
        public static final String ACTION = "ad_action";
        /** 广告目标 */
        public static final String TARGET = "ad_target";
        /** 广告包名 */
        public static final String PACKAGENAME = "ad_package_name";
        /** 是否第一次启动 */
        public static final String IS_FRIST = "is_first";
        /** 下载完成自动安装 */
        public static final String SET_AUTO = "set_auto";
        /** 安装后删除安装包 */
        public static final String SET_DELECT = "set_delete";
        /** 推送开关 */
        public static final String SET_STORAGE = "set_storage";
        /** 仅WIFI下载 */
        public static final String SET_WIFI = "set_wifi";
        /** 一键安装是否已显示 */
        public static final String INSTALL_RECOMMENT_SHOWED = "install_recommend_showed";
        /** 上次检查更新时间 */
        public static final String UPDATE_TIME = "update_time";
    }

    /**
     * 保存数据，根据数据类型调用不同的方法，null按字符串保存(即删除该key)
     */
    public static void put(Context context, String key, Object object) {
        // The same file name and mode are used on every call, so all keys share one store.
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object == null) {
            // A null value is written through putString, which removes the key.
            editor.putString(key, null);
        } else {
            // Any other type is stored as its toString() text and can only be read back as a
            // String.
            editor.putString(key, object.toString());
        }
        // apply writes to disk in the background and returns at once; the in-memory value is
        // visible to get immediately.
        editor.apply();
    }

    /**
     * 读取数据，返回值类型与默认值相同
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // The default value decides the getter: get(ctx, SET_WIFI, false) returns a Boolean.
        // Reading a key stored as a Long with an Integer default throws ClassCastException.
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        }
        // A null default, or an unsupported type, falls back to reading a String with null as the
        // default.
        return sp.getString(key, null);
    }
}
