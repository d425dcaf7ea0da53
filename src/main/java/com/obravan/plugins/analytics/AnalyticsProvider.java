/*
 * No-op base for analytics providers: every callback does nothing, except onApplicationCreate,
 * which keeps the config entry the manager passes in for getConfig to return. Subclasses override
 * just the callbacks they need and read their own settings through getConfig.
 */
package com.obravan.plugins.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

public class AnalyticsProvider implements IAnalyticsProvider {

    /**
     * Set by onApplicationCreate and null before that call.
     */
    private JSONObject _config;

    /**
     * AnalyticsManager creates providers with Class.newInstance, which needs an accessible
     * no-argument constructor like this one.
     */
    public AnalyticsProvider() {
    }

    @Override
    public void onApplicationCreate(Application context, JSONObject config){
        // Overrides should call super, or getConfig will keep returning null.
        _config = config;
    }
    @Override
    public void onPreloadAsync(){}
    @Override
    public void init(Activity activity){}
    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState){}
    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityPause(Activity activity){
    }

    @Override
    public void onAppExit(Activity activity) {
    }

    @Override
    public void onEvent(Activity activity, String eventId) {
    }

    @Override
    public void onEvent(Activity activity, String eventId, String param) {
    }

    @Override
    public void onEvent(Activity activity, String eventId, Map<String, Object> params) {
    }

    @Override
    public void bonus(Activity activity, String bonusId, int quantity, float revenue, int currency) {
    }

    @Override
    public void use(Activity activity, String item, int amount, float price) {
    }

    @Override
    public void buy(Activity activity, String itemId, int itemCount, float price) {
    }

    @Override
    public void startLevel(Activity activity, String level) {
    }

    @Override
    public void finishLevel(Activity activity, String level) {
    }

    @Override
    public void failLevel(Activity activity, String level) {
    }

    @Override
    public void reportError(Application context, String error) {
    }

    @Override
    public void onAccountSignIn(String accountId, String type) {
    }

    @Override
    public void onAccountSignOut() {
    }

    @Override
    public void onPaymentStart(Activity activity, String orderId, String productId, double price, String currencyCode, String provider, int status) {}

    @Override
    public void onPaymentEnd(Activity activity, String orderId, String productId, double price, String currencyCode, String provider, int quantity, int status) {}

    @Override
    public String getConversionData(Activity activity) {
        // Null means no data, so AnalyticsManager moves on to the next provider.
        return null;
    }

    public JSONObject getConfig() {
        return _config;
    }
}
