package com.obravan.payment;

import android.content.Intent;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;

import org.json.JSONObject;

/**
 * A payment channel named by PAYMENT.GATEWAY[].CLASS. PaymentManager creates it only when
 * isPaymentGatewayAvailable says so, then calls init; startPay answers through
 * cb.onFinished(status, getID(), order).
 */
public interface IPaymentGateway {
    /**
     * Called before init with the gateway's config row. When it returns false, the gateway gets no
     * init.
     */
    boolean isPaymentGatewayAvailable(JSONObject config);

    /**
     * @param type 1 SMS, 2 online (the row's TYPE)
     */
    void init(GameApplication app, GameActivity activity, int type, JSONObject config, IPaymentCallback cb);

    int getID();

    /**
     * 1 SMS, 2 online.
     */
    int getType();

    int getPayConfirmMode();

    int checkPayCode(String payCode);

    /**
     * The result comes only through the callback given to init.
     */
    void startPay(OrderInfo order);

    void exit();

    void exitWithUI(IExitCallback callback);

    void onPause();

    void onResume();

    void onNewIntent(Intent intent);

    void onAttachedToWindow();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
