package com.obravan.plugins.push;

import android.app.Activity;
import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

/**
 * Push provider named by PUSH.CLASS; it gets the whole PUSH block at application start.
 */
public interface IPushProvider {
    void onApplicationCreate(GameApplication app, JSONObject config);

    void onActivityCreate(GameActivity activity, Bundle savedInstanceState);

    /**
     * Takes a plain Activity rather than GameActivity, so any activity holding the user details
     * can call it.
     */
    void setUserInfo(Activity activity, String userId, String serverId, String userRole);
}
