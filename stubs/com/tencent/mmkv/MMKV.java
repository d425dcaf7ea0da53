/*
 * Stand-in for Tencent MMKV: not the real library (its native library cannot load in the JVM
 * host). A small working replacement that keeps each MMKV id in one SharedPreferences file.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private static Context sContext;
    private static String sRootDir;

    private final String mFile;

    private MMKV(String id) {
        mFile = "mmkv_" + (id == null || id.isEmpty() ? "default" : id);
    }

    public static String initialize(Context context, String rootDir) {
        sContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Only kept and returned; data goes to SharedPreferences, not under rootDir as in MMKV.
        sRootDir = rootDir;
        return sRootDir;
    }

    /** The mode is ignored: SharedPreferences serve every process of the host alike. */
    public static MMKV mmkvWithID(String id, int mode) {
        // Allowed before initialize here; MMKV throws IllegalStateException.
        return new MMKV(id);
    }

    /** Null before initialize: reads answer the default, writes are dropped. */
    private SharedPreferences prefs() {
        return sContext == null ? null : sContext.getSharedPreferences(mFile, Context.MODE_PRIVATE);
    }

    public String decodeString(String key, String defaultValue) {
        SharedPreferences p = prefs();
        return p == null ? defaultValue : p.getString(key, defaultValue);
    }

    /** A fresh mutable copy (callers may change it). */
    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        SharedPreferences p = prefs();
        Set<String> value = p == null ? null : p.getStringSet(key, null);
        return value == null ? defaultValue : new HashSet<>(value);
    }

    public boolean encode(String key, String value) {
        SharedPreferences p = prefs();
        return p != null && p.edit().putString(key, value).commit();
    }

    public boolean encode(String key, Set<String> value) {
        SharedPreferences p = prefs();
        return p != null && p.edit().putStringSet(key, value == null ? null : new HashSet<>(value)).commit();
    }

    public boolean containsKey(String key) {
        SharedPreferences p = prefs();
        return p != null && p.contains(key);
    }

    public void removeValueForKey(String key) {
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().remove(key).commit();
        }
    }
}
