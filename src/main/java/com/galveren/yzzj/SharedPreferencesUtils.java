/*
 * Stores string values in a private SharedPreferences file named gp_date, with methods to write,
 * read, remove one key or wipe everything.
 */
package com.galveren.yzzj;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 文件存储工具类
 * SharedPreferences
 */


public class SharedPreferencesUtils {

    /**
     * @description 保存在手机里面的文件名
     */
    private static final String FILE_NAME = "gp_date";


    /**
     * @param object 保存到 SharedPreferences 的数据
     * @description 保存数据的方法
     */
    public static void setParam(Context context, String key, String object) {

        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, object);
        // commit writes synchronously before returning, so the value is on disk when the caller
        // continues.
        editor.commit();
    }


    /**
     * @param defaultObject 在没有查询到该值时，返回的默认值
     * @description 得到保存数据的方法
     */
    public static Object getParam(Context context, String key,
                                  Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        // Only strings are read, and defaultObject is cast to String, so a non-null default that
        // is not a String throws ClassCastException.
        return sp.getString(key, (String) defaultObject);
    }

    /**
     * @description 通过 key 删除 SharedPreferences 某一条数据
     */
    public static void clearAll(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Removes only the entry for key; all other entries stay.
        editor.remove(key);
        editor.commit();
    }


    /**
     * @description 清除 SharedPreferences 下所有数据
     */
    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        // Empties the whole gp_date file, including the purchase JSON that GPIAPUtils saved.
        sp.edit().clear().commit();
    }


}
