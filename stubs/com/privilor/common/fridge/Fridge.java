/*
 * Stand-in for the Fridge key-value library: not the real library; a small working replacement
 * keeping named stores (an MMKV store is made on demand for a name nobody stuffed).
 */
package com.privilor.common.fridge;

import com.tencent.mmkv.MMKV;

import java.util.HashMap;
import java.util.Map;

public class Fridge {
    private static final Map<String, Popsicle> STORES = new HashMap<>();

    public static synchronized Popsicle get(String name) {
        String key = name == null ? "" : name;
        Popsicle store = STORES.get(key);
        if (store == null) {
            store = new MMPopsicle(MMKV.mmkvWithID(key, MMKV.MULTI_PROCESS_MODE));
            STORES.put(key, store);
        }
        return store;
    }

    public static synchronized void stuff(String name, Popsicle store) {
        STORES.put(name == null ? "" : name, store);
    }
}
