/*
 * Declares the whole surface a channel account provider receives, grouped as application
 * lifecycle, activity lifecycle and results, login and exit flow, and optional features such as
 * sharing, user binding, updates and real-name checks. The interface holds no state.
 * AccountProvider gives every method except getId a default, so an implementation can extend it
 * instead of writing each one. Many calls return an int, boolean, String or object rather than
 * void, so the provider's answer goes back to its caller.
 */
package com.obravan.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;

import java.util.Map;

import org.json.JSONObject;

/**
 * Contract of an account provider: AccountManager forwards every application, activity and account
 * call to the one provider named by ACCOUNT.CLASS in obravan.json.
 */
public interface IAccountProvider {

    /**
     * Provider id; Api.validate picks the credential layout by it.
     */
    int getId();

    // Application
    void onApplicationAttachBaseContext(GameApplication app, Context base, JSONObject entry);

    /**
     * AccountProvider leaves this and the other application hooks except attach empty, so an
     * override that skips super loses nothing there.
     */
    void onApplicationCreate(GameApplication app);

    void onApplicationLowMemory(GameApplication app);

    void onApplicationTrimMemory(GameApplication app, int level);

    void onApplicationConfigurationChanged(GameApplication app, Configuration newConfig);

    /**
     * The CONFIG object of the ACCOUNT block (null when absent).
     */
    JSONObject getConfig();

    // Activity
    Context onActivityAttachBaseContext(GameActivity activity, Context newBase);

    void onActivityCreate(GameActivity activity, Bundle savedInstanceState);

    void onActivityRestart(GameActivity activity, boolean firstForeground, long duration);

    void onActivityStart(GameActivity activity);

    void onActivityStop(GameActivity activity);

    void onActivityResume(GameActivity activity);

    void onActivityPause(GameActivity activity);

    void onActivityDestroy(GameActivity activity);

    void onNewIntent(GameActivity activity, Intent intent);

    void onWindowFocusChanged(GameActivity activity, boolean hasFocus);

    void onAttachedToWindow(GameActivity activity);

    void onActivityResult(GameActivity activity, int requestCode, int resultCode, Intent data);

    void onActivityConfigurationChanged(GameActivity activity, Configuration newConfig);

    void onActivitySaveInstanceState(GameActivity activity, Bundle outState);

    void onActivityRestoreInstanceState(GameActivity activity, Bundle savedInstanceState);

    boolean onActivityBackPressed(GameActivity activity);

    void onActivityRequestPermissionsResult(GameActivity activity, int requestCode, String[] permissions, int[] grantResults);

    // Flow
    void onPermissionRequested();

    /**
     * Answered through callback rather than a return value, so the reply may arrive after this
     * method returns; AccountProvider replies at once with onExit(false).
     */
    void doGameExit(GameActivity activity, IExitCallback callback);

    int cleanUp();

    /**
     * In AccountProvider this sends the credentials startLogin stored, so an implementation that
     * overrides only one of the pair must keep that hand-off.
     */
    void doValidate(GameActivity activity);

    void startLogin(GameActivity activity, String uid, String userName, String token, int loginType);

    void startGameCenter(GameActivity activity);

    int onUserAgreeProtocol(GameActivity activity, String referName);

    int logout(GameActivity activity, String flag);

    int unregisterAccount(GameActivity activity, int type, String mid, String uname, String extParam);

    /**
     * Gets the validation outcome with the raw responseCode and headers; AccountProvider ignores
     * them and returns 0.
     */
    int onUserValidated(GameActivity activity, boolean success, int responseCode, Map<String, Object> headers);

    /**
     * May return null; AccountProvider always does.
     */
    AccountInfo getSDKAccountInfo();

    // Features
    void share(String type, String title, String description, String url, String extraInfo);

    void callExtendInfoSubmit(GameActivity activity, String cpUid, String sdkUid, String sessionId, String userName, String param1, String param2);

    void reportUserInfo(GameActivity activity, String userParams);

    boolean isMoreGamesEnabled();

    void viewMoreGames(GameActivity activity);

    int isUserBindEnabled(GameActivity activity, String extParam);

    /**
     * Nullable String result; AccountProvider returns null.
     */
    String queryUserBindStatus(GameActivity activity, String flag);

    int launchUserBind(GameActivity activity, String bindType, String extParam);

    void checkForUpdate(GameActivity activity);

    /**
     * AccountProvider answers -1 here and from startRealNameAuth.
     */
    int checkRealNameAuth(GameActivity activity, String extParam);

    int startRealNameAuth(GameActivity activity, String extParam);

    /**
     * AccountProvider returns 0 for any event and ignores data.
     */
    int reportEvent(GameActivity activity, int type, int event, JSONObject data);
}
