/*
 * Loads analytics settings from the "CONFIG" object at application start, pre-initializes
 * UMConfigure, then fully initializes it once and forwards events to BWEP.actionTrack. With
 * AUTO_INIT true, full init runs on async preload or activity create, whichever comes first. With
 * AUTO_INIT false, it runs there only if an "init_ever" flag was saved in the "mzc_info"
 * preferences on an earlier run. A direct init(Activity) call initializes and saves that flag, so
 * later launches initialize on their own. Every event call is dropped until initSdks has run, and
 * the static reportEvent reaches the provider through _instance.
 */
package com.obravan.plugins.analytics.provider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.b.w.ep.BWEP;
import com.obravan.app.GameApplication;
import com.obravan.plugins.analytics.AnalyticsProvider;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.StrUtils;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MZCProvider extends AnalyticsProvider {

    private static final String TAG = "ENJOY_MZC";

    /**
     * Set only at the end of a successful onApplicationCreate; static reportEvent treats null as
     * not ready.
     */
    private static MZCProvider _instance = null;

    private String appId = "";

    private static String cpId = "";

    /**
     * Defaults to true, both here and when AUTO_INIT is absent from the config.
     */
    private boolean autoInit = true;

    /**
     * Read from preferences only in manual mode, once at application create. It stays false for
     * the rest of the process even after init(Activity) saves the flag, so that save repeats on
     * every init call in this run.
     */
    private boolean isInitEver = false;

    /**
     * Guarded by the synchronized initSdks; isNotReady reads it to gate every event method.
     */
    private boolean isSdksInit = false;

    @Override
    public void onApplicationCreate(Application app, JSONObject config) {
        super.onApplicationCreate(app, config);

        try {
            // A missing "CONFIG" object or "UM_APP_ID" string throws JSONException, which is
            // rethrown below, so application create fails and _instance is never set.
            JSONObject params = config.getJSONObject("CONFIG");
            this.appId = params.getString("UM_APP_ID");
            this.autoInit = params.optBoolean("AUTO_INIT", true);
            if (!this.autoInit) {
                this.isInitEver = isInitEver(app);
            }

            cpId = BaseUtils.getCPID(app);

            // preInit runs here with the same appId and cpId that initSdks later passes to
            // UMConfigure.init.
            UMConfigure.preInit(app, this.appId, cpId);

            Log.d(TAG, "BWEP Analytics preInit => AppId : " + this.appId + " cpid : " + cpId + " autoInit : " + this.autoInit + " initEver : " + this.isInitEver);

        } catch (Exception e) {
            // Wraps any config or pre-init failure so the failure propagates to the caller of
            // onApplicationCreate instead of leaving a half-configured provider.
            throw new IllegalArgumentException("BWEP Analytics Provider Config Error!", e);
        }

        _instance = this;
    }

    @Override
    public void onPreloadAsync() {
        // Same gate as onActivityCreate; whichever runs first performs the init, and the flag in
        // initSdks turns the second call into a no-op.
        if (this.autoInit) {
            this.initSdks();
        } else {
            if (this.isInitEver) {
                this.initSdks();
            }
        }
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        if (this.autoInit) {
            this.init(activity);
        } else {
            if (this.isInitEver) {
                this.init(activity);
            }
        }
    }

    /**
     * Synchronized so the check and the set of isSdksInit happen together when preload and
     * activity callbacks run on different threads.
     */
    private synchronized void initSdks() {
        if (this.isSdksInit) {
            return;
        }

        // Submits a granted policy result before init on every initialization path.
        UMConfigure.submitPolicyGrantResult(GameApplication.getInstance(), true);
        UMConfigure.init(GameApplication.getInstance(), this.appId, cpId, UMConfigure.DEVICE_TYPE_PHONE, null);

        Log.d(TAG, "BWEP Analytics Umeng Initialized => " + this.appId + " : " + cpId);

        this.isSdksInit = true;
    }

    @Override
    public void init(Activity activity) {
        initSdks();

        // In auto mode nothing is stored; in manual mode a first explicit init persists the flag
        // so the next launch initializes during preload.
        if (!this.autoInit && !this.isInitEver) {
            SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("mzc_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("init_ever", true);
            // apply() writes asynchronously and does not report failure.
            editor.apply();
        }
    }

    private boolean isInitEver(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("mzc_info", Context.MODE_PRIVATE);
        return prefs.getBoolean("init_ever", false);
    }

    private boolean isNotReady() {
        return !this.isSdksInit;
    }

    @Override
    public void onEvent(Activity currentActivity, String eventName) {
        // Events before initialization or with an empty name are discarded, not queued.
        if (this.isNotReady() || StrUtils.isEmpty(eventName)) {
            return;
        }

        Log.d(TAG, "BWEP Analytics onEvent => " + eventName);
        BWEP.actionTrack(eventName,"1",null);
    }

    @Override
    public void onEvent(Activity currentActivity, String eventName, String value) {
        if (this.isNotReady() || StrUtils.isEmpty(eventName)) {
            return;
        }

        Log.d(TAG, "BWEP Analytics onEvent => " + eventName + " = " + value);

        Map<String,Object> map = null;
        // A non-empty value is sent as a one-entry map under the key "param"; an empty or null
        // value sends a null map.
        if (StrUtils.isNotEmpty(value)) {
            map = new HashMap<>();
            map.put("param",value);

            try{
                JSONObject params = new JSONObject();
                params.put(value,"");
            }catch (Exception e){
                Log.e(TAG, "BWEP Analytics onEvent Error.", e);
            }

        }
        BWEP.actionTrack(eventName,"1",map);
    }

    @Override
    public void onEvent(Activity currentActivity, String eventName, Map<String, Object> params) {
        // The caller's map is passed through as given, with no copy or null check.
        if (this.isNotReady() || StrUtils.isEmpty(eventName)) {
            return;
        }
        BWEP.actionTrack(eventName,"1",params);
    }

    @Override
    public void onAccountSignIn(String accountId, String accountName) {
        // Sign-in and sign-out only log once ready; no data is sent to BWEP.
        if (this.isNotReady()) {
            return;
        }


        Log.d(TAG, "BWEP Analytics onAccountSignIn => " + accountId + " : " + accountName);
    }

    @Override
    public void onAccountSignOut() {
        if (this.isNotReady()) {
            return;
        }

        Log.d(TAG, "BWEP Analytics onAccountSignOut.");
    }

    /**
     * Returns 0 without sending when no provider exists or initialization hasn't run, and 1 after
     * handing the event to BWEP.
     */
    public static int reportEvent(String eventName, JSONObject params) {
        if (_instance == null || _instance.isNotReady()) {
            Log.w(TAG, "BWEP Analytics is not ready.");
            return 0;
        }

        Log.d(TAG, "BWEP Analytics ReportEvent => " + eventName + " : " + params);

        Map<String, Object> map = null;
        // Each JSON value is read with getString, so {"level":3} becomes the map {"level":"3"}. If
        // a read throws, the entries copied so far are still sent.
        if (params != null) {
            try {
                map = new HashMap<String, Object>();

                Iterator<String> it = params.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    map.put(key, params.getString(key));
                }
            } catch (Exception e) {
                Log.d(TAG, "BWEP Analytics reportEvent error.", e);
            }
        }
        BWEP.actionTrack(eventName,"1",map);
        return 1;
    }
}
