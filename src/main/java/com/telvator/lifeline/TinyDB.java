/*
 * Wraps the default SharedPreferences. Each put or remove opens its own editor and applies it at
 * once. Lists are stored as a single string joined with LIST_SEPARATOR.
 */
package com.telvator.lifeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

/**
 * Key/value store for the saved progress, kept in the app's default SharedPreferences.
 */
public class TinyDB {

    /** StoryData.loadPlayerData splits stored lists on this same separator. */
    public static final String LIST_SEPARATOR = "‚‗‚";

    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        // These are the same default preferences the tests read directly to check what was saved.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public void putBoolean(String key, boolean value) {
        // apply updates the in-memory values straight away and writes to disk later, so a reader
        // in the same process sees the new value at once.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void putListString(String key, List<String> list) {
        // An element containing the separator will come back as more than one element when read.
        // An empty list is stored as an empty string.
        preferences.edit().putString(key, TextUtils.join(LIST_SEPARATOR, list)).apply();
    }
}
