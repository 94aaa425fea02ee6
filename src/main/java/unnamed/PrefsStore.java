/*
 * Reads and writes single values in one private preferences file, picking the typed getter or
 * setter from the value's class.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. A value is stored and read by the class of the value or default
 * given: Boolean, Integer, Long, or else String.
 */
public class PrefsStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("telnono_prefs", Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String key, T defaultValue) {
        SharedPreferences prefs = prefs(context);
        // A missing key returns the default as given, even null.
        if (!prefs.contains(key)) return defaultValue;
        Object value;
        // The getter follows the default's class, so a key must be read with a default of the type
        // it was stored with. A null default reads the key as a string.
        if (defaultValue instanceof Boolean) value = prefs.getBoolean(key, (Boolean) defaultValue);
        else if (defaultValue instanceof Integer) value = prefs.getInt(key, (Integer) defaultValue);
        else if (defaultValue instanceof Long) value = prefs.getLong(key, (Long) defaultValue);
        else value = prefs.getString(key, (String) defaultValue);
        return (T) value;
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else editor.putString(key, value == null ? null : value.toString());
        // commit writes before returning, so a get right after sees the new value.
        editor.commit();
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().commit();
    }
}
