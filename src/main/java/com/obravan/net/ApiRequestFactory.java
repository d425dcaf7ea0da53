/*
 * Turns the map built by Api into the flat JSON object that ApiAsyncTask posts, with every value
 * as a string.
 */
package com.obravan.net;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestFactory {
    public static final int NOT_ONE_KEY = 0;
    public static final int ONE_KEY = 1;
    
    private static final String OS = "os";
    
    public static JSONObject getRequestParams(Map<String, Object> params) {
        JSONObject param = new JSONObject();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            // Null values are skipped, and any other value goes in as toString(), e.g. Integer 999
            // becomes "999".
            if (value != null) {
                try {
                    param.put(key, value.toString());
                } catch (JSONException e) {
                }
            }
        }
        try {
            // Runs after the loop, so "os" is always "a" whatever the map held.
            param.put(OS, "a");
        } catch (JSONException e) {
        }
        return param;
    }
}
