/*
 * Gives the install a stable id, kept in memory and in the "game_info" preferences, and can also
 * make one-off random ids.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obravan.app.GameApplication;

import java.util.UUID;

public class UUIDUtils {
    private static String _uuid;

    /**
     * 安装唯一标识：首次生成后保存在本地，之后一直沿用
     */
    public static synchronized String getUUID() {
        // Synchronized, so two threads that call at once cannot create and save two different ids.
        if (TextUtils.isEmpty(_uuid)) {
            SharedPreferences prefs = GameApplication.getInstance().getSharedPreferences("game_info", Context.MODE_PRIVATE);
            String uuid = prefs.getString("uuid", null);
            if (TextUtils.isEmpty(uuid)) {
                uuid = getRandomUUID();
                // apply writes in the background; if the process dies before the write, the next
                // start creates a new id.
                prefs.edit().putString("uuid", uuid).apply();
            }
            _uuid = uuid;
        }
        return _uuid;
    }

    /**
     * A fresh id on every call (32 hex digits).
     */
    public static String getRandomUUID() {
        // randomUUID gives 36 characters; removing the four hyphens leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
