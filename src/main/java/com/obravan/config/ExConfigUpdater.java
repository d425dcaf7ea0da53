/*
 * Fetches an extra config from a server, keeps it in memory and in a local file, and hands it to
 * the game through the offlineConfigUpdateCallback game function. getRemoteConfig posts the map
 * from ConfigUtils.getClientInfoMap and caches any non-empty reply that parses as JSON.
 * getLocalConfig reads the saved file first, then a bundled asset with the same name. syncConfig
 * delivers whatever is available right away or from a background task. checkConfigVersion is a
 * throttled poll that retries until a cached config has been delivered, and for Cocos Creator
 * games it waits for GameActivity.creatorReady, which syncConfig does not check.
 */
package com.obravan.config;

import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

public class ExConfigUpdater {

    public static void checkConfigVersion() {
        // The first call only records the time. Example: calls at 0 s and 4 s do nothing, and a
        // call at 12 s schedules the work.
        if (lastCheckTimestamp < 0) {
            lastCheckTimestamp = System.currentTimeMillis();
            return;
        }

        // No checks once a config is cached and handed to the game, and at most one check every 10
        // seconds.
        if ((_cachedConfig != null && configSynced) || System.currentTimeMillis() - lastCheckTimestamp < 10 * 1000) {
            return;
        }
        lastCheckTimestamp = System.currentTimeMillis();

        App.execute(() -> {
            // Once a config is cached, only delivery is retried; no new request is sent.
            if (_cachedConfig != null) {
                if (!configSynced) {
                    if (ConfigManager.isCreatorGame() && !GameActivity.creatorReady) {
                        return;
                    }
                    configSynced = true;
                    BaseGame.callGameFunction("offlineConfigUpdateCallback", _cachedConfig.toString());
                }
                return;
            }
            final JSONObject jsonObject = getRemoteConfig();
            // A failed fetch caches nothing, so the next poll that passes the throttle fetches
            // again.
            if (jsonObject != null && !configSynced) {
                if (ConfigManager.isCreatorGame() && !GameActivity.creatorReady) {
                    return;
                }
                configSynced = true;
                BaseGame.callGameFunction("offlineConfigUpdateCallback", jsonObject.toString());
            }
        });
    }

    public static void syncConfig() {
        final JSONObject cached = _cachedConfig;
        if (cached != null) {
            configSynced = true;
            BaseGame.callGameFunction("offlineConfigUpdateCallback", cached.toString());
            return;
        }
        // Unlike checkConfigVersion, this falls back to the saved file or the asset when the fetch
        // fails.
        App.execute(() -> {
            JSONObject jsonObject = getRemoteConfig();
            if (jsonObject == null) {
                jsonObject = getLocalConfig();
            }
            if (jsonObject != null) {
                configSynced = true;
                BaseGame.callGameFunction("offlineConfigUpdateCallback", jsonObject.toString());
            }
        });
    }

    public static JSONObject getRemoteConfig() {
        // After one successful fetch, no more requests are made; the same object is returned from
        // then on.
        if (_cachedConfig != null) {
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Using Cached ExConfig : " + _cachedConfig);
            }
            return _cachedConfig;
        }
        // Set here as well, so a fetch started from syncConfig also pushes back the next poll by
        // 10 seconds.
        lastCheckTimestamp = System.currentTimeMillis();
        try {
            final String url = Hosts.getExConfigUpdateUrl();
            final Map<String, String> params = ConfigUtils.getClientInfoMap();
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Start ExConfig Update : " + url);
                for (String key : params.keySet()) {
                    Log.d(TAG, "ExConfig Update Param => " + key + " : " + params.get(key));
                }
            }
            final String result = HttpUtils.doPost(url, 3000, 5000, params);
            if (TextUtils.isEmpty(result)) {
                return null;
            }
            // Parsing comes before saving, so a reply that is not valid JSON lands in the catch
            // and is neither cached nor written to the file.
            _cachedConfig = new JSONObject(result);
            Utils.saveLocalConfig(LOCAL_EX_CONFIG_FILENAME, result);
            return _cachedConfig;
        } catch (Exception e) {
            Log.e(TAG, "Error When Update ExConfig => " + e, e);
        }
        return null;
    }

    public static JSONObject getLocalConfig() {
        final JSONObject cached = _cachedConfig;
        if (cached != null) {
            return cached;
        }
        // A file saved by an earlier successful fetch wins over the bundled asset.
        String configJson = Utils.loadLocalConfig(LOCAL_EX_CONFIG_FILENAME);
        if (TextUtils.isEmpty(configJson)) {
            configJson = Utils.getFromAssets(GameApplication.getInstance(), LOCAL_EX_CONFIG_FILENAME);
        }
        if (TextUtils.isEmpty(configJson)) {
            return null;
        }
        try {
            // The result is not put in _cachedConfig, so each call reads and parses again.
            return new JSONObject(configJson);
        } catch (Exception e) {
            Log.e(TAG, "getLocalConfig Error => " + e, e);
            return null;
        }
    }

    private static JSONObject _cachedConfig;
    private static long lastCheckTimestamp = -1;
    /**
     * If syncConfig delivered a local fallback, _cachedConfig is still null, so polling goes on;
     * it can fetch and cache a remote config but will not deliver it again.
     */
    private static boolean configSynced;
    private static final String LOCAL_EX_CONFIG_FILENAME = "ex_config.json";
    private static final String TAG = "ENJOY_GAME";
}
