/*
 * Loads a JSON config from a bundled asset on first use, keeps the parsed object in a static
 * field, and exposes lookups for single keys. Each accessor goes through getConfig, so the first
 * one called triggers the read and parse. A failed load throws IllegalArgumentException;
 * getUpdateUrl turns any failure into its own exception, while the other accessors log it and
 * return a fallback value. isCreatorGame also keeps its answer in gameEngine, so it reads the
 * config only once.
 */
package com.obravan.config;

import android.content.Context;
import android.util.Log;

import com.obravan.app.GameApplication;
import com.obravan.sdk.common.utils.Utils;

import org.json.JSONObject;

public class ConfigManager {

    /**
     * Stays null after a failed load, so the next getConfig call reads and parses the asset again.
     */
    private static JSONObject _config;

    public static JSONObject getConfig() {
        return getConfig(GameApplication.getInstance());
    }

    public static JSONObject getConfig(Context context) {
        if (_config == null) {
            try {
                final String cfgStr = Utils.getFromAssets(context, SDK_CONFIG_FILE);
                _config = new JSONObject(cfgStr);
            } catch (Exception e) {
                Log.e(TAG, "Load Config Error => " + e, e);
                throw new IllegalArgumentException("Load Config Error!");
            }
        }
        return _config;
    }

    public static String getUpdateUrl() {
        try {
            // getString throws when the key is missing, so an absent UPDATE_URL is a hard failure
            // here.
            return getConfig().getString(FIELD_UPDATE_URL);
        } catch (Exception e) {
            final String errMsg = "CONFIG ERROR : " + FIELD_UPDATE_URL + " NOT FOUND" + e.getMessage();
            Log.e(TAG, errMsg);
            throw new IllegalArgumentException(errMsg);
        }
    }

    public static String getIPQueryUrl() {
        try {
            // optString gives an empty string for a missing key; null comes back only when loading
            // the config itself fails.
            return getConfig().optString(FIELD_IP_QUERY_URL);
        } catch (Exception e) {
            Log.e(TAG, "getIPQueryUrl Error => " + e, e);
            return null;
        }
    }

    public static boolean isCreatorGame() {
        // gameEngine caches the result: 0 = unknown, 1 = other engine, 2 = Cocos Creator
        if (gameEngine > 0) {
            return gameEngine == 2;
        }
        try {
            final boolean isCreator = getConfig(GameApplication.getInstance()).optBoolean(FIELD_COCOS_CREATOR, false);
            gameEngine = isCreator ? 2 : 1;
            return isCreator;
        } catch (Exception e) {
            Log.e(TAG, "CONFIG ERROR : " + FIELD_COCOS_CREATOR + " =>" + e, e);
            return false;
        }
    }

    public static boolean supportFoldScreen() {
        try {
            // Only the value 1 turns the feature on; a missing key defaults to 0 and gives false.
            return getConfig(GameApplication.getInstance()).optInt(FIELD_FOLD_SCREEN, 0) == 1;
        } catch (Exception e) {
            Log.e(TAG, "CONFIG ERROR : " + FIELD_FOLD_SCREEN + " =>" + e, e);
            return false;
        }
    }

    private static final String SDK_CONFIG_FILE = "obravan.json";
    private static final String FIELD_UPDATE_URL = "UPDATE_URL";
    private static final String FIELD_IP_QUERY_URL = "IP_QUERY_URL";
    private static final String FIELD_COCOS_CREATOR = "COCOS_CREATOR";
    private static final String FIELD_FOLD_SCREEN = "FOLD_SCREEN";
    private static final String TAG = "ENJOY_GAME";
    /**
     * Starts at the Java default of 0, meaning not yet read.
     */
    private static int gameEngine;
}
