/*
 * Every call opens the named preferences file through the context, so callers choose the file per
 * call. Writes go through one editor committed with apply, and reads take the raw map entry.
 */
package com.solleza.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in a named SharedPreferences file.
 */
public class PreferenceHelper {

    /** Stores a Boolean, Long or String. */
    public static void put(Context context, String file, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context, file).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // Anything that is not a Boolean or Long reaches this String cast, so the value must
            // be one of the three documented types.
            editor.putString(key, (String) value);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the value.
        editor.apply();
    }

    /** The stored value, or defaultValue when the key was never stored. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, String file, String key, T defaultValue) {
        // getAll returns each value with the type it was stored as, so no typed getter is needed.
        Object value = prefs(context, file).getAll().get(key);
        // The cast is unchecked: T must match the stored type, or a ClassCastException appears
        // where the caller uses the value.
        return value == null ? defaultValue : (T) value;
    }

    private static SharedPreferences prefs(Context context, String file) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }
}
