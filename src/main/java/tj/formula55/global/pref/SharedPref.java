/*
 * Wraps one private preferences file, named after the package, behind static read and write pairs
 * for strings, ints and longs.
 */
package tj.formula55.global.pref;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one SharedPreferences file. init must be called before read and write.
 */
public class SharedPref {
    /**
     * Stays null until init, so a read or write before it throws a NullPointerException.
     */
    private static SharedPreferences sharedPreferences;

    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public static void write(String key, String value) {
        // apply updates memory at once and writes to disk in the background. Only the String
        // overload can remove a key.
        if (value == null)
            sharedPreferences.edit().remove(key).apply();
        else
            sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * If the key holds a value of another type, the typed getter throws a ClassCastException.
     */
    public static int read(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public static void write(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public static long read(String key, long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public static void write(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }
}
