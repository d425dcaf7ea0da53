package com.obravan.net;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.config.ConfigManager;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Server address table, filled from the "SERVER" object of obravan.json. Every URL defaults to
 * API_URL plus a fixed path; a SERVER key of its own replaces it.
 */
public class Hosts {

    private static final String TAG = "ENJOY_GAME";

    /**
     * Bare host or IP (no scheme, no port) of the service server, used for the UDP ping.
     */
    public static String SERVICE_SERVER = "";

    private static String API_URL = "";

    /**
     * Empty until init, so before init the getters return just the path, e.g. "/realname/status",
     * instead of throwing.
     */
    private static JSONObject SERVER = new JSONObject();

    /**
     * Reads the table only; no network. A missing SERVER block leaves every URL without a host.
     */
    public static void init(Context context) {
        try {
            JSONObject server = ConfigManager.getConfig(context).optJSONObject("SERVER");
            if (server == null) {
                Log.e(TAG, "CONFIG ERROR : SERVER NOT FOUND");
                // Returning here keeps whatever an earlier init stored.
                return;
            }
            SERVER = server;
            SERVICE_SERVER = server.optString("SERVICE_SERVER", "");
            String apiUrl = server.optString("API_URL", "");
            // Trailing slashes are cut so joining with a path gives one slash, e.g. ".../v1//"
            // becomes ".../v1".
            while (apiUrl.endsWith("/")) {
                apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
            }
            API_URL = apiUrl;
            Log.d(TAG, "Hosts Init => " + SERVICE_SERVER + " : " + API_URL);
        } catch (Exception e) {
            Log.e(TAG, "Hosts Init Error => " + e, e);
        }
    }

    /**
     * Resolves every host name of the table once, so later requests skip the DNS wait. Blocking:
     * call it on a worker thread.
     */
    public static void preheat() {
        Set<String> hosts = new LinkedHashSet<>();
        // Already a bare host, so it is added as it is. The set drops duplicates, so each host is
        // resolved once, in table order.
        hosts.add(SERVICE_SERVER);
        String[] urls = {API_URL, getExConfigUpdateUrl(), getAvatarUploadUrl(), getDeregisterAccountUrl(),
                getEventReportUrl(), getOrderQueryUrl(), getUserBindUrl(), getPushTokenUrl(),
                getRealNameStatusUrl(), getRealNameAuthUrl()};
        for (String url : urls) {
            // getHost is null for a URL without a host, e.g. the bare path left when API_URL is
            // empty. Such entries are skipped below.
            hosts.add(Uri.parse(url).getHost());
        }
        JSONObject apiUrls = SERVER.optJSONObject("API_URLS");
        if (apiUrls != null) {
            for (Iterator<String> it = apiUrls.keys(); it.hasNext(); ) {
                hosts.add(Uri.parse(apiUrls.optString(it.next())).getHost());
            }
        }
        for (String host : hosts) {
            if (TextUtils.isEmpty(host)) {
                continue;
            }
            try {
                long t = System.currentTimeMillis();
                InetAddress address = InetAddress.getByName(host);
                Log.d(TAG, "Host Preheat => " + host + " : " + address.getHostAddress()
                        + " in " + (System.currentTimeMillis() - t) + " ms");
            } catch (Exception e) {
                // A failed lookup is only logged; the other hosts are still resolved.
                Log.e(TAG, "Host Preheat Error => " + host + " : " + e);
            }
        }
    }

    /**
     * API_URLS["<action>"] when set, else API_URL + "/api/" + action.
     */
    public static String getApiUrls(int action) {
        JSONObject apiUrls = SERVER.optJSONObject("API_URLS");
        // Keys are the action number as text, e.g. "3". An empty value falls back like a missing
        // one.
        String url = apiUrls == null ? "" : apiUrls.optString(String.valueOf(action), "");
        // E.g. action 7 gives API_URL + "/api/7".
        return TextUtils.isEmpty(url) ? API_URL + "/api/" + action : url;
    }

    public static String getExConfigUpdateUrl() {
        return getUrl("EX_CONFIG_URL", "/config/ex");
    }

    public static String getAvatarUploadUrl() {
        return getUrl("AVATAR_UPLOAD_URL", "/user/avatar");
    }

    public static String getDeregisterAccountUrl() {
        return getUrl("DEREGISTER_URL", "/user/deregister");
    }

    public static String getEventReportUrl() {
        return getUrl("EVENT_REPORT_URL", "/report/event");
    }

    public static String getOrderQueryUrl() {
        return getUrl("ORDER_QUERY_URL", "/order/query");
    }

    public static String getUserBindUrl() {
        return getUrl("USER_BIND_URL", "/user/bind");
    }

    public static String getPushTokenUrl() {
        return getUrl("PUSH_TOKEN_URL", "/push/token");
    }

    public static String getRealNameStatusUrl() {
        return getUrl("REAL_NAME_STATUS_URL", "/realname/status");
    }

    public static String getRealNameAuthUrl() {
        return getUrl("REAL_NAME_AUTH_URL", "/realname/auth");
    }

    private static String getUrl(String key, String path) {
        String url = SERVER.optString(key, "");
        // A key of its own is used whole, not joined to API_URL.
        return TextUtils.isEmpty(url) ? API_URL + path : url;
    }
}
