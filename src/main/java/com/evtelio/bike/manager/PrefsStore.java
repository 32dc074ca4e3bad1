package com.evtelio.bike.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file. Every put is applied at once, so a value written here can be read
 * back from a new PrefsStore on the same file.
 */
public class PrefsStore {

    private SharedPreferences preferences;

    public PrefsStore(Context context, String fileName) {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Removes every key of this file.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
