package com.zentania.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper over one SharedPreferences file. All puts share one editor, so nothing is written until
 * commit or save is called.
 */
class PrefStore {
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    PrefStore(String name, Context context) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    boolean getFlag(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    float getFloat(String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    PrefStore put(String key, boolean value) {
        editor.putBoolean(key, value);
        return this;
    }

    PrefStore put(String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    PrefStore put(String key, long value) {
        editor.putLong(key, value);
        return this;
    }

    PrefStore put(String key, float value) {
        editor.putFloat(key, value);
        return this;
    }

    PrefStore put(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    PrefStore setFlag(String key, boolean value) {
        return put(key, value);
    }

    PrefStore putInt(String key, int value) {
        return put(key, value);
    }

    PrefStore putFloat(String key, float value) {
        return put(key, value);
    }

    PrefStore putString(String key, String value) {
        return put(key, value);
    }

    boolean commit() {
        return editor.commit();
    }

    boolean save() {
        return editor.commit();
    }
}
