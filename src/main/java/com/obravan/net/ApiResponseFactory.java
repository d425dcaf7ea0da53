package com.obravan.net;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Turns the server's JSON reply into the map the listeners read: "rc" as an Integer, every other
 * value as its String text (an object such as "config" or "ext" becomes its JSON text).
 */
public class ApiResponseFactory {

    private static final String TAG = "ENJOY_GAME";

    /**
     * The validate fields read by BaseGame.MyApiRequestListener and the account provider.
     */
    private static final String[] VALIDATE_KEYS = {"uid", "access_token", "refresh_token", "u", "isreg",
            "t_uid", "t_uname", "t_uavatar", "t_usex", "t_unick", "t_uaudit", "config", "freeday", "ext"};

    /**
     * Returns null for a reply the action cannot use (no integer "rc", or a validation without
     * "uid"); ApiAsyncTask reports that as a business error.
     */
    public static Map<String, Object> getResponse(int action, JSONObject json) {
        try {
            Map<String, Object> response = new HashMap<>();
            // A reply without an int-convertible "rc" throws here and ends as null below.
            response.put("rc", json.getInt("rc"));
            if (action == Api.ACTION_VALIDATE) {
                // Checked after "rc", so a validate reply needs both.
                if (!json.has("uid")) {
                    Log.e(TAG, "Validate Response without uid => " + json);
                    return null;
                }
                // Only the listed keys are copied for validate; any other key is dropped.
                for (String key : VALIDATE_KEYS) {
                    putString(response, json, key);
                }
            } else {
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Skipped so the Integer stored above is not overwritten by its text.
                    if (!"rc".equals(key)) {
                        putString(response, json, key);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, "ApiResponseFactory Error => " + action + " : " + e, e);
            return null;
        }
    }

    /**
     * Absent and null values are left out, so callers can test the key (BaseGame reads "ext" only
     * when present).
     */
    private static void putString(Map<String, Object> response, JSONObject json, String key) {
        Object value = json.opt(key);
        if (value != null && value != JSONObject.NULL) {
            // Numbers and booleans also become text, e.g. isreg 1 becomes "1".
            response.put(key, value.toString());
        }
    }
}
