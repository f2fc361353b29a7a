/*
 * Wraps one private SharedPreferences file named by the key passed in. Reads go straight to the
 * file. Each put, remove and clear goes to one editor made in the constructor and returns this for
 * chaining; none of those changes is saved until commit or apply.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Map;

public class PersistentData {
    private SharedPreferences prefs;
    /**
     * Shared by all writes, so changes from separate calls gather until the next commit or apply
     * saves them together.
     */
    private SharedPreferences.Editor editor;

    public PersistentData(String key, Context c){
        this.prefs = c.getSharedPreferences(key, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
    public boolean contains(String key) {
        return prefs.contains(key);
    }
    public PersistentData put(String key, boolean value) {
        editor.putBoolean(key, value);
        return this;
    }
    public PersistentData put(String key, int value) {
        editor.putInt(key, value);
        return this;
    }
    public PersistentData put(String key, long value) {
        editor.putLong(key, value);
        return this;
    }
    public PersistentData put(String key, String value) {
        editor.putString(key, value);
        return this;
    }
    public PersistentData remove(String key) {
        editor.remove(key);
        return this;
    }
    /**
     * The editor applies a clear before the puts of the same batch, whatever the call order.
     */
    public PersistentData clear() {
        editor.clear();
        return this;
    }
    public boolean commit() {
        return editor.commit();
    }
    /**
     * editor.apply() exists from API 9; on older versions the synchronous commit is used and its
     * result dropped.
     */
    public void apply() {
        if (Build.VERSION.SDK_INT >  8) {
            editor.apply();
        } else {
            editor.commit();
        }
    }
}
