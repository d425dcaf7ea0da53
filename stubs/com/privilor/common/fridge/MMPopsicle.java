/*
 * Stand-in for the Fridge key-value library's MMKV store: not the real library; a small working
 * replacement over one MMKV (itself the SharedPreferences stand-in).
 */
package com.privilor.common.fridge;

import com.tencent.mmkv.MMKV;

import java.util.Set;

public class MMPopsicle implements Popsicle {
    private final MMKV mmkv;

    public MMPopsicle(MMKV mmkv) {
        this.mmkv = mmkv;
    }

    @Override
    public String getString(String key, String defaultValue) {
        return mmkv.decodeString(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        mmkv.encode(key, value);
    }

    @Override
    public boolean contains(String key) {
        return mmkv.containsKey(key);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return mmkv.decodeStringSet(key, defaultValue);
    }

    @Override
    public void putStringSet(String key, Set<String> value) {
        mmkv.encode(key, value);
    }

    @Override
    public void remove(String key) {
        mmkv.removeValueForKey(key);
    }
}
