/*
 * Stores and reads single values in the private SharedPreferences file "Dgtd", choosing the typed
 * accessor from the runtime class of the value argument. putPreference writes the value and
 * commits it synchronously. getPreference uses its value argument both to select the type and as
 * the default returned when the key is absent.
 */
package com.lorvalia.tools.activity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences存储工具类,支持String/int/boolean/long/float
 */
public class PreferenceUtils {
    /**
     * 保存在手机里SharedPreferences面
     */
    public static void putPreference(Context context, String key, Object value) {
        // A type other than String, Integer, Boolean, Float or Long matches no branch, so nothing
        // is stored, though commit still runs. A null value throws here.
        String type = value.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences("Dgtd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if ("String".equals(type)) {
            editor.putString(key, (String) value);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) value);
        }
        editor.commit();
    }

    /**
     * 立即读出存的SharedPreferences的值
     */
    public static Object getPreference(Context context, String key, Object value) {
        String type = value.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences("Dgtd", Context.MODE_PRIVATE);
        if ("String".equals(type)) {
            return sp.getString(key, (String) value);
        } else if ("Integer".equals(type)) {
            return sp.getInt(key, (Integer) value);
        } else if ("Boolean".equals(type)) {
            return sp.getBoolean(key, (Boolean) value);
        } else if ("Float".equals(type)) {
            return sp.getFloat(key, (Float) value);
        } else if ("Long".equals(type)) {
            return sp.getLong(key, (Long) value);
        }
        // Reached only for unsupported types, so callers must handle null.
        return null;
    }
}
