/*
 * Stand-in for the Fridge key-value library's store type: not the real library; a small working
 * replacement (see Fridge).
 */
package com.privilor.common.fridge;

import java.util.Set;

public interface Popsicle {
    String getString(String key, String defaultValue);

    void putString(String key, String value);

    boolean contains(String key);

    /** Returns a fresh mutable copy. */
    Set<String> getStringSet(String key, Set<String> defaultValue);

    void putStringSet(String key, Set<String> value);

    void remove(String key);
}
