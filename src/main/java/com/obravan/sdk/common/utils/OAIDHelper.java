/*
 * Looks up and caches the OAID device id through the DeviceIdentifier library. init must run
 * first, since getOAID does nothing without a context.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;

/**
 * OAID 查询（Android Q 起的设备标识）；取不到时视为不可用
 */
public class OAIDHelper {
    private static final String TAG = "ENJOY_GAME";
    /**
     * Set by init; until then getOAID only returns whatever is cached, which is null.
     */
    private static Context _context;
    private static String _oaid;

    public static void init(Context context) {
        _context = context;
    }

    public static boolean isAvailable() {
        return !TextUtils.isEmpty(getOAID());
    }

    /**
     * Asked again until a non-empty OAID is found, then cached.
     */
    public static synchronized String getOAID() {
        // Only a non-empty result stays cached, so while the id is missing every call, isAvailable
        // included, asks the library again.
        if (TextUtils.isEmpty(_oaid) && _context != null) {
            try {
                _oaid = DeviceIdentifier.getOAID(_context);
            } catch (Throwable t) {
                Log.e(TAG, "OAIDHelper getOAID Error => " + t, t);
            }
        }
        return _oaid;
    }
}
