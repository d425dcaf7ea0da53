/*
 * Logs each payment's start and end and forwards them to AnalyticsManager with the order id, item
 * id, amount, a fixed CNY currency and the gateway id as text.
 */
package com.obravan.payment;

import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.plugins.analytics.AnalyticsManager;

/**
 * Hands payment start and end to the analytics providers.
 */
public class PaymentLogger {
    private static final String TAG = "ENJOY_PAY";
    private static final String CURRENCY = "CNY";

    public static void logPayStart(GameActivity activity, OrderInfo order, String channelId, int gatewayId) {
        Log.d(TAG, "Pay Start => " + channelId + " : " + gatewayId + " : " + order);
        // channelId only reaches the log line, not the analytics call.
        AnalyticsManager.getInstance().onPaymentStart(activity, order.orderId, order.itemId,
                order.payAmount, CURRENCY, String.valueOf(gatewayId), 0);
    }

    /**
     * @param result 0 paid, 1 not paid, 2 failed
     */
    public static void logPayEnd(GameActivity activity, OrderInfo order, int gatewayId, String channelId, int result) {
        Log.d(TAG, "Pay End => " + channelId + " : " + gatewayId + " : " + result + " : " + order);
        // Unlike logPayStart, the result goes to analytics as the last argument.
        AnalyticsManager.getInstance().onPaymentEnd(activity, order.orderId, order.itemId,
                order.payAmount, CURRENCY, String.valueOf(gatewayId), 1, result);
    }
}
