/*
 * Describes the client to the server. getClientInfoMap gathers device model and OS, app and game
 * versions, session and device ids, network details, the current user's profile stats, a user tag
 * and the last known location into a string map with short keys. getClientInfoJson adds the same
 * profile stats to the JSON object from Reporter.getReportJson(1). Both go through filtering
 * helpers: null or empty strings and numbers of zero or below are left out, so a key is present
 * only when it carries a positive or non-empty value. Each call reads every value fresh; nothing
 * is kept between calls.
 */
package com.obravan.config;

import android.content.Context;
import android.text.TextUtils;

import com.obravan.account.GameUserProfile;
import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.NetworkUtils;
import com.obravan.sdk.common.utils.UUIDUtils;
import com.obravan.sdk.common.utils.Utils;
import com.obravan.updater.UpdateHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtils {

    /**
     * Builds a new HashMap on every call, so a profile that becomes valid later shows up in the
     * next call's result.
     */
    public static Map<String, String> getClientInfoMap() {
        final Context context = GameApplication.getInstance();
        final Map<String, String> clientMap = new HashMap<>();
        updateMap(clientMap, FIELD_MANUFACTURER, BaseUtils.getBrand());
        updateMap(clientMap, FIELD_MODEL, BaseUtils.getModel());
        updateMap(clientMap, FIELD_OS_VERSION, BaseUtils.getOsVersion());
        updateMap(clientMap, FIELD_CPID, BaseUtils.getCPID(context));
        // These ints go to the long overload, so a version of 0 or below drops its key.
        final int vc = BaseUtils.getVersionCode(context);
        final int vo = BaseUtils.getOTAVersion(context);
        updateMap(clientMap, FIELD_APP_VERSION, vc);
        // The OTA version is sent only when it differs. Example: vc 105 and vo 107 send both keys;
        // vc 105 and vo 105 send only vc; vc 105 and vo 0 differ, but the long overload drops the
        // 0, so again only vc is sent.
        if (vo != vc) {
            updateMap(clientMap, FIELD_APP_OTA_VERSION, vo);
        }
        final int vg = BaseUtils.getCurrentGameVersion(context);
        final int vr = UpdateHelper.getGameResourceVersion();
        updateMap(clientMap, FIELD_GAME_VERSION, vg);
        // Same rule for the game resource version against the current game version.
        if (vr != vg) {
            updateMap(clientMap, FIELD_GAME_RESOURCE_VERSION, vr);
        }
        updateMap(clientMap, FIELD_SESSID, App.getSessionId());
        updateMap(clientMap, FIELD_DID, BaseUtils.getDid(context));
        updateMap(clientMap, FIELD_UUID, UUIDUtils.getUUID());
        updateMap(clientMap, FIELD_NETWORK_TYPE, NetworkUtils.getNetworkType());
        updateMap(clientMap, FIELD_NETWORK_OPERATOR, NetworkUtils.getNetworkOperatorName());
        final GameUserProfile profile = GameUserProfile.getCurrentProfile();
        // Without a valid profile, every user key is left out, including mid.
        if (profile != null && profile.isValid()) {
            updateMap(clientMap, FIELD_USER_ID, profile.userId);
            // The same charge value is sent under mpay here but under mpa in getClientInfoJson.
            updateMap(clientMap, FIELD_USER_DRAW_VALUE, profile.charge);
            updateMap(clientMap, FIELD_USER_REGISTER_DAYS, profile.registerDays);
            updateMap(clientMap, FIELD_USER_LOGIN_DAYS, profile.loginDays);
            updateMap(clientMap, FIELD_USER_GAME_ROUND, profile.gameRound);
            updateMap(clientMap, FIELD_USER_GAME_ROUND_TODAY, profile.gameRoundToday);
            updateMap(clientMap, FIELD_USER_PAY_INTERVAL, profile.payInterval);
            updateMap(clientMap, FIELD_USER_MAX_CHARGE, profile.maxCharge);
            updateMap(clientMap, FIELD_USER_GOLD, profile.gold);
            updateMap(clientMap, FIELD_USER_DIAMOND, profile.redDiamond);
            updateMap(clientMap, FIELD_USER_HB, profile.hbQuan);
            updateMap(clientMap, FIELD_USER_INGOT, profile.ingot);
            updateMap(clientMap, FIELD_USER_ONLINE_TIME, profile.onlineTime);
        }
        // The user tag and location do not depend on the profile check, so they can appear even
        // when no user keys do.
        updateMap(clientMap, FIELD_USER_TAG, Utils.loadUserTag(context));
        final GEOInfo geoInfo = GEOUtils.getLatestLocation(context);
        // When no location is known, the three geo keys are all absent.
        if (geoInfo != null) {
            updateMap(clientMap, FIELD_GEO_CITY_CODE, geoInfo.getCityCode());
            updateMap(clientMap, FIELD_GEO_CITY_NAME, geoInfo.getCityName());
            updateMap(clientMap, FIELD_GEO_PROVINCE_NAME, geoInfo.getProvinceName());
        }
        return clientMap;
    }

    /**
     * TextUtils.isEmpty is true for null and for an empty string, so neither is ever stored; a
     * non-empty value replaces any earlier value for the same key.
     */
    private static void updateMap(final Map<String, String> map, final String key, final String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        map.put(key, value);
    }

    /**
     * Zero and negative values count as absent. Example: a user with 0 gold sends no g key, the
     * same as a field that was never set.
     */
    private static void updateMap(final Map<String, String> map, final String key, final long value) {
        if (value <= 0) {
            return;
        }
        map.put(key, String.valueOf(value));
    }

    /**
     * Writes into the object returned by Reporter.getReportJson(1). Unlike the map, it has no user
     * id, uses mpa for charge, and stores numbers rather than strings.
     */
    public static JSONObject getClientInfoJson() throws JSONException {
        final JSONObject clientJson = Reporter.getReportJson(1);
        final GameUserProfile profile = GameUserProfile.getCurrentProfile();
        if (profile != null && profile.isValid()) {
            updateJson(clientJson, FIELD_REPORT_USER_DRAW_VALUE, profile.charge);
            updateJson(clientJson, FIELD_USER_REGISTER_DAYS, profile.registerDays);
            updateJson(clientJson, FIELD_USER_LOGIN_DAYS, profile.loginDays);
            updateJson(clientJson, FIELD_USER_GAME_ROUND, profile.gameRound);
            updateJson(clientJson, FIELD_USER_GAME_ROUND_TODAY, profile.gameRoundToday);
            updateJson(clientJson, FIELD_USER_PAY_INTERVAL, profile.payInterval);
            updateJson(clientJson, FIELD_USER_MAX_CHARGE, profile.maxCharge);
            updateJson(clientJson, FIELD_USER_GOLD, profile.gold);
            updateJson(clientJson, FIELD_USER_DIAMOND, profile.redDiamond);
            updateJson(clientJson, FIELD_USER_HB, profile.hbQuan);
            updateJson(clientJson, FIELD_USER_INGOT, profile.ingot);
            updateJson(clientJson, FIELD_USER_ONLINE_TIME, profile.onlineTime);
        }
        return clientJson;
    }

    /**
     * Uses the same rule as the long map helper: values of zero or below are skipped. A
     * JSONException from put reaches the caller of getClientInfoJson.
     */
    private static void updateJson(final JSONObject json, final String key, final long value) throws JSONException {
        if (value <= 0) {
            return;
        }
        json.put(key, value);
    }

    private static final String FIELD_MANUFACTURER = "mb";
    private static final String FIELD_MODEL = "mm";
    private static final String FIELD_OS_VERSION = "osv";
    private static final String FIELD_SESSID = "sid";
    private static final String FIELD_APP_VERSION = "vc";
    private static final String FIELD_APP_OTA_VERSION = "vo";
    private static final String FIELD_GAME_VERSION = "vg";
    private static final String FIELD_GAME_RESOURCE_VERSION = "vr";
    private static final String FIELD_DID = "did";
    private static final String FIELD_UUID = "uuid";
    private static final String FIELD_CPID = "cpid";
    private static final String FIELD_NETWORK_TYPE = "nt";
    private static final String FIELD_NETWORK_OPERATOR = "no";

    private static final String FIELD_USER_ID = "mid";
    private static final String FIELD_USER_DRAW_VALUE = "mpay";
    /**
     * This key is used only by getClientInfoJson; the map uses mpay for the same value.
     */
    private static final String FIELD_REPORT_USER_DRAW_VALUE = "mpa";
    private static final String FIELD_USER_REGISTER_DAYS = "mrd";
    private static final String FIELD_USER_LOGIN_DAYS = "mld";
    private static final String FIELD_USER_GAME_ROUND = "mgr";
    private static final String FIELD_USER_GAME_ROUND_TODAY = "mrt";
    private static final String FIELD_USER_PAY_INTERVAL = "mpi";
    private static final String FIELD_USER_MAX_CHARGE = "mmc";
    private static final String FIELD_USER_GOLD = "g";
    private static final String FIELD_USER_DIAMOND = "d";
    private static final String FIELD_USER_HB = "h";
    private static final String FIELD_USER_INGOT = "i";
    private static final String FIELD_USER_ONLINE_TIME = "t";
    private static final String FIELD_USER_TAG = "tag";

    private static final String FIELD_GEO_CITY_CODE = "ct";
    private static final String FIELD_GEO_CITY_NAME = "cn";
    private static final String FIELD_GEO_PROVINCE_NAME = "pn";

    private static final String TAG = "ENJOY_GAME";
}
