/*
 * Fans analytics calls out to a set of providers chosen by app config. onApplicationCreate reads
 * the ANALYTICS.PROVIDERS array, builds each named class by reflection and hands it its own config
 * entry. _isActive turns on only if that whole pass succeeds with at least one provider. Every
 * later method returns at once while inactive; otherwise it calls the same method on each provider
 * in config order, with no catch, so a provider that throws stops the ones after it.
 * getConversionData is the one query, returning the first non-null answer.
 */
package com.obravan.plugins.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.obravan.config.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsManager {
    final static private String TAG = "ENJOY_GAME";
    /**
     * Eagerly built single instance shared by all callers; getInstance never returns null.
     */
    private final static AnalyticsManager _instance = new AnalyticsManager();
    /**
     * Stays false when the ANALYTICS section is absent, the list is empty or setup throws; every
     * dispatch method checks it first.
     */
    private boolean _isActive = false;
    private final List<IAnalyticsProvider> _PROVIDERS = new ArrayList<>();
    /**
     * Lets init reach the providers once for the life of this instance, however many activities
     * call it.
     */
    private boolean isInit = false;

    public static AnalyticsManager getInstance() {
        return _instance;
    }

    public void onApplicationCreate(Application context) {
        try {
            JSONObject config = ConfigManager.getConfig(context);
            // A missing section is only logged and leaves the manager inactive.
            if (!config.has("ANALYTICS")) {
                Log.w(TAG, "No ANALYTICS Provider Defined.");
                return;
            }
            // Expected shape: an ANALYTICS object holding a PROVIDERS array of objects, each with
            // a CLASS string plus its own settings; a missing key throws JSONException, which the
            // catch below logs.
            JSONArray providers = config.getJSONObject("ANALYTICS").getJSONArray("PROVIDERS");
            int count = providers.length();
            for (int i = 0; i < count; i++) {
                JSONObject provider = providers.getJSONObject(i);

                String providerClass = provider.getString("CLASS");
                Log.d(TAG, "Analytics Provider Initializing => " + providerClass);

                // The named class needs an accessible no-argument constructor and must implement
                // IAnalyticsProvider; otherwise the exception ends setup at this entry.
                IAnalyticsProvider instance = (IAnalyticsProvider) Class.forName(providerClass).newInstance();
                // Each provider gets only its own array entry, so any extra keys there are its
                // private settings.
                instance.onApplicationCreate(context, provider);
                _PROVIDERS.add(instance);
            }

            // Reached only if every entry loaded; e.g. with two entries whose second class is
            // missing, the first stays in the list but _isActive stays false, so nothing is
            // dispatched to it.
            _isActive = _PROVIDERS.size() > 0;
        } catch (Exception e) {
            Log.e(TAG, "Analytics Config Error => " + e, e);
        }
    }

    public void onPreloadAsync() {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.onPreloadAsync();
        }
    }

    public void init(Activity activity) {
        if (!_isActive) return;
        // Checked after the active test, so calls made while inactive do not use up the single
        // init.
        if (isInit) {
            return;
        }
        isInit = true;

        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.init(activity);
        }
    }

    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.onActivityCreate(activity, savedInstanceState);
        }
    }

    public void onActivityResume(Activity activity) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.onActivityResume(activity);
        }
    }

    public void onActivityPause(Activity activity) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.onActivityPause(activity);
        }
    }

    public void onAppExit(Activity activity) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.onAppExit(activity);
        }
    }


    public void onEvent(Activity activity, String eventId) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.onEvent(activity, eventId);
        }
    }

    public void onEvent(Activity activity, String eventId, String param) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.onEvent(activity, eventId, param);
        }
    }

    /**
     * The params map is handed on as is to every provider in turn.
     */
    public void onEvent(Activity activity, String eventId, Map<String, Object> params) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.onEvent(activity, eventId, params);
        }
    }

    public void bonus(Activity activity, String bonusId, int quantity, float revenue, int currency) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.bonus(activity, bonusId, quantity, revenue, currency);
        }
    }

    public void use(Activity activity, String item, int amount, float price) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.use(activity, item, amount, price);
        }
    }

    public void buy(Activity activity, String itemId, int itemCount, float price) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.buy(activity, itemId, itemCount, price);
        }
    }

    public void startLevel(Activity activity, String level) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.startLevel(activity, level);
        }
    }

    public void finishLevel(Activity activity, String level) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.finishLevel(activity, level);
        }
    }

    public void failLevel(Activity activity, String level) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.failLevel(activity, level);
        }
    }

    public void reportError(Application context, String error) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.reportError(context, error);
        }
    }

    public void onAccountSignIn(String accountId, String type) {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.onAccountSignIn(accountId, type);
        }
    }

    public void onAccountSignOut() {
        if (!_isActive) return;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            provider.onAccountSignOut();
        }
    }

    /**
     * provider is a plain string passed through to each provider, which is why the loop variable
     * is named _provider here.
     */
    public void onPaymentStart(Activity activity, String orderId, String productId, double price, String currencyCode, String provider, int status) {
        if (!_isActive) return;
        for (IAnalyticsProvider _provider : _PROVIDERS) {
            _provider.onPaymentStart(activity, orderId, productId, price, currencyCode, provider, status);
        }
    }

    public void onPaymentEnd(Activity activity, String orderId, String productId, double price, String currencyCode, String provider, int quantity, int status) {
        if (!_isActive) return;
        for (IAnalyticsProvider _provider : _PROVIDERS) {
            _provider.onPaymentEnd(activity, orderId, productId, price, currencyCode, provider, quantity, status);
        }
    }

    /**
     * Asks providers in config order and returns the first non-null data; returns null when
     * inactive or when no provider has any.
     */
    public String getConversionData(Activity activity) {
        if (!_isActive) return null;
        for (IAnalyticsProvider provider : _PROVIDERS) {
            String data = provider.getConversionData(activity);
            if (data != null) {
                return data;
            }
        }
        return null;
    }

}
