/*
 * Builds analytics events and sends them through EventReporter. getReportJson gives every event
 * the same base object: event id, channel, session, device, network, city, app and game versions
 * and, when a user id above 10000 is known, that id and its day counts. Callers add a po object or
 * a pa array of payload values. The reportNow overloads check the per-event switch and queue the
 * send, while reportExitEvent posts on the calling thread. Ad events become id EVENT_AD plus the
 * ad event code, with params usually built by getAdEventParams.
 */
package com.obravan.report;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.account.GameUserProfile;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.GameStatistics;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.NetworkUtils;
import com.obravan.sdk.common.utils.StrUtils;
import com.obravan.sdk.common.utils.UUIDUtils;
import com.obravan.updater.UpdateHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reporter {

    private static final String TAG = "ENJOY_REPORT";

    public static final int EVENT_LAUNCH = 1;              ///< 启动事件
    public static final int EVENT_EXIT = 2;                ///< 退出事件
    public static final int EVENT_PERMISSION_REQUEST = 3;  ///< 权限申请事件
    public static final int EVENT_PAY = 100;               ///< 支付相关事件
    /**
     * Ad ids are 200 plus the ad event code, so only 200, 201, 203, 204 and 206 are produced by
     * reportAdEvent.
     */
    public static final int EVENT_AD = 200;                ///< 广告相关事件(加广告类型)

    public static final int EVENT_CHANNEL_SDK_ACCOUNT_LAUNCH = 601;    // 渠道SDK账号事件(发起)
    public static final int EVENT_CHANNEL_SDK_ACCOUNT_RESULT = 602;    // 渠道SDK账号事件(结果)

    public static void reportNow(int eventId) {
        if (!EventReporter.isEnabled(eventId)) {
            return;
        }
        try {
            // A JSONException while building the base object is logged, and that event is dropped.
            EventReporter.reportSync(getReportJson(eventId));
        } catch (Exception e) {
            Log.e(TAG, "Report Error => " + e, e);
        }
    }

    public static void reportNow(int eventId, JSONObject dataObj) {
        if (!EventReporter.isEnabled(eventId)) {
            return;
        }
        try {
            JSONObject json = getReportJson(eventId);
            // An empty or null object leaves the po key out instead of sending {}.
            if (dataObj != null && dataObj.length() > 0) {
                json.put("po", dataObj);
            }
            EventReporter.reportSync(json);
        } catch (Exception e) {
            Log.e(TAG, "Report Error => " + e, e);
        }
    }

    /**
     * This overload has no isEnabled check of its own, because the JSONArray overload does it. For
     * example, reportNow(3, 1, 2) sends pa [1,2], and with no values the empty array leaves pa
     * out.
     */
    public static void reportNow(int eventId, Integer... data) {
        try {
            reportNow(eventId, new JSONArray(data));
        } catch (Exception e) {
            Log.e(TAG, "Report Error => " + e, e);
        }
    }

    public static void reportNow(int eventId, JSONArray data) {
        if (!EventReporter.isEnabled(eventId)) {
            return;
        }
        try {
            JSONObject json = getReportJson(eventId);
            if (data != null && data.length() > 0) {
                json.put("pa", data);
            }
            EventReporter.reportSync(json);
        } catch (Exception e) {
            Log.e(TAG, "Report Error => " + e, e);
        }
    }

    public static JSONObject getReportJson(int eventId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("eid", eventId);
        json.put("cid", BaseUtils.getCPID(GameApplication.getInstance()));
        json.put("sid", App.getSessionId());
        // Optional identifiers are omitted when empty instead of being sent as blank strings.
        final String did = BaseUtils.getDid(GameApplication.getInstance());
        if (!TextUtils.isEmpty(did)) {
            json.put("did", did);
        }
        final String uuid = UUIDUtils.getUUID();
        if (!TextUtils.isEmpty(uuid)) {
            json.put("uuid", uuid);
        }
        json.put("osv", Build.VERSION.SDK_INT);
        final String mb = BaseUtils.getBrand();
        final String mm = BaseUtils.getModel();
        if (!TextUtils.isEmpty(mb)) {
            json.put("mb", mb);
        }
        if (!TextUtils.isEmpty(mm)) {
            json.put("mm", mm);
        }
        final int nt = NetworkUtils.getNetworkType();
        // Network type is sent only when positive, so zero or a negative result leaves nt out.
        if (nt > 0) {
            json.put("nt", nt);
        }
        final String no = NetworkUtils.getNetworkOperatorName();
        if (!TextUtils.isEmpty(no)) {
            json.put("no", no);
        }
        GEOInfo geo = GEOUtils.getLatestLocation(GameApplication.getInstance());
        // City code is added only when a cached location exists and its code is positive.
        if (geo != null && geo.getCityCode() > 0) {
            json.put("ct", geo.getCityCode());
        }
        final int vc = BaseUtils.getVersionCode(GameApplication.getInstance());
        final int vo = BaseUtils.getOTAVersion(GameApplication.getInstance());
        json.put("vc", vc);
        // vo is sent only when it differs from vc. For example, vc 120 with vo 125 sends both,
        // while equal values send vc alone.
        if (vo != vc) {
            json.put("vo", vo);
        }
        final int vgBuild = BaseUtils.getCurrentGameVersion(GameApplication.getInstance());
        final int vgResource = UpdateHelper.getGameResourceVersion();
        json.put("vg", vgBuild);
        // vr is sent only when it is positive and differs from vg, so an unset resource version
        // adds nothing.
        if (vgResource > 0 && vgResource != vgBuild) {
            json.put("vr", vgResource);
        }
        // A missing or unparsable s_uid becomes 0, and any id up to 10000 counts as no user.
        long uid = StrUtils.getInt(GameActivity.s_uid, 0);
        long registerDays = GameActivity.s_registerDays;
        long loginDays = GameActivity.s_loginDays;
        GameUserProfile profile = GameUserProfile.getCurrentProfile();
        // If the activity already has a real uid, the profile only contributes when it is the same
        // user, and the larger day counts win. Otherwise the profile's id and counts replace the
        // activity values whole. For example, activity uid 0 with profile id 20001 sends mid
        // 20001.
        if (profile != null) {
            if (uid > 10000) {
                if (uid == profile.userId) {
                    registerDays = Math.max(profile.registerDays, registerDays);
                    loginDays = Math.max(profile.loginDays, loginDays);
                }
            } else {
                uid = profile.userId;
                registerDays = profile.registerDays;
                loginDays = profile.loginDays;
            }
        }
        // mid, rd and ld are sent only for ids above 10000, and negative day counts are left out.
        if (uid > 10000) {
            json.put("mid", uid);
            if (registerDays >= 0) {
                json.put("rd", registerDays);
            }
            if (loginDays >= 0) {
                json.put("ld", loginDays);
            }
        }
        return json;
    }

    /**
     * This posts on the calling thread, only while the exit event is enabled (never before privacy
     * consent). The pa array is [launch count, total run time s, run time s], with milliseconds
     * divided down. For example, trt=65000 gives 65.
     */
    public static void reportExitEvent() {
        if (!EventReporter.isEnabled(EVENT_EXIT)) {
            return;
        }
        try {
            JSONObject json = getReportJson(EVENT_EXIT);
            JSONObject stats = GameStatistics.getCurStatistics();
            if (stats != null) {
                JSONArray pa = new JSONArray();
                // Missing counters default to 1 launch and 0 ms of run time.
                pa.put(stats.optLong("lc", 1));
                pa.put(stats.optLong("trt", 0) / 1000);
                pa.put(stats.optLong("rt", 0) / 1000);
                json.put("pa", pa);
            }
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Report Launch/Exit Event Request  => " + json.toString());
            }
            String result = HttpUtils.doPost(Hosts.getEventReportUrl(), 3000, 5000, true, json);
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Report Launch/Exit Event Response => " + result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Report Launch/Exit Error => " + e, e);
        }
    }

    public static void reportAdEvent(int adType, int event, int providerId, String adId, Map<String, String> params) {
        // Only events 0, 1, 3, 4 and 6 (launch, fail, show, click, reward) are reported, and every
        // other event is dropped without a trace.
        if (event != 0 && event != 1 && event != 3 && event != 4 && event != 6) {
            return;
        }
        long code = 0;
        long ecpm = 0;
        long adPosTag = 0;
        String msg = null;
        if (params != null && !params.isEmpty()) {
            adPosTag = StrUtils.getLong(params.get("adPosTag"));
            code = StrUtils.getLong(params.get("code"));
            ecpm = StrUtils.getLong(params.get("ecpm"));
            msg = params.get("msg");
        }
        // The pa order is fixed at [adType, providerId, adPosTag, code, ecpm, adId, msg].
        // Missing params become 0, and a missing msg becomes an empty string.
        JSONArray pa = new JSONArray();
        pa.put(adType);
        pa.put(providerId);
        pa.put(adPosTag);
        pa.put(code);
        pa.put(ecpm);
        pa.put(adId);
        pa.put(msg != null ? msg : "");
        // For example, event 3 becomes id 203, which reportNow checks against the disabled list
        // before sending.
        Reporter.reportNow(EVENT_AD + event, pa);
    }

    /**
     * Each shorter overload passes null for the slots it lacks, and null slots are left out of the
     * map.
     */
    public static Map<String, String> getAdEventParams(Integer adPosTag) {
        return getAdEventParams(adPosTag, null, null, null);
    }

    public static Map<String, String> getAdEventParams(Integer adPosTag, Integer ecpm) {
        return getAdEventParams(adPosTag, null, ecpm, null);
    }

    /**
     * Chosen over the two-Integer overload by the String second argument, so a code with a msg
     * carries no adPosTag.
     */
    public static Map<String, String> getAdEventParams(Integer code, String msg) {
        return getAdEventParams(null, code, null, msg);
    }

    public static Map<String, String> getAdEventParams(Integer adPosTag, Integer code, String msg) {
        return getAdEventParams(adPosTag, code, null, msg);
    }

    public static Map<String, String> getAdEventParams(Integer adPosTag, Integer code, Integer ecpm, String msg) {
        // With no adPosTag, code or msg, null is returned, which reportAdEvent treats like an
        // empty map.
        if (adPosTag == null && code == null && StrUtils.isEmpty(msg)) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        if (adPosTag != null) {
            params.put("adPosTag", adPosTag.toString());
        }
        if (code != null) {
            params.put("code", code.toString());
        }
        if (ecpm != null) {
            params.put("ecpm", ecpm.toString());
        }
        if (StrUtils.isNotEmpty(msg)) {
            // The message is cut to at most 96 characters before it goes into the pa array.
            params.put("msg", StrUtils.trimToMaxLength(msg, 96));
        }
        return params;
    }
}
