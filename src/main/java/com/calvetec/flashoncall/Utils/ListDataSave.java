/*
 * Stores a list as one JSON string under a preference key with Gson, and reads it back as a typed
 * list. A null or empty list is saved as a null string, and the reader turns that back into an
 * empty list.
 */
package com.calvetec.flashoncall.Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * list集合数据的存取工具类
 */
public class ListDataSave {
    /**
     * 保存List到SharedPreferences
     */
    public static <T> void setDataList(String tag, List<T> datalist) {

        if (null == datalist || datalist.size() <= 0)
            PreferenceUtil.putString(tag, null);
        else {
            Gson gson = new Gson();
            //转换成json数据，再保存
            String strJson = gson.toJson(datalist);
            PreferenceUtil.putString(tag, strJson);
        }

    }


    /**
     * 获取SharedPreferences中的数据到List
     */
    public static <T> List<T> getDataList(String tag, Class<T> clazz) {

        List<T> datalist = new ArrayList<>();
        String strJson = PreferenceUtil.getString(tag, null);

        // No stored value yields a fresh empty list rather than null.
        if (null == strJson)
            return datalist;
        Gson gson = new Gson();
        // getParameterized builds List<clazz> at runtime, so elements come back as clazz instances
        // rather than generic maps.
        datalist = gson.fromJson(strJson, TypeToken.getParameterized(List.class, clazz).getType());

        return datalist;

    }
}
