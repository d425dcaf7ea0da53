package com.anythink.core.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the TopOn SDK's ATSDK: not the real SDK; keeps the app id, key and channel it is
 * given and contacts no server.
 */
public class ATSDK {
    private static final String TAG = "ENJOY_AD";

    private static String sAppId;
    private static String sAppKey;
    private static String sChannel;
    private static boolean sNetworkLogDebug;

    public static void init(Context context, String appId, String appKey) {
        sAppId = appId;
        sAppKey = appKey;
        Log.i(TAG, "ATSDK (stand-in) init => " + appId);
    }

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    public static void setNetworkLogDebug(boolean debug) {
        sNetworkLogDebug = debug;
    }

    public static String getSDKVersionName() {
        return "stand-in";
    }

    /**
     * Logs whether the app id, key and channel are set.
     */
    public static void integrationChecking(Context context) {
        Log.i(TAG, "ATSDK (stand-in) integration => appId: " + !TextUtils.isEmpty(sAppId)
                + ", appKey: " + !TextUtils.isEmpty(sAppKey) + ", channel: " + sChannel
                + ", networkLog: " + sNetworkLogDebug);
    }

    /**
     * Answers on the main thread with the device's brand, model and OS version as JSON.
     */
    public static void testModeDeviceInfo(Context context, DeviceInfoCallback callback) {
        StandInAds.post(() -> {
            JSONObject json = new JSONObject();
            try {
                json.put("brand", Build.BRAND);
                json.put("model", Build.MODEL);
                json.put("os_version", Build.VERSION.RELEASE);
            } catch (Exception e) {
                Log.e(TAG, "ATSDK (stand-in) deviceInfo Error => " + e, e);
            }
            callback.deviceInfo(json.toString());
        });
    }
}
