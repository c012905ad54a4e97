/*
 * Keeps every value in one private preferences file named sp_sdk.
 */
package com.sp.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写, 类型由默认值/保存值决定
 */
public class XPreferenceUtil {
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("sp_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Only Boolean, Integer and String defaults are handled. A null default is read as a String,
     * so a key saved as another type then fails with ClassCastException from SharedPreferences.
     */
    public static Object getPreference(Context context, String key, Object defValue) {
        SharedPreferences sp = getSharedPreferences(context);
        if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        }
        return sp.getString(key, (String) defValue);
    }

    /**
     * The runtime type of value decides which put is used. A key must be read back with a default
     * of the same type, because SharedPreferences throws ClassCastException when the stored type
     * differs.
     */
    public static void savePreference(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply updates the in-memory copy at once and writes to disk in the background.
        editor.apply();
    }
}
