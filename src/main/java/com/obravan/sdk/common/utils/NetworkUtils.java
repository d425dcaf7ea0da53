/*
 * Classifies the current connection and reads the network operator name through the application
 * context's system services. Both methods catch all exceptions and return a neutral value (no
 * network or empty text), so callers never see an exception and need GameApplication to exist
 * before they call.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obravan.app.GameApplication;

public class NetworkUtils {
    private static final String TAG = "ENJOY_GAME";

    /**
     * Numeric codes returned by getNetworkType; 6 to 8 are not used.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    public static final int NETWORK_5G = 5;
    public static final int NETWORK_OTHER = 9;

    /**
     * 当前网络类型
     *
     * @return 0 - 无网络；1 - WIFI/有线；2/3/4/5 - 移动网络 2G/3G/4G/5G；9 - 其他
     */
    public static int getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) GameApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager is treated like having no active network.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NETWORK_NONE;
            }
            // Ethernet reports the same code as WIFI, so callers cannot tell the two apart.
            if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NETWORK_WIFI;
            }
            // Any other non-mobile type, such as Bluetooth or VPN, is reported as 9 without
            // checking its subtype.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_OTHER;
            }
            // Mobile links are graded by their radio subtype; for example NETWORK_TYPE_HSPAP gives
            // 3 and NETWORK_TYPE_NR gives 5.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return NETWORK_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return NETWORK_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                // IWLAN (calls carried over WLAN) is counted as 4G.
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return NETWORK_4G;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return NETWORK_5G;
                // Unknown or newer subtypes fall back to 9, not to a generation guess.
                default:
                    return NETWORK_OTHER;
            }
        } catch (Exception e) {
            Log.e(TAG, "getNetworkType Error => " + e, e);
            // A failure reads the same as no connection, so 0 does not prove the device is
            // offline.
            return NETWORK_NONE;
        }
    }

    /**
     * 当前注册的运营商名称；取不到时为空字符串
     */
    public static String getNetworkOperatorName() {
        try {
            TelephonyManager tm = (TelephonyManager) GameApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm == null ? null : tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            Log.e(TAG, "getNetworkOperatorName Error => " + e, e);
            return "";
        }
    }
}
