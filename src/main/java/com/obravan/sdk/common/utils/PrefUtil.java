/*
 * Stores login tokens in the private "account_info" preferences file. All writes use apply, so
 * they return at once and reach disk in the background.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Login tokens, kept in the "account_info" preferences beside the user mode.
 */
public class PrefUtil {
    private static final String PREF_NAME = "account_info";

    public static String getAccessToken(Context context) {
        // An empty string, not null, when no token has been saved.
        return getPrefs(context).getString("access_token", "");
    }

    public static void setAccessToken(Context context, String token) {
        // A null token is stored as a removal by SharedPreferences, so a later read gives ""
        // again.
        getPrefs(context).edit().putString("access_token", token).apply();
    }

    public static void setRefreshToken(Context context, String token) {
        getPrefs(context).edit().putString("refresh_token", token).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
