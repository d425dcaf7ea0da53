package com.obravan.payment;

import android.content.Context;
import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

/**
 * Optional early set-up of a gateway (PAYMENT.GATEWAY[].INIT_CLASS), run from the application
 * and activity start before any gateway is created.
 */
public interface IPaymentGatewayInitializer {
    void setConfig(JSONObject config);

    /**
     * Called from the application's attachBaseContext, which Android runs before onCreate, so the
     * application is not created yet.
     */
    void onApplicationAttachBaseContext(GameApplication app, Context base);

    void onApplicationCreate(GameApplication app);

    void onActivityCreate(GameActivity activity, Bundle savedInstanceState);
}
