/*
 * Builds the push provider named by PUSH.CLASS in the app config via reflection and forwards
 * activity create and user info to it. _isActive gates that forwarding and is true only after the
 * provider is set up. _isEnabled is a separate flag: it turns true on successful setup, is changed
 * by setEnabled and read by isEnabled, and no method in this file checks it before forwarding.
 */
package com.obravan.plugins.push;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;

import org.json.JSONObject;

/**
 * Push Manager.
 */
public class PushManager {

    private static final PushManager _instance = new PushManager();

    /**
     * Never reset once set, so a provider that loaded keeps receiving calls for the life of the
     * process.
     */
    private boolean _isActive = false;

    /**
     * Independent of _isActive: setEnabled(true) makes isEnabled report true even when no provider
     * loaded.
     */
    private boolean _isEnabled = false;

    private IPushProvider _push = null;

    public static PushManager getInstance() {
        return _instance;
    }

    public void onApplicationCreate(GameApplication app) {
        try {
            JSONObject config = ConfigManager.getConfig(app);
            if (!config.has("PUSH")) {
                return;
            }
            config = config.getJSONObject("PUSH");
            final String className = config.getString("CLASS");
            Log.d("ENJOY_GAME", "Push Provider Initializing => " + className);
            // If construction or the provider's onApplicationCreate throws, both flags stay false,
            // but _push may already hold the instance.
            _push = (IPushProvider)Class.forName(className).newInstance();
            _push.onApplicationCreate(app, config);

            _isActive = true;
            _isEnabled = true;

        } catch (Exception ex) {
            Log.e("ENJOY_GAME", "Push Config Error => " + ex, ex);
        }
    }

    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
        if (!this._isActive) {
            return;
        }

        _push.onActivityCreate(activity, savedInstanceState);
    }

    public void setUserInfo(Activity activity, String userId, String serverId, String userRole) {
        if (!this._isActive) {
            return;
        }

        _push.setUserInfo(activity, userId, serverId, userRole);
    }

    /**
     * Changes only the reported flag; setUserInfo and onActivityCreate still reach the provider
     * while it is active.
     */
    public void setEnabled(boolean enabled) {
        _isEnabled = enabled;
    }

    public boolean isEnabled() {
        return _isEnabled;
    }
}
