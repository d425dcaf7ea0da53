package com.b.w.ep.user;

/** Result of the EP pre-login. */
public interface LoginCallback {
    /**
     * BWEP calls this before it fetches the personalized config and flushes pending events.
     */
    void onLoginSuccess();

    void onLoginFailed();
}
