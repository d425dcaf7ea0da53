/*
 * Contract each analytics provider implements, so that AnalyticsManager can build it from config
 * by reflection and forward lifecycle, event, economy, level, error, account and payment calls to
 * it. The manager calls onApplicationCreate with the provider's own config entry right after
 * construction, before adding it to the list that every other call goes through.
 */
package com.obravan.plugins.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

public interface IAnalyticsProvider {
    /**
     * AnalyticsManager calls this at most once per provider, on the first init made while it is
     * active.
     */
    void init(Activity activity);

    void onPreloadAsync();

    /**
     * Receives this provider's own entry from the PROVIDERS array, including its CLASS key.
     */
    void onApplicationCreate(Application context, JSONObject config);

    void onActivityCreate(Activity activity, Bundle savedInstanceState);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onAppExit(Activity activity);

    void onEvent(Activity activity, String eventId);

    void onEvent(Activity activity, String eventId, String param);

    void onEvent(Activity activity, String eventId, Map<String, Object> params);

    void bonus(Activity activity, String bonusId, int quantity, float revenue, int currency);

    ///消耗道具
    void use(Activity activity, String item, int amount, float price);

    //单位货币购买
    void buy(Activity activity, String itemId, int itemCount, float price);

    void startLevel(Activity activity, String level);

    void finishLevel(Activity activity, String level);

    void failLevel(Activity activity, String level);

    //异常上报
    void reportError(Application context, String error);

    //账号系统
    void onAccountSignIn(String accountId, String type);

    void onAccountSignOut();

    void onPaymentStart(Activity activity, String orderId, String productId, double price, String currencyCode, String provider, int status);

    void onPaymentEnd(Activity activity, String orderId, String productId, double price, String currencyCode, String provider, int quantity, int status);

    /**
     * Return null when there is nothing to give; the manager stops at the first non-null result.
     */
    String getConversionData(Activity activity);
}
