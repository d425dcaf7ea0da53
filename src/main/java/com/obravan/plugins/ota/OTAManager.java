/*
 * Builds the OTA provider named by OTA.CLASS in the app config via reflection and passes it the
 * OTA object. It then forwards activity lifecycle calls and update checks to that provider.
 * Forwarding happens only after construction and the provider's onApplicationCreate succeed.
 */
package com.obravan.plugins.ota;

import android.os.Bundle;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;

import org.json.JSONObject;

public class OTAManager {

    private static final OTAManager _instance = new OTAManager();

    private boolean _isActive = false;

    private IOTAProvider _provider = null;

    public static OTAManager getInstance() {
        return _instance;
    }

    public void onApplicationCreate(GameApplication app){
        try{
            JSONObject config = ConfigManager.getConfig(app);
            // A missing OTA key leaves the manager inactive without any log line.
            if (!config.has("OTA")) {
                return;
            }
            config = config.getJSONObject("OTA");
            final String className = config.getString("CLASS");
            Log.d("ENJOY_GAME", "OTA Provider Initializing => " + className);
            // Any failure here or in the provider's onApplicationCreate is caught below, and
            // _isActive stays false.
            _provider = (IOTAProvider)Class.forName(className).newInstance();
            _provider.onApplicationCreate(app, config);

            _isActive = true;

        } catch(Exception e) {
            Log.e("ENJOY_GAME", "OTA Config Error => " + e, e);
        }
    }

    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState){
        if (!this._isActive){
            return;
        }

        _provider.onActivityCreate(activity, savedInstanceState);
    }

    public void onActivityResume(GameActivity activity){
        if (!this._isActive){
            return;
        }

        _provider.onActivityResume(activity);
    }

    public void onActivityPause(GameActivity activity){
        if (!this._isActive){
            return;
        }

        _provider.onActivityPause(activity);
    }

    public void onActivityDestroy(GameActivity activity){
        if (!this._isActive){
            return;
        }

        _provider.onActivityDestroy(activity);
    }

    public void onActivityStop(GameActivity activity){
        if (!this._isActive){
            return;
        }

        _provider.onActivityStop(activity);
    }

    /**
     * Returns 0 when no provider is active; otherwise returns the provider's result.
     */
    public int checkForUpdate(GameActivity activity, String userTag) {
        if (!this._isActive){
            return 0;
        }

        return _provider.checkForUpdate(activity, userTag);
    }
}
