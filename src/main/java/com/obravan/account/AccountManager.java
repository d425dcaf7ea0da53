/*
 * Routes the game's application, activity, flow and feature hooks to one IAccountProvider held in
 * a field of a single instance. The field changes only in onApplicationAttachBaseContext, which
 * loads the named class by reflection and hands it the config entry. After that, each hook method
 * passes its arguments straight to the current provider and returns its answer unchanged, so
 * results and codes come from the provider. isGuestMode is the only method that answers without
 * the provider, from the stored user mode.
 */
package com.obravan.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;
import com.obravan.config.ConfigManager;
import com.obravan.sdk.common.utils.BaseUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Forwards application, activity and account calls to the one provider named by ACCOUNT.CLASS in
 * obravan.json. Without an ACCOUNT block (or when it cannot be loaded) every call answers the
 * AccountProvider default, so validation runs in guest mode (999).
 */
public class AccountManager {
    /**
     * Log tag of the three log lines in onApplicationAttachBaseContext.
     */
    private static final String TAG = "ENJOY_GAME";

    /**
     * Built when the class loads; getInstance always returns this one object.
     */
    private static final AccountManager _instance = new AccountManager();

    /**
     * Not final, because a configured provider replaces it. Only getId is overridden; each other
     * call gets the AccountProvider base behaviour.
     */
    private IAccountProvider _provider = new AccountProvider() {
        @Override
        public int getId() {
            return 999;
        }
    };

    public static AccountManager getInstance() {
        return _instance;
    }

    // ---- Application ----

    /**
     * The first call GameApplication makes: loads the provider and hands it the ACCOUNT block.
     */
    public void onApplicationAttachBaseContext(GameApplication app, Context base) {
        // Any exception, from an absent CLASS to a failing provider hook, is logged and leaves the
        // current provider in place.
        try {
            JSONObject entry = ConfigManager.getConfig(base).optJSONObject("ACCOUNT");
            if (entry == null) {
                Log.w(TAG, "No Account Provider Defined.");
                return;
            }

            // getString throws when CLASS is absent, which ends in the catch with the default
            // provider kept.
            final String className = entry.getString("CLASS");
            // The class needs a public no-arg constructor and must implement IAccountProvider;
            // on any error the default provider stays.
            IAccountProvider provider = (IAccountProvider) Class.forName(className).newInstance();
            // Called before the swap, so if this hook throws, the new provider is dropped and the
            // default stays.
            provider.onApplicationAttachBaseContext(app, base, entry);
            // Assigned last, so later calls reach only a provider whose attach hook has finished.
            _provider = provider;
            Log.d(TAG, "Account Provider Initialized => " + className);
        } catch (Exception e) {
            Log.e(TAG, "Account Config Error => " + e, e);
        }
    }

    public void onApplicationCreate(GameApplication app) {
        // Calls made before onApplicationAttachBaseContext, or after it failed, reach the default
        // provider.
        _provider.onApplicationCreate(app);
    }

    public void onApplicationLowMemory(GameApplication app) {
        _provider.onApplicationLowMemory(app);
    }

    public void onApplicationTrimMemory(GameApplication app, int level) {
        _provider.onApplicationTrimMemory(app, level);
    }

    public void onApplicationConfigurationChanged(GameApplication app, Configuration newConfig) {
        _provider.onApplicationConfigurationChanged(app, newConfig);
    }

    // ---- Activity ----

    /**
     * Runs before the activity's super.attachBaseContext; null keeps newBase.
     */
    public Context onActivityAttachBaseContext(GameActivity activity, Context newBase) {
        // The returned context is the provider's answer as is; a provider that returns newBase
        // changes nothing.
        return _provider.onActivityAttachBaseContext(activity, newBase);
    }

    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
        _provider.onActivityCreate(activity, savedInstanceState);
    }

    public void onActivityRestart(GameActivity activity, boolean firstForeground, long duration) {
        _provider.onActivityRestart(activity, firstForeground, duration);
    }

    public void onActivityStart(GameActivity activity) {
        _provider.onActivityStart(activity);
    }

    public void onActivityStop(GameActivity activity) {
        _provider.onActivityStop(activity);
    }

    public void onActivityResume(GameActivity activity) {
        _provider.onActivityResume(activity);
    }

    public void onActivityPause(GameActivity activity) {
        _provider.onActivityPause(activity);
    }

    public void onActivityDestroy(GameActivity activity) {
        _provider.onActivityDestroy(activity);
    }

    public void onNewIntent(GameActivity activity, Intent intent) {
        _provider.onNewIntent(activity, intent);
    }

    public void onWindowFocusChanged(GameActivity activity, boolean hasFocus) {
        _provider.onWindowFocusChanged(activity, hasFocus);
    }

    public void onAttachedToWindow(GameActivity activity) {
        _provider.onAttachedToWindow(activity);
    }

    public void onActivityResult(GameActivity activity, int requestCode, int resultCode, Intent data) {
        // Every activity result reaches the provider whatever its requestCode, so the provider has
        // to tell its own requests apart.
        _provider.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onActivityConfigurationChanged(GameActivity activity, Configuration newConfig) {
        _provider.onActivityConfigurationChanged(activity, newConfig);
    }

    public void onActivitySaveInstanceState(GameActivity activity, Bundle outState) {
        _provider.onActivitySaveInstanceState(activity, outState);
    }

    public void onActivityRestoreInstanceState(GameActivity activity, Bundle savedInstanceState) {
        _provider.onActivityRestoreInstanceState(activity, savedInstanceState);
    }

    public boolean onActivityBackPressed(GameActivity activity) {
        return _provider.onActivityBackPressed(activity);
    }

    public void onActivityRequestPermissionsResult(GameActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        // As with activity results, every permission answer is passed on, whatever its request
        // code.
        _provider.onActivityRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    // ---- Flow ----

    public void onPermissionRequested() {
        _provider.onPermissionRequested();
    }

    /**
     * The provider must end in callback.onExit or callback.onCancel.
     */
    public void doGameExit(GameActivity activity, IExitCallback callback) {
        // Nothing here calls the callback; the caller hears the outcome only through the provider.
        _provider.doGameExit(activity, callback);
    }

    public int cleanUp() {
        return _provider.cleanUp();
    }

    public void validate(GameActivity activity) {
        // Validation lives in the provider, and this method only calls its doValidate.
        _provider.doValidate(activity);
    }

    public void startLogin(GameActivity activity, String uid, String userName, String token, int loginType) {
        // The credentials pass through untouched, and no null or empty check is made here.
        _provider.startLogin(activity, uid, userName, token, loginType);
    }

    public void startGameCenter(GameActivity activity) {
        _provider.startGameCenter(activity);
    }

    public int onUserAgreeProtocol(GameActivity activity, String referName) {
        return _provider.onUserAgreeProtocol(activity, referName);
    }

    public int logout(GameActivity activity, String flag) {
        // The provider's code comes back unchanged, and no local state is cleared here.
        return _provider.logout(activity, flag);
    }

    public int unregisterAccount(GameActivity activity, int type, String mid, String uname, String extParam) {
        return _provider.unregisterAccount(activity, type, mid, uname, extParam);
    }

    public int onUserValidated(GameActivity activity, boolean success, int responseCode, Map<String, Object> headers) {
        // The same headers map object reaches the provider, so any change the provider makes is
        // visible to the caller.
        return _provider.onUserValidated(activity, success, responseCode, headers);
    }

    public AccountInfo getSDKAccountInfo() {
        // Nothing is cached: each call asks the current provider again, so a provider swap shows
        // at once.
        return _provider.getSDKAccountInfo();
    }

    /**
     * Read fresh from prefs each time, not from the cached BaseUtils.isGuestMode.
     */
    public boolean isGuestMode() {
        // Reads the stored mode instead of asking the provider. 999 is also the value the default
        // provider's getId returns.
        return BaseUtils.getUserMode(GameApplication.getInstance()) == 999;
    }

    // ---- Features ----

    public void share(String type, String title, String description, String url, String extraInfo) {
        _provider.share(type, title, description, url, extraInfo);
    }

    public void callExtendInfoSubmit(GameActivity activity, String cpUid, String sdkUid, String sessionId, String userName, String param1, String param2) {
        _provider.callExtendInfoSubmit(activity, cpUid, sdkUid, sessionId, userName, param1, param2);
    }

    public void reportUserInfo(GameActivity activity, String userParams) {
        _provider.reportUserInfo(activity, userParams);
    }

    public boolean isMoreGamesEnabled() {
        return _provider.isMoreGamesEnabled();
    }

    public void viewMoreGames(GameActivity activity) {
        _provider.viewMoreGames(activity);
    }

    public int isUserBindEnabled(GameActivity activity, String extParam) {
        // The bind and real-name calls return the provider's own codes and strings, unchanged.
        return _provider.isUserBindEnabled(activity, extParam);
    }

    public String queryUserBindStatus(GameActivity activity, String flag) {
        return _provider.queryUserBindStatus(activity, flag);
    }

    public int launchUserBind(GameActivity activity, String bindType, String extParam) {
        return _provider.launchUserBind(activity, bindType, extParam);
    }

    public void checkForUpdate(GameActivity activity) {
        _provider.checkForUpdate(activity);
    }

    public int checkRealNameAuth(GameActivity activity, String extParam) {
        return _provider.checkRealNameAuth(activity, extParam);
    }

    public int startRealNameAuth(GameActivity activity, String extParam) {
        return _provider.startRealNameAuth(activity, extParam);
    }

    public int reportEvent(GameActivity activity, int type, int event, JSONObject data) {
        // data is the caller's JSONObject itself, so the provider sees and may change that same
        // object.
        return _provider.reportEvent(activity, type, event, data);
    }
}
