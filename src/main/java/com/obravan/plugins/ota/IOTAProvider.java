package com.obravan.plugins.ota;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

/**
 * OTA (hot update) provider named by OTA.CLASS; it gets the whole OTA block at application start.
 */
public interface IOTAProvider {
    /**
     * Runs once at application start, before any activity hook. config is the full OTA block, so
     * the provider picks its own keys from it.
     */
    void onApplicationCreate(GameApplication app, JSONObject config);

    void onActivityCreate(GameActivity activity, Bundle savedInstanceState);

    void onActivityResume(GameActivity activity);

    void onActivityPause(GameActivity activity);

    void onActivityStop(GameActivity activity);

    void onActivityDestroy(GameActivity activity);

    /**
     * @param userTag the game's user tag
     */
    int checkForUpdate(GameActivity activity, String userTag);
}
