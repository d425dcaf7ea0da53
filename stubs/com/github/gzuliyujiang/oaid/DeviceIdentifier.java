package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;

/**
 * Small replacement for the Android_CN_OAID DeviceIdentifier (not the real library): there is no
 * vendor OAID service here, so registration does nothing and the OAID is empty.
 */
public class DeviceIdentifier {
    public static void register(Application application) {
    }

    public static String getOAID(Context context) {
        return "";
    }
}
