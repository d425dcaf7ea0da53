/*
 * Gives every IAccountProvider method except getId a working default, so a channel subclass
 * overrides only what it needs. Two pieces of state are shared across calls. The first is the
 * ACCOUNT entry stored at application attach, which getConfig reads. The second is the three
 * credentials that startLogin stores and doValidate later sends to Api.validate together with this
 * provider. doValidate sends whatever startLogin last stored, or three empty strings if it has not
 * run.
 */
package com.obravan.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;
import com.obravan.net.Api;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base account provider: every hook does nothing and every query answers "not handled". Login
 * keeps the game's credentials and validates them with the server in guest mode (999).
 * Subclasses override what their channel needs and call super for the application hooks.
 */
public abstract class AccountProvider implements IAccountProvider {
    /**
     * Null until onApplicationAttachBaseContext runs; getConfig checks for that rather than
     * throwing.
     */
    private JSONObject _entry = null;

    /**
     * Kept by startLogin for doValidate; empty until the game logs in.
     */
    private String _uid = "", _userName = "", _token = "";

    /**
     * Left abstract because it is the one member with no usable default; every concrete subclass
     * must supply its id.
     */
    @Override
    public abstract int getId();

    @Override
    public void onApplicationAttachBaseContext(GameApplication app, Context base, JSONObject entry) {
        // Stored whole so getConfig can read CONFIG later; a subclass that overrides this hook
        // without calling super leaves getConfig returning null.
        _entry = entry;
    }

    @Override
    public void onApplicationCreate(GameApplication app) {
    }

    @Override
    public void onApplicationLowMemory(GameApplication app) {
    }

    @Override
    public void onApplicationTrimMemory(GameApplication app, int level) {
    }

    @Override
    public void onApplicationConfigurationChanged(GameApplication app, Configuration newConfig) {
    }

    @Override
    public JSONObject getConfig() {
        // optJSONObject also returns null when CONFIG is present but not an object, so
        // {"CONFIG":"x"} behaves like a missing key.
        return _entry == null ? null : _entry.optJSONObject("CONFIG");
    }

    /**
     * Null keeps the activity's own base context.
     */
    @Override
    public Context onActivityAttachBaseContext(GameActivity activity, Context newBase) {
        return null;
    }

    @Override
    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityRestart(GameActivity activity, boolean firstForeground, long duration) {
    }

    @Override
    public void onActivityStart(GameActivity activity) {
    }

    @Override
    public void onActivityStop(GameActivity activity) {
    }

    @Override
    public void onActivityResume(GameActivity activity) {
    }

    @Override
    public void onActivityPause(GameActivity activity) {
    }

    @Override
    public void onActivityDestroy(GameActivity activity) {
    }

    @Override
    public void onNewIntent(GameActivity activity, Intent intent) {
    }

    @Override
    public void onWindowFocusChanged(GameActivity activity, boolean hasFocus) {
    }

    @Override
    public void onAttachedToWindow(GameActivity activity) {
    }

    @Override
    public void onActivityResult(GameActivity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onActivityConfigurationChanged(GameActivity activity, Configuration newConfig) {
    }

    @Override
    public void onActivitySaveInstanceState(GameActivity activity, Bundle outState) {
    }

    @Override
    public void onActivityRestoreInstanceState(GameActivity activity, Bundle savedInstanceState) {
    }

    @Override
    public boolean onActivityBackPressed(GameActivity activity) {
        return false;
    }

    @Override
    public void onActivityRequestPermissionsResult(GameActivity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onPermissionRequested() {
    }

    /**
     * No channel exit UI: the game exits at once.
     */
    @Override
    public void doGameExit(GameActivity activity, IExitCallback callback) {
        // Replies synchronously, passing false as channelWillHandle; onCancel is never called
        // here. The callback must not be null, or this throws NullPointerException.
        callback.onExit(false);
    }

    /**
     * 0 lets the game finish.
     */
    @Override
    public int cleanUp() {
        return 0;
    }

    @Override
    public void doValidate(GameActivity activity) {
        // Sends the application context, a new BaseGame.MyApiRequestListener per call and the
        // stored credentials; the null argument and 999 are passed as they stand.
        Api.validate(activity.getApplicationContext(), this, new BaseGame.MyApiRequestListener(),
                _userName, _uid, _token, null, 999);
    }

    @Override
    public void startLogin(GameActivity activity, String uid, String userName, String token, int loginType) {
        // Nulls become empty strings, so doValidate never sends null; for example startLogin(a,
        // null, "name", null, 0) stores uid "", userName "name" and token "".
        _uid = uid == null ? "" : uid;
        _userName = userName == null ? "" : userName;
        _token = token == null ? "" : token;
        // Runs after all three fields are assigned, so anything it triggers that reads them sees
        // this login's values.
        GameActivity.startValidate();
    }

    @Override
    public void startGameCenter(GameActivity activity) {
    }

    @Override
    public int onUserAgreeProtocol(GameActivity activity, String referName) {
        return 0;
    }

    @Override
    public int logout(GameActivity activity, String flag) {
        return 0;
    }

    /**
     * -1 leaves deregistration to the game server.
     */
    @Override
    public int unregisterAccount(GameActivity activity, int type, String mid, String uname, String extParam) {
        return -1;
    }

    @Override
    public int onUserValidated(GameActivity activity, boolean success, int responseCode, Map<String, Object> headers) {
        // Returns 0 whatever success, responseCode and headers say.
        return 0;
    }

    @Override
    public AccountInfo getSDKAccountInfo() {
        // The base provider has no SDK-side account, so callers must handle a null result.
        return null;
    }

    @Override
    public void share(String type, String title, String description, String url, String extraInfo) {
    }

    @Override
    public void callExtendInfoSubmit(GameActivity activity, String cpUid, String sdkUid, String sessionId, String userName, String param1, String param2) {
    }

    @Override
    public void reportUserInfo(GameActivity activity, String userParams) {
    }

    @Override
    public boolean isMoreGamesEnabled() {
        return false;
    }

    @Override
    public void viewMoreGames(GameActivity activity) {
    }

    /**
     * 0 lets ShareManager answer.
     */
    @Override
    public int isUserBindEnabled(GameActivity activity, String extParam) {
        return 0;
    }

    @Override
    public String queryUserBindStatus(GameActivity activity, String flag) {
        return null;
    }

    /**
     * 0 lets ShareManager answer.
     */
    @Override
    public int launchUserBind(GameActivity activity, String bindType, String extParam) {
        return 0;
    }

    @Override
    public void checkForUpdate(GameActivity activity) {
    }

    /**
     * -1: not supported here; never "verified" by default.
     */
    @Override
    public int checkRealNameAuth(GameActivity activity, String extParam) {
        return -1;
    }

    @Override
    public int startRealNameAuth(GameActivity activity, String extParam) {
        // Same -1 as checkRealNameAuth: the base provider starts no verification.
        return -1;
    }

    @Override
    public int reportEvent(GameActivity activity, int type, int event, JSONObject data) {
        // Returns 0 for every type and event without reading data.
        return 0;
    }
}
