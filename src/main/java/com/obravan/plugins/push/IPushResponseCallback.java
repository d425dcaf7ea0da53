package com.obravan.plugins.push;

/**
 * Server reply to a push token update (PushHelper.updateToken), on the worker thread.
 */
public interface IPushResponseCallback {
    /**
     * Not on the UI thread; post there before touching views.
     */
    void onResponse(String response);
}
