/*
 * Thin static wrappers over one SharedPreferences file named after the package plus
 * "_preferences", opened in private mode on every call. Writes use apply: the value is in memory
 * at once and reaches disk in the background, so a read right after a put in the same process
 * already sees it.
 */
package cc.shoplink.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, all in the app's default SharedPreferences file.
 */
public class Prefs {

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    /**
     * Each getter throws ClassCastException when the key holds another type, for example a string
     * read with getInt.
     */
    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    /**
     * The stored boolean is boxed here, so the result is never null.
     */
    public static Boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return get(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).apply();
    }

    public static boolean contains(Context context, String key) {
        return get(context).contains(key);
    }

    /**
     * Removing a key that is not there changes nothing.
     */
    public static void remove(Context context, String key) {
        get(context).edit().remove(key).apply();
    }
}
