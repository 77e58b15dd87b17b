/*
 * Static wrapper over one private SharedPreferences file. init must run first, because every
 * getter and setter dereferences the field it sets; App.onCreate calls it before other components
 * start.
 */
package com.calvetec.flashoncall.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 设置的存取工具类，App.onCreate 中初始化
 */
public class PreferenceUtil {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("flash_on_call", Context.MODE_PRIVATE);
    }

    public static boolean getBool(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void putBool(String key, boolean value) {
        // apply() updates memory at once and writes to disk in the background, so a get that
        // follows sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * A null value removes the key, so getString returns its default again.
     */
    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
