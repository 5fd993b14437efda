/*
 * Reads and writes app settings in the private SharedPreferences file named PREFS_NAME. Reads take
 * the raw value from getAll() and convert it through Type. A value stored under another type
 * therefore converts instead of throwing ClassCastException, e.g. a String "5" read as int. Writes
 * use commit(), which writes synchronously; its success result is ignored.
 */
package cn.drariro.xh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import cat.types.Type;

/**
 * 应用属性：保存在 SharedPreferences 中，按 JSON 的类型存取
 */
public class AppProperties {

    static final String PREFS_NAME = "app_properties";

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getProperty(Context context, String key, int defValue) {
        // getAll builds a fresh map on every call. A stored Float 2.7 reads as 2, and a missing
        // key gives defValue.
        return Type.getInt(getPreferences(context).getAll().get(key), defValue);
    }

    public static String getProperty(Context context, String key, String defValue) {
        return Type.getString(getPreferences(context).getAll().get(key), defValue);
    }

    public static void saveProperty(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static void saveProperties(Context context, Bundle bundle) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String key : bundle.keySet()) {
            Object val = bundle.get(key);
            // Any other Bundle value goes to the string branch: a Double 1.5 is stored as "1.5",
            // and a null value is stored as "".
            if (val instanceof Long) {
                editor.putLong(key, (Long) val);
            }
            else if (val instanceof Integer) {
                editor.putInt(key, (Integer) val);
            }
            else if (val instanceof Float) {
                editor.putFloat(key, (Float) val);
            }
            else if (val instanceof Boolean) {
                editor.putBoolean(key, (Boolean) val);
            }
            else {
                editor.putString(key, Type.getString(val, ""));
            }
        }
        // A single commit applies all the puts above together.
        editor.commit();
    }

    public static void removeProperty(Context context, String key) {
        getPreferences(context).edit().remove(key).commit();
    }

    public static void clearProperties(Context context) {
        getPreferences(context).edit().clear().commit();
    }
}
