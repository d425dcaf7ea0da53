/*
 * Loads one feedback provider whose class name is given by FEEDBACK.CLASS in the app config, using
 * reflection. It passes the FEEDBACK object to that provider, then forwards activity lifecycle and
 * feedback calls to it. _isActive turns true only after the provider is built and its
 * onApplicationCreate returns normally. Until then every forward is a no-op and the int queries
 * return -1, so onApplicationCreate must run first.
 */
package com.obravan.plugins.feedback;

import android.os.Bundle;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;

import org.json.JSONObject;

public class FeedbackManager {

    private static final String TAG = "ENJOY_GAME";

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static final FeedbackManager _instance = new FeedbackManager();

    private boolean _isActive = false;

    private FeedbackProvider _provider = null;

    public static FeedbackManager getInstance() {
        return _instance;
    }

    public void onApplicationCreate(GameApplication app){
        try{
            JSONObject config = ConfigManager.getConfig(app);
            // Without a FEEDBACK key the manager stays inactive and only logs a warning.
            if (!config.has("FEEDBACK")) {
                Log.w(TAG, "No Feedback Provider Defined.");
                return;
            }

            config = config.getJSONObject("FEEDBACK");
            final String className = config.getString("CLASS");
            // newInstance needs an accessible no-arg constructor. A class that is missing or not a
            // FeedbackProvider throws, and that is caught below. If the provider's own
            // onApplicationCreate throws, _provider stays set but _isActive stays false, so it
            // never receives calls.
            _provider = (FeedbackProvider)Class.forName(className).newInstance();
            _provider.onApplicationCreate(app, config);
            Log.d(TAG, "Feedback Provider Initialized => " + className);

            _isActive = true;

        } catch(Exception e) {
            Log.e(TAG, "Feedback Config Error => " + e, e);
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

    public void onActivityStop(GameActivity activity){
        if (!this._isActive){
            return;
        }

        _provider.onActivityStop(activity);
    }

    public void onActivityDestroy(GameActivity activity){
        if (!this._isActive){
            return;
        }

        _provider.onActivityDestroy(activity);
    }

    /**
     * -1 signals that no provider is active; otherwise the provider's own return value is passed
     * through unchanged.
     */
    public int launchFeedback(GameActivity activity, String customId, String extra, String font, String size) {
        if (!this._isActive) {
            return -1;
        }
        return _provider.launchFeedback(activity, customId, extra, font, size);
    }

    public int getUnreadMessageCount(GameActivity activity) {
        if (!this._isActive) {
            return -1;
        }

        return _provider.getUnreadMessageCount(activity);
    }

    /**
     * Logs on every call, so frequent polling produces one log line each time.
     */
    public boolean isEnabled() {
        Log.d(TAG, "Feedback Provider Enabled => " + this._isActive);
        return this._isActive;
    }
}
