/*
 * Holds the process-wide switch for event reporting and sends event JSON to the report host.
 * initReporter decides once whether reporting is on. It reads the EVENT_REPORT flag from the app
 * config first, then, if the local extra config has a report section, lets that section decide,
 * and that section may also list disabled event ids. isEnabled answers per event id for callers,
 * and reportSync hands the POST to App.executeInQueue. Until initReporter has run, _enabled is
 * false, so every event is refused and dropped.
 */
package com.obravan.report;

import android.util.Log;

import com.obravan.app.App;
import com.obravan.config.ConfigManager;
import com.obravan.config.ExConfigUpdater;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventReporter {

    private static final String TAG = "ENJOY_REPORT";

    private static boolean _isInit = false;
    private static boolean _enabled = false;
    /**
     * A null set means no event is disabled. It is only assigned when reporting is enabled and the
     * whole list parses.
     */
    private static Set<Integer> _disabledEvents;

    /**
     * This drops input silently when reporting is off or the json is null, but it does not check
     * per-event ids. Callers in Reporter test isEnabled before building the json.
     */
    static void reportSync(JSONObject json) {
        if (!_enabled || json == null) {
            return;
        }
        App.executeInQueue(() -> {
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Report Event => " + json);
            }
            String result = HttpUtils.doPost(Hosts.getEventReportUrl(), 3000, 5000, true, json);
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Report Event Response => " + result);
            }
        });
    }

    public static synchronized void initReporter() {
        if (_isInit) {
            return;
        }
        // The flag is set before any config is read, so each later call returns at once even if
        // this pass found nothing usable.
        _isInit = true;
        _enabled = ConfigManager.getConfig().optBoolean("EVENT_REPORT");
        JSONObject config = ExConfigUpdater.getLocalConfig();
        if (config != null) {
            JSONObject reportCfg = config.optJSONObject("report");
            if (reportCfg != null) {
                // A report section overrides the EVENT_REPORT flag completely. Reporting is on
                // only when enabled is exactly 1, and a missing value means off.
                _enabled = (reportCfg.optInt("enabled", 0) == 1);
                if (_enabled) {
                    JSONArray events = reportCfg.optJSONArray("de");
                    if (events != null && events.length() > 0) {
                        // If an element is not an int, getInt throws and the partial set is thrown
                        // away. Reporting stays on with no events disabled.
                        try {
                            Set<Integer> de = new HashSet<>();
                            for (int i = 0; i < events.length(); i++) {
                                de.add(events.getInt(i));
                            }
                            _disabledEvents = de;
                        } catch (Exception e) {
                            Log.e(TAG, "Report Config Error => " + e, e);
                        }
                    }
                }
            }
        }
        Log.d(TAG, "Report Enabled => " + _enabled);
    }

    /**
     * Returns false for every id until initReporter enables reporting. For example, with de [3]
     * only event 3 is refused.
     */
    public static synchronized boolean isEnabled(int eventId) {
        if (!_enabled) {
            return false;
        }
        return _disabledEvents == null || !_disabledEvents.contains(eventId);
    }
}
