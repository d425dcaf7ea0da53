/*
 * Base Cocos2d-x activity that connects the native game to Android platform services, login,
 * payment and the avatar flow. Public static entry points record arguments and post messages to
 * one main-looper Handler, and the handler then calls the abstract sdk* and validate hooks that
 * subclasses implement. Results go back to the game by name through GameBridge.callGameFunc,
 * wrapped by callGameFunction. The static fields hold shared state: the live activity, the
 * handler, the validated account and the in-progress image request. onCreate sets s_instance and
 * myHandler before any entry point can use them, and onDestroy of the task-root instance clears
 * them. Validation results arrive in MyApiRequestListener, which stores the account and either
 * reports it to the game or schedules a limited number of retries.
 */
package com.obravan.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.obravan.account.AccountInfo;
import com.obravan.account.AccountManager;
import com.obravan.config.ExConfigUpdater;
import com.obravan.gamesdk.R;
import com.obravan.net.Api;
import com.obravan.net.Hosts;
import com.obravan.permission.Action;
import com.obravan.permission.PermissionHelper;
import com.obravan.permission.lib.XXPermissions;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.analytics.AnalyticsManager;
import com.obravan.plugins.push.PushManager;
import com.obravan.sdk.common.net.ApiRequestListener;
import com.obravan.sdk.common.net.OkHttpUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.FileUtils;
import com.obravan.sdk.common.utils.IOUtils;
import com.obravan.sdk.common.utils.MobileNetworkOperators;
import com.obravan.sdk.common.utils.PrefUtil;
import com.obravan.sdk.common.utils.StrUtils;
import com.obravan.sdk.common.utils.Utils;
import com.obravan.updater.UpdateAgent;
import com.obravan.updater.UpdateHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the single running activity in s_instance so that static methods with no context argument
 * can reach it. A subclass supplies the channel-specific hooks.
 */
public abstract class BaseGame extends Cocos2dxActivity {
    /**
     * Result codes placed in the "result" field of callbacks to the game. RESULT_FAIL reports a
     * rejected payment or exhausted validation, RESULT_SUCCESS a validated user, and
     * RESULT_LOGIN_FAILED the server error 151.
     */
    public static final int RESULT_FAIL = -1;
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_OFFLINE_LOGIN_SUCCESS = 2;
    public static final int RESULT_LOGIN_FAILED = 3;
    public static final int RESULT_LOGIN_CANCEL_AND_CLEANUP = 4;
    protected static final String TAG = "ENJOY_GAME";
    /**
     * Handler message codes. MSG_VALIDATE calls validate without touching the retry counter.
     * MSG_RETRY_VALIDATE counts each attempt against MAX_RETRY.
     */
    protected static final int MSG_VALIDATE = 1;
    protected static final int MSG_RETRY_VALIDATE = 3;
    protected static final int MSG_START_PAY = 4;
    protected static final int MSG_SELECT_IMAGE = 5;
    protected static final int MSG_IMAGE_UPLOAD = 6;
    protected static final int MSG_UPDATE = 7;
    protected static final int MSG_SDK_LOGIN = 9;
    /**
     * With a limit of 3, one failed first validation is followed by three retries that call
     * validate, so validate runs four times in all. The fourth retry message finds the counter at
     * 3, reports RESULT_FAIL and resets the counter.
     */
    private static final int MAX_RETRY = 3;
    /**
     * Orders whose id starts with this prefix, or with "CHIP", skip the user-parameter check in
     * startPay.
     */
    private static final String SINGLE_PLAYER_ORDERID_PREFIX = "0";
    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell a gallery
     * pick, a camera capture and a crop apart.
     */
    private static final int IMAGE_ACTION_PICK = 91, IMAGE_ACTION_CAPTURE = 92, IMAGE_ACTION_ZOOM = 93;
    /**
     * File names created under IMAGE_PATH. The camera writes tmp.jpg, and the cropped result is
     * saved as avatar.jpg.
     */
    private static final String IMAGE_AVATAR = "avatar.jpg", IMAGE_CAMERA_TMP = "tmp.jpg";
    /**
     * Delay in milliseconds before posted pay, login and validate messages reach the handler.
     */
    private static final int SDK_CALL_DELAY = 100;
    /**
     * Account state written by MyApiRequestListener.onSuccess after validation with apiType 0.
     * logoutCallback(true) clears the validated flag, the ids, the names, the avatar and both
     * tokens.
     */
    public static boolean s_isUserValidated = false;
    public static int s_platform = 0;
    public static String s_uid;
    public static String s_uname;
    public static String s_accessToken, s_refreshToken;
    public static boolean s_isReg;
    /**
     * 1 is set by startLogin and 2 by showCenter. The value decides whether a successful
     * validation is reported as SDKLoginCallBack or as SDKShowCenterCallBack.
     */
    public static int s_loginMode = 1;
    public static int s_loginDays = -1;
    public static int s_registerDays = -1;
    public static String s_thirdUid, s_thirdUname, s_thirdAvatar, s_thirdUNick, s_thirdUSex;
    /**
     * -1 means no audit value is known, and the field is added to the login result only when it is
     * 0 or more.
     */
    public static int s_thirdAudit = -1;
    public static JSONObject s_thirdExt;
    /**
     * Set in onCreate and cleared in onDestroy of the task-root instance. Most static methods
     * dereference s_instance without a null check, so they need a live activity.
     */
    protected static BaseGame s_instance;
    protected static Handler myHandler;
    /**
     * isStartLoginCalled lets only the first validation success after a startLogin call reach the
     * game. gameEnvInit ensures the native library is loaded at most once.
     */
    private static boolean isStartLoginCalled = false, gameEnvInit = false;
    /**
     * The crop output defaults to 88 by 88 pixels until selectImage overrides it. wifiLevel starts
     * at 1 and batteryLevel at 100 until a receiver reports a value.
     */
    private static int IMAGE_WIDTH = 88, IMAGE_HEIGHT = 88, validateRetryTime = 0, wifiLevel = 1,
        batteryLevel = 100;
    /**
     * The image request is kept in static fields because the pick, capture and crop results come
     * back through onActivityResult without the original arguments.
     */
    private static String IMAGE_PATH = "", IMAGE_MEMBERID = "", IMAGE_USERNAME = "", IMAGE_TOKEN = "";
    /**
     * Static so that the scanner client callbacks can refer to the connection they belong to.
     */
    private static MediaScannerConnection msc;
    /**
     * Ensures the game receives only one requestNecessaryPermissionsCallback per
     * requestNecessaryPermissions call, even if both the granted and the denied actions fire.
     */
    private static boolean permissionCallback = false;
    /**
     * Registered in onResume and unregistered in onPause, so that broadcasts update the levels
     * only while the activity is in the foreground.
     */
    private BroadcastReceiver mBatteryBroadcastReceiver = null, mWifiBroadcastReceiver = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Assigned before super.onCreate, so that code reached from the superclass startup, such
        // as onLoadNativeLibraries, can already see the instance.
        s_instance = this;
        super.onCreate(savedInstanceState);
        // The handler is bound to the main looper, so every posted message runs on the UI thread
        // whichever thread posted it.
        myHandler = initHandler(this);

        //调试模式下输出基本信息
        if (App.IS_DEBUG_MODE) {
            // The channel, version and signature details are logged only in debug mode.
            Log.d(TAG, ">>> CHANNEL_ID    => " + BaseUtils.getCPID(this));
            Log.d(TAG, ">>> APP_VERSION   => " + BaseUtils.getVersionCode(this) + " : " + BaseUtils.getVersionName(this));
            Log.d(TAG, ">>> GAME_VERSION  => " + BaseUtils.getCurrentGameVersion(this));
            Log.d(TAG, ">>> RES_VERSION   => " + UpdateHelper.getGameResourceVersion());
            List<String> sigs = BaseUtils.getSignatures(this);
            if (sigs != null && sigs.size() > 0) {
                for (String sig : sigs) {
                    Log.d(TAG, ">>> APP_SIGNATURE => " + sig);
                }
            }
        }
        // Keeps the display awake while the game runs and requests hardware acceleration for the
        // window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setCutoutMode();

        //初始化完成
        Log.d(TAG, "EnjoyGameSDK V20220705 Initialized.");

        //1.热更新检查
        if (BaseUtils.isStrictPrivacyReady()) {
            // The update check waits 5000 ms and runs only once BaseUtils reports strict privacy
            // as ready. MSG_UPDATE leads to forceUpdate.
            myHandler.sendEmptyMessageDelayed(MSG_UPDATE, 5000);
        }

        //2.检查必要权限并初始化分析
        if (PermissionHelper.needRequestPermission(this) && PermissionHelper.autoRequestNecessaryPermission()) {
            // The same action serves as both the granted and the denied callback, so analytics,
            // account and ad initialisation happen whatever the user chooses.
            Log.d(TAG, "Start Request NecessaryPermissions.");
            Action<List<String>> necessaryAction = new Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    AnalyticsManager.getInstance().init(s_instance);
                    AccountManager.getInstance().onPermissionRequested();
                    ADManager.getInstance().onPermissionRequested();
                }
            };
            // When no request is needed or automatic requests are off, this block is skipped and
            // the three initialisations are not started from onCreate.
            PermissionHelper.requestNecessaryPermissions(this, necessaryAction, necessaryAction);
        }
    }

    @Override
    protected void onLoadNativeLibraries() {
        // Cocos2dxActivity loads its native library through this hook. Routing it to initGameEnv
        // reuses the same load-once guard that static callers use.
        initGameEnv();
    }

    /**
     * Synchronized and static so that concurrent callers cannot load the library twice.
     */
    public static synchronized void initGameEnv() {
        if (gameEnvInit) {
            return;
        }

        // Game resources are validated before the library loads.
        UpdateHelper.validateGameResource();
        try {
            System.loadLibrary("obravan");
            // The flag is set only after loadLibrary returns, so a failed load leaves it false and
            // a later call tries again.
            gameEnvInit = true;
        } catch (Exception e) {
            Log.e(TAG, "Load GameLib Error => " + e, e);
        }
    }

    /**
     * Convenience overloads. Without explicit values, functionId defaults to -1, the gateway id to
     * 0 and isfast to false.
     */
    public static void startPay(final String orderid, final String money, final String userid, final String username, final String itemName, final String usertoken, final String itemId) {
        startPay(orderid, money, userid, username, itemName, usertoken, itemId, -1, false, 0);
    }

    public static void startPay(final String orderid, final String money, final String userid, final String username, final String itemName, final String usertoken, final String itemId, final int functionId) {
        startPay(orderid, money, userid, username, itemName, usertoken, itemId, functionId, false, 0);
    }

    public static void startPay(final int gatewayId, final String orderid, final String money, final String userid, final String username, final String itemName, final String usertoken, final String itemId, final int functionId) {
        startPay(orderid, money, userid, username, itemName, usertoken, itemId, functionId, false, gatewayId);
    }

    /**
     * Fast variants set isfast, which makes the handler call sdkFastPay instead of sdkPay.
     */
    public static void startFastPay(final String orderid, final String money, final String userid, final String username, final String itemName, final String usertoken, final String itemId, final int functionId) {
        startPay(orderid, money, userid, username, itemName, usertoken, itemId, functionId, true, 0);
    }

    public static void startFastPay(final int gatewayId, final String orderid, final String money, final String userid, final String username, final String itemName, final String usertoken, final String itemId, final int functionId) {
        startPay(orderid, money, userid, username, itemName, usertoken, itemId, functionId, true, gatewayId);
    }

    /**
     * Releases the game function, stores the token, rejects a bad amount or missing user data with
     * payCallback RESULT_FAIL, and otherwise posts MSG_START_PAY after SDK_CALL_DELAY. For
     * example, "6" passes as 6.0, while "0", "-1" or "abc" fail.
     */
    protected static void startPay(final String orderid, final String money, final String userid, final String username, final String itemName, final String usertoken, final String itemId, final int functionId, final boolean isfast, final int gatewayId) {
        GameBridge.releaseFunction(functionId);

        // The token is stored before validation, so a call that later fails still overwrites the
        // saved access token.
        PrefUtil.setAccessToken(s_instance.getApplicationContext(), usertoken);
        // The amount is parsed here first, so the parseDouble below cannot throw for input that
        // reaches it.
        if (!checkPayMoney(money)) {
            callGameFunction("payCallback", RESULT_FAIL);
            return;
        }

        //一机一充
        if (!isSinglePayOrder(orderid) && !checkUserParam(userid, username, usertoken)) {
            // Reached only when the order is not single-pay and checkUserParam rejected the uid,
            // name or token.
            callGameFunction("payCallback", RESULT_FAIL);
            return;
        }

        // The Bundle keys written here must match the ones read in the MSG_START_PAY case of the
        // handler.
        Message msg = new Message();
        msg.what = MSG_START_PAY;
        Bundle bundle = new Bundle();
        bundle.putString("orderid", orderid);
        bundle.putDouble("amount", Double.parseDouble(money));
        bundle.putString("uid", userid);
        bundle.putString("uname", username);
        bundle.putString("itemid", itemId);
        bundle.putString("itemname", itemName);
        bundle.putString("token", usertoken);
        bundle.putBoolean("isfast", isfast);
        bundle.putInt("gwid", gatewayId);
        msg.setData(bundle);
        myHandler.sendMessageDelayed(msg, SDK_CALL_DELAY);
    }

    /**
     * Returns false for an empty string, for text that does not parse as a double (also showing a
     * toast), and for zero or negative values. For example, "0.01" passes.
     */
    static boolean checkPayMoney(String money) {
        if (TextUtils.isEmpty(money)) {
            return false;
        }
        double p = 0.0;
        try {
            p = Double.parseDouble(money);
        } catch (NumberFormatException e) {
            App.showToast("亲,支付金额填写有误!", false);
            return false;
        }

        // A NaN amount passes this comparison, because NaN <= 0 is false.
        if (p <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Accepts a user only when the uid yields a positive integer and both the name and the token
     * are non-empty. Each rejection shows the re-login toast.
     */
    static boolean checkUserParam(String uid, String uname, String usertoken) {
        // A result of 0 is rejected first. A negative id is caught by the id <= 0 test in the next
        // check.
        int id = StrUtils.getInt(uid);
        if (id == 0) {
            App.showToast("亲,请重新登录!", false);
            return false;
        }
        if (TextUtils.isEmpty(uname) || TextUtils.isEmpty(usertoken) || (id <= 0)) {
            App.showToast("亲,请重新登录!", false);
            // The token is logged only as a mask, never as its value.
            Log.d(TAG, "USERNAME: " + uname + " TOKEN: " + (TextUtils.isEmpty(usertoken) ? "" : "***"));
            return false;
        }
        return true;
    }

    /**
     * Uses -1 as the function id to release.
     */
    public static void startLogin(final String uid, final String userName, final String token, final int loginType) {
        startLogin(uid, userName, token, loginType, -1);
    }

    /**
     * Marks that a login was requested so that the next validation success is delivered to the
     * game (see MyApiRequestListener). The uid travels under "memberid", the token under "password"
     * and the login type under "loginmode"; the handler reads them back with those same keys.
     * Calling trim() means a null string argument throws here, before anything is posted.
     */
    public static void startLogin(final String uid, final String userName, final String token, final int loginType, final int functionId) {
        isStartLoginCalled = true;
        Log.d(TAG, "***********startLogin****************");

        GameBridge.releaseFunction(functionId);
        // Login mode 1 makes a successful validation reach the game through SDKLoginCallBack.
        s_loginMode = 1;

        Message msg = new Message();
        msg.what = MSG_SDK_LOGIN;
        Bundle bundle = new Bundle();
        bundle.putString("memberid", uid.trim());
        bundle.putString("username", userName.trim());
        bundle.putString("password", token.trim());
        bundle.putInt("loginmode", loginType);
        msg.setData(bundle);
        myHandler.sendMessageDelayed(msg, SDK_CALL_DELAY);
    }

    /**
     * Releases function id 0 before opening the center.
     */
    public static void showCenter() {
        showCenter(0);
    }

    public static void showCenter(int functionId) {
        GameBridge.releaseFunction(functionId);
        // Mode 2 sends the next successful validation to SDKShowCenterCallBack instead of the
        // login callback.
        s_loginMode = 2;
        // sdkGameCenter runs on the UI thread because showCenter can be called from any thread.
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_instance.sdkGameCenter();
            }
        });
    }

    public static void setMemberId(String mMemberId) {
        BaseGame.s_uid = mMemberId;
    }

    /**
     * Asks UpdateAgent to check for updates without version data of its own. checkNewVersion
     * passes parsed JSON and true instead.
     */
    public static void forceUpdate() {
        Log.d(TAG, "***********Check Update****************");
        UpdateAgent.getInstance().checkUpdate(s_instance, null, false, null);
    }

    /**
     * Config sync runs only once strict privacy is ready. Otherwise the call is just logged.
     */
    public static void updateOfflineConfig() {
        if (BaseUtils.isStrictPrivacyReady()) {
            Log.d(TAG, "***********OfflineConfig Update****************");
            ExConfigUpdater.syncConfig();
        } else {
            Log.d(TAG, "***********OfflineConfig Update Ignored****************");
        }
    }

    /**
     * Returns an empty string when there is no local config.
     */
    public static String getOfflineConfig() {
        JSONObject jsonObject = ExConfigUpdater.getLocalConfig();
        return jsonObject == null ? "" : jsonObject.toString();
    }

    //检查新版本
    public static void checkNewVersion(String jsonString) {
        // A string that is not valid JSON is logged, and the update check still runs with a null
        // object.
        Log.d(TAG, "========== Check New Version => " + jsonString);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (Exception e) {
            Log.e(TAG, "checkNewVersion param error => " + e, e);
        }
        UpdateAgent.getInstance().checkUpdate(s_instance, jsonObject, true, null);
    }

    /**
     * The getters below fill null results with fixed defaults, so the game always receives a
     * value: an empty string, "0" for the ICCID and "unknown" for the channel.
     */
    public static String getCPID() {
        return BaseUtils.getCPID(s_instance.getApplicationContext());
    }

    public static int getPayConfirmMode() {
        return s_instance.getCurrentPayConfirmMode();
    }

    public static int isSupportOnlinePayment() {
        return s_instance.supportOnlinePayment();
    }

    public static int isSupportSmsPayment() {
        return s_instance.supportSmsPayment();
    }

    public static String getGameName() {
        return s_instance.getAppName();
    }

    /**
     * Logs the exit and delegates to finishGame.
     */
    public static void notifyExit() {
        Log.d(TAG, "***************Bye****************");
        finishGame();
    }

    /**
     * Exceptions from the audio calls are swallowed, so restartApp continues even if sound cannot
     * be stopped.
     */
    protected void stopGame() {
        try {
            Cocos2dxHelper.stopBackgroundMusic();
            Cocos2dxHelper.stopAllEffects();
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when no activity is alive.
     */
    public static void finishGame() {
        if (s_instance == null) {
            return;
        }

        // The game is told to close its connections before the activity is finished.
        callGameFunction("closeConnections", "1");

        // Finishing is posted to the UI thread with a 100 ms delay.
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // s_instance is checked again because onDestroy may clear it during the delay.
                if (s_instance == null) {
                    return;
                }
                // From API 21, finishAndRemoveTask also removes the task from the recent-apps
                // list. Older versions only finish the activity.
                if (Build.VERSION.SDK_INT >= 21) {
                    s_instance.finishAndRemoveTask();
                } else {
                    s_instance.finish();
                }
            }
        }, 100);
    }

    public static String getVersionName() {
        return BaseUtils.getVersionName(s_instance.getApplicationContext());
    }

    public static String getVersionCode() {
        return String.valueOf(BaseUtils.getVersionCode(s_instance.getApplicationContext()));
    }

    /**
     * Returns an empty string when the meta-data entry is missing.
     */
    public static String getAppMeta(String mname) {
        String value = BaseUtils.getAppMeta(s_instance, mname);
        return value == null ? "" : value;
    }

    public static int getOSVersion() {
        return BaseUtils.getOsVersion();
    }

    public static String getGameID() {
        String gid = BaseUtils.getGameID(s_instance);
        return gid == null ? "" : gid;
    }

    /**
     * Falls back to "0" when no ICCID is available.
     */
    public static String getICCID() {
        String iccid = MobileNetworkOperators.getICCID();
        return iccid == null ? "0" : iccid;
    }



    /**
     * Falls back to "unknown" when the subclass reports no channel.
     */
    public static String getChannelID() {
        String channelId = s_instance.getCurrentChannelID();
        return channelId == null ? "unknown" : channelId;
    }

    /**
     * Receivers are created and registered only when none exist and the user protocol is agreed.
     * Battery changes are a sticky broadcast, so registration delivers the current level at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only the battery receiver is checked, because both receivers are always created and
        // cleared together.
        if (mBatteryBroadcastReceiver == null && BaseUtils.isUserProtocolAgreed()) {
            try {
                mBatteryBroadcastReceiver = newBatteryBroadcastReceiver();
                mWifiBroadcastReceiver = newWifiBroadcastReceiver();
                // Any registration failure is logged and does not stop the resume.
                this.registerReceiver(mBatteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                this.registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            } catch (Throwable e) {
                Log.e(TAG, "register battery receiver error => " + e, e);
            }
        }
    }

    /**
     * Each receiver is unregistered independently. Nulling it in finally lets the next onResume
     * register it again even if unregistering threw.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mBatteryBroadcastReceiver != null) {
            try {
                this.unregisterReceiver(mBatteryBroadcastReceiver);
            } catch (Throwable e) {
                Log.e(TAG, "unregister battery receiver error => " + e, e);
            } finally {
                mBatteryBroadcastReceiver = null;
            }
        }

        if (mWifiBroadcastReceiver != null) {
            try {
                this.unregisterReceiver(mWifiBroadcastReceiver);
            } catch (Throwable e) {
                Log.e(TAG, "unregister wifi receiver error => " + e, e);
            } finally {
                mWifiBroadcastReceiver = null;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getLaunchScheme reads the data URI of the most recent
        // launch.
        setIntent(intent);
    }

    /**
     * Tears down the shared static state only when this activity is the root of its task.
     */
    @Override
    protected void onDestroy() {
        // A non-root instance keeps the handler and s_instance in place.
        if (!isTaskRoot()) {
            super.onDestroy();
            return;
        }
        // After super.onDestroy, pending handler messages are dropped and the statics are cleared,
        // so later static calls see null.
        super.onDestroy();
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        s_instance = null;
    }

    /**
     * Wraps the code as a JSON string value. For example, RESULT_FAIL becomes {"result":"-1"}
     * before it goes to SDKLoginCallBack.
     */
    public static void loginCallback(int loginResult) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("result", String.valueOf(loginResult));
            loginCallback(jsonObj.toString());
        } catch (Exception e) {
            Log.e(TAG, "loginCallback error => " + e, e);
        }
    }

    public static void loginCallback(String loginResult) {
        Utils.debugLog(TAG, "loginCallback ========> " + loginResult);
        callGameFunction("SDKLoginCallBack", loginResult);
    }

    /**
     * full=true tells ADManager of the logout and clears the validated state and credentials. In
     * both cases the game gets SDKLogout with "1" for a full logout and "0" otherwise.
     */
    public static void logoutCallback(boolean full) {
        if (full) {
            // The cast needs the running activity to be a GameActivity.
            ADManager.getInstance().onUserLogout((GameActivity) s_instance, null);

            s_isUserValidated = false;
            s_thirdUid = null;
            s_thirdUname = null;
            s_thirdAvatar = null;
            s_uid = null;
            s_uname = null;
            s_accessToken = null;
            s_refreshToken = null;
        }
        Log.d(TAG, "SDK Logout.");
        callGameFunction("SDKLogout", full ? "1" : "0");
    }

    /**
     * Sends {"result":n} with a numeric value. loginCallback(int) sends the value as a string
     * instead. JSON errors are silently ignored.
     */
    public static void callGameFunction(String functionName, int result) {
        if (s_instance == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            // For example, callGameFunction("payCallback", RESULT_FAIL) sends {"result":-1}.
            jsonObject.put("result", result);
            GameBridge.callGameFunc(s_instance, functionName, jsonObject.toString());
        } catch (Exception e) {
        }
    }

    public static void callGameFunction(String functionName, String params) {
        if (s_instance == null) {
            return;
        }
        GameBridge.callGameFunc(s_instance, functionName, params);
    }

    /**
     * Posts the call to the UI thread after the given delay in milliseconds. s_instance is checked
     * at posting time and read again when the runnable runs.
     */
    public static void callGameFunction(final String function, final String params, final int delay) {
        if (s_instance == null) {
            return;
        }
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameBridge.callGameFunc(s_instance, function, params);
            }
        }, delay);

    }

    /**
     * The amount reaches the subclass as the double parsed in startPay, and gwid is 0 unless a
     * gateway overload was used.
     */
    public abstract void sdkPay(final String orderId, final double money, final String uid, final String uname, final String itemName, final String usertoken, final String itemId, final int gwid);

    public abstract void sdkFastPay(final String orderId, final double money, final String uid, final String uname, final String itemName, final String usertoken, final String itemId, final int gwid);

    /**
     * Called on the UI thread from MSG_SDK_LOGIN. An exception thrown here turns into a "login
     * failed" toast.
     */
    public abstract void sdkLogin(String uid, String userName, String token, int loginType);

    public abstract void sdkGameCenter();

    /**
     * The ints returned by these hooks go unchanged to the game through isSupportOnlinePayment and
     * isSupportSmsPayment.
     */
    protected abstract int supportOnlinePayment();

    protected abstract int supportSmsPayment();

    /**
     * Started by MSG_VALIDATE and MSG_RETRY_VALIDATE. MyApiRequestListener receives the outcome.
     */
    public abstract void validate();

    protected abstract String getCurrentChannelID();

    protected abstract int getCurrentPayConfirmMode();

    /**
     * Defaults that subclasses may override. They are returned to the game by getServiceTel,
     * getServiceQQ and isMoreGamesOn.
     */
    protected String getCustomerServiceTel() {
        return "01000000000";
    }

    protected String getCustomerServiceQQ() {
        return "100000001";
    }

    protected boolean isMoreGamesEnabled() {
        return false;
    }

    /**
     * The lint warning is suppressed because the anonymous Handler subclass keeps a reference to
     * this activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler initHandler(Activity activity) {
        // Each case reads its arguments from the Bundle keys that the posting method wrote.
        Handler handler = new Handler(activity.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) { // handle message
                super.handleMessage(msg);
                switch (msg.what) {
                    // Unpacks the payment that startPay packed and routes it by the isfast flag.
                    case MSG_START_PAY:
                        String orderId = msg.getData().getString("orderid");
                        double money = msg.getData().getDouble("amount");
                        String uuid = msg.getData().getString("uid");
                        String uname = msg.getData().getString("uname");
                        String itemId = msg.getData().getString("itemid");
                        String itemName = msg.getData().getString("itemname");
                        String token = msg.getData().getString("token");
                        boolean isFast = msg.getData().getBoolean("isfast");
                        int gwid = msg.getData().getInt("gwid");
                        if (isFast) {
                            Log.d(TAG, "********Start SDKFastPay********");
                            s_instance.sdkFastPay(orderId, money, uuid, uname, itemName, token, itemId, gwid);
                        } else {
                            Log.d(TAG, "********Start SDKPay********");
                            s_instance.sdkPay(orderId, money, uuid, uname, itemName, token, itemId, gwid);
                        }
                        break;
                    // The uid and token come back under the "memberid" and "password" keys used by
                    // startLogin.
                    case MSG_SDK_LOGIN:
                        String loginUid = msg.getData().getString("memberid");
                        String loginUserName = msg.getData().getString("username");
                        String loginToken = msg.getData().getString("password");
                        int loginType = msg.getData().getInt("loginmode");
                        // A failure inside sdkLogin is turned into a toast and does not reach the
                        // game as a callback.
                        try {
                            s_instance.sdkLogin(loginUid, loginUserName, loginToken, loginType);
                        } catch (Exception e) {
                            Toast.makeText(s_instance, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // A fresh validation does not reset validateRetryTime. Only success and
                    // exhaustion reset it.
                    case MSG_VALIDATE:
                        s_instance.validate();
                        break;
                    // Each retry message calls validate and increments the counter until it
                    // reaches MAX_RETRY. Counter values 0, 1 and 2 each give one more attempt, and
                    // the message at 3 gives up.
                    case MSG_RETRY_VALIDATE:
                        if (validateRetryTime < MAX_RETRY) {
                            s_instance.validate();
                            ++validateRetryTime;
                            Log.d(TAG, "********验证用户, 正在进行第"
                                    + validateRetryTime + "次尝试*********");
                        } else {
                            // After giving up, the game receives {"result":"-1"} through
                            // SDKLoginCallBack and the counter returns to 0 for the next login.
                            Log.e(TAG, "********验证用户失败，" + validateRetryTime + "次尝试完成*********");
                            loginCallback(RESULT_FAIL);
                            validateRetryTime = 0;
                        }
                        break;
                    case MSG_SELECT_IMAGE:
                        // The item index decides the action: 0 opens the gallery, 1 the camera,
                        // and 2 cancels.
                        String[] items = new String[]{"相 册", "拍 照", "取消"};
                        AlertDialog.Builder mPickerDialogBuilder = new AlertDialog.Builder(BaseGame.s_instance);
                        mPickerDialogBuilder.setTitle("头像设定：");
                        mPickerDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //点击取消直接返回
                                if (which == 2) {
                                    // Cancel closes the dialog without starting any activity.
                                    return;
                                }

                                // Gallery picks use IMAGE_ACTION_PICK. The camera branch switches
                                // to IMAGE_ACTION_CAPTURE.
                                int requestCode = IMAGE_ACTION_PICK;
                                Intent intent = null;
                                if (which == 0) {
                                    intent = new Intent(Intent.ACTION_PICK, null);
                                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                } else {
                                    requestCode = IMAGE_ACTION_CAPTURE;
                                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera writes its photo to tmp.jpg through the
                                    // EXTRA_OUTPUT URI, so onActivityResult rebuilds the same URI
                                    // instead of reading the result intent.
                                    File tmpFile = new File(IMAGE_PATH, IMAGE_CAMERA_TMP);
                                    Uri uri = PermissionHelper.getFileUri(BaseGame.s_instance, tmpFile);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                    // The grant flags let the camera app write to the URI that
                                    // PermissionHelper returns for the file.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }

                                // A missing gallery or camera app is logged, and the dialog closes
                                // with no further action.
                                try {
                                    BaseGame.s_instance.startActivityForResult(intent, requestCode);
                                } catch (Throwable e) {
                                    Log.e(TAG, "startActivityForResult error => " + e, e);
                                }
                            }
                        });
                        AlertDialog mPickerDialog = mPickerDialogBuilder.create();
                        mPickerDialog.show();
                        break;
                    // Hands the saved avatar file and the stored credentials to uploadImage. The
                    // dialog it shows needs the UI thread.
                    case MSG_IMAGE_UPLOAD:
                        String memberId = msg.getData().getString("memberid");
                        String userName = msg.getData().getString("username");
                        String userToken = msg.getData().getString("token");
                        String filePath = msg.getData().getString("filepath");
                        uploadImage(memberId, userName, userToken, filePath);
                        break;
                    // Posted from onCreate after the 5000 ms delay.
                    case MSG_UPDATE:
                        Log.d(TAG, "== Start Auto Version Check...");
                        forceUpdate();
                        break;
                    default:
                        break;
                }
            }
        };
        return handler;
    }

    /**
     * Removes a shortcut with the same name first, then asks the launcher to add a new one
     * pointing at className.
     */
    public void installShortcut(int iconId, String appName, String className) {
        uninstallShortcut(appName, getClass());
        try {
            // An empty className targets this activity's own class. An unknown class name throws
            // and is logged.
            Class<?> activityClass = TextUtils.isEmpty(className) ? getClass()
                    : Class.forName(className);
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), activityClass);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Uses the launcher broadcast action with the "duplicate" extra set to false. The
            // result depends on the launcher.
            Intent installIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
                    .fromContext(this, iconId);
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            installIntent.putExtra("duplicate", false);
            installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            sendBroadcast(installIntent);
        } catch (Throwable e) {
            Log.e(TAG, "installShortcut error => " + e, e);
        }
    }

    /**
     * The name and the MAIN intent identify which shortcut the launcher should remove.
     */
    private void uninstallShortcut(String gameName, Class<?> activityClass) {
        try {
            Intent shortcutIntent = new Intent("android.intent.action.MAIN");
            shortcutIntent.setClass(getApplicationContext(), activityClass);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, gameName);
            intent.putExtra("duplicate", false);
            sendBroadcast(intent);
        } catch (Throwable e) {
            Log.e(TAG, "uninstallShortcut error => " + e, e);
        }
    }

    /**
     * Returned as Object, so the caller receives the activity without a typed reference.
     */
    public static Object getActivityInstance() {
        return s_instance;
    }

    /**
     * Stops the audio, schedules the launch intent one second ahead on the alarm clock, then exits
     * the process so that the alarm starts a fresh one.
     */
    public static void restartApp() {
        try {
            s_instance.stopGame();
            PackageManager pm = s_instance.getPackageManager();
            if (pm == null) {
                return;
            }
            // When there is no launch intent, nothing is scheduled and the process keeps running.
            Intent startActivity = pm.getLaunchIntentForPackage(s_instance.getPackageName());
            if (startActivity != null) {
                startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_CANCEL_CURRENT replaces any restart intent still pending from an earlier
                // call with the same request code; FLAG_IMMUTABLE is required from target SDK 31.
                PendingIntent pendingIntent = PendingIntent.getActivity(s_instance, 1588665188, startActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) s_instance.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP at the current time plus 1000 ms, so the restart fires even if the
                // device sleeps.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
                Log.d(TAG, "Restarting...");
                // The process exits right after scheduling. Any code after restartApp in the same
                // call does not run.
                App.exitProcess();
            }
        } catch (Exception e) {
            Log.e(TAG, "restartApp error => " + e, e);
        }
    }

    /**
     * Turns the raw battery level into a percentage stored in batteryLevel.
     */
    private BroadcastReceiver newBatteryBroadcastReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    final String action = intent.getAction();
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // A missing level extra reads as 0, and a missing scale as 100.
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        // The guard skips negative levels and avoids dividing by zero.
                        if (level >= 0 && scale > 0) {
                            // Integer division truncates the percentage. Level 45 of scale 50
                            // gives 90, and level 1 of scale 3 gives 33.
                            batteryLevel = (level * 100) / scale;
                        }
                    }
                } catch (Throwable e) {
                    Log.d(TAG, "BatteryBroadcastReceiver Error : " + e, e);
                }
            }
        };
        return receiver;
    }

    /**
     * Returns the last stored percentage, or 100 before any broadcast has arrived.
     */
    public static int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * On each Wi-Fi state change, reads the RSSI of the current connection and stores it as a
     * level.
     */
    private BroadcastReceiver newWifiBroadcastReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // The RSSI is read from the connection info rather than from the broadcast
                    // intent.
                    WifiManager wifiMgr = (WifiManager) s_instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiMgr != null) {
                        WifiInfo info = wifiMgr.getConnectionInfo();
                        if (info != null) {
                            // calculateSignalLevel with 5 levels maps the RSSI to a value from 0
                            // to 4.
                            wifiLevel = WifiManager.calculateSignalLevel(info.getRssi(), 5);
                        }
                    }
                } catch (Throwable e) {
                    Log.d(TAG, "WifiBroadcastReceiver Error : " + e, e);
                }
            }
        };
        return receiver;
    }

    /**
     * Returns 1 until the first Wi-Fi broadcast updates the value.
     */
    public static int getWIFILevel() {
        return wifiLevel;
    }

    /**
     * Returns 1 when a network is available and 0 otherwise.
     */
    public static int isNetworkAvailable() {
        return BaseUtils.isNetworkAvailable(s_instance) ? 1 : 0;
    }

    /**
     * Returns 1 for a mobile network and 2 for any other result of the check.
     */
    public static int getNetworkType() {
        return BaseUtils.isMobileNetwork(s_instance) ? 1 : 2;
    }

    /**
     * "0123" and "CHIP9" count as single-pay orders, while "A0" does not, because only the prefix
     * is tested.
     */
    protected static boolean isSinglePayOrder(String orderId) {
        return orderId.startsWith(SINGLE_PLAYER_ORDERID_PREFIX) || orderId.startsWith("CHIP");
    }

    /**
     * Only the value 2 gives a long toast. Any other value, such as 1, gives a short one.
     */
    public static void showToast(final String text, final int length) {
        boolean isLong = false;
        if (length == 2) {
            isLong = true;
        }
        App.showToast(text, isLong);
    }

    /**
     * Shows HTML text in a long, centered toast with a custom layout. An empty text shows nothing.
     */
    public static void showHtmlToast(final String text) {
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "showHtmlToast => " + text);
        }

        if (StrUtils.isEmpty(text)) {
            return;
        }
        // Built on the UI thread because the toast creates views.
        App.runOnUiThread(() -> {
            try {
                Spanned span = null;
                // From API 24 the two-argument fromHtml with legacy mode is used. Older versions
                // use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    span = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    span = Html.fromHtml(text);
                }
                // The full layout, whose text view is enjoy_toast_text.
                View view = LayoutInflater.from(s_instance).inflate(R.layout.enjoy_toast_layout, s_instance.findViewById(R.id.enjoy_toast_layout_root));
                TextView rootView = view.findViewById(R.id.enjoy_toast_text);
                rootView.setText(span);
                Toast toast = new Toast(s_instance);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(view);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } catch (Exception e) {
                Log.e(TAG, "showHtmlToast Error => " + e, e);
            }
        });
    }

    /**
     * The same as the single-argument form, but with the simple layout and a caller-chosen gravity
     * and pixel offsets.
     */
    public static void showHtmlToast(final String text, int gravity, int dx, int dy) {
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "showHtmlToast => " + gravity + ", " + dx + ", " + dy + " : " + text);
        }

        if (StrUtils.isEmpty(text)) {
            return;
        }
        App.runOnUiThread(() -> {
            try {
                Spanned span = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    span = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    span = Html.fromHtml(text);
                }
                View view = LayoutInflater.from(s_instance).inflate(R.layout.enjoy_toast_layout_simple, s_instance.findViewById(R.id.enjoy_toast_layout_simple_root));
                TextView rootView = view.findViewById(R.id.enjoy_toast_simple_text);
                rootView.setText(span);
                Toast toast = new Toast(s_instance);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(view);
                // Gravity, dx and dy go unchanged to Toast.setGravity.
                toast.setGravity(gravity, dx, dy);
                toast.show();
            } catch (Exception e) {
                Log.e(TAG, "showHtmlToast Error => " + e, e);
            }
        });
    }

    /**
     * Records the game version for Api and in storage, and can switch debug mode on.
     */
    public static void setGameMode(int gameVersion, int isDebug) {
        Api.setGameVersion(gameVersion);
        BaseUtils.updateCurrentGameVersion(GameApplication.getInstance(), gameVersion);
        // Debug mode can only be turned on. Once IS_DEBUG_MODE is true, a later call with isDebug
        // 0 keeps it true.
        App.IS_DEBUG_MODE = App.IS_DEBUG_MODE || isDebug > 0;
        Log.d(TAG, "Current Game Version = " + gameVersion + ", Running in " + (App.IS_DEBUG_MODE ? "Debug Mode" : "Production Mode"));
    }

    /**
     * Only userId is stored, as a string: 42 becomes "42".
     */
    public static void setUserInfo(int userId, int exp, float payAmount) {
        s_uid = String.valueOf(userId);
    }

    /**
     * Also records the register and login day counts. The other values are only logged.
     */
    public static void setUserInfo(int userId, int exp, float payAmount, int regdays, int loginDays, int rounds) {
        Log.d(TAG, "== Current User State => " + userId + " exp = " + exp + " pay = " + payAmount + " register_days = " + regdays + " login_days = " + loginDays + " rounds = " + rounds);
        s_uid = String.valueOf(userId);
        BaseGame.s_loginDays = loginDays;
        BaseGame.s_registerDays = regdays;
    }

    /**
     * Each preference helper passes the live activity as the context.
     */
    public static void savePreference(String prefName, String key, String value) {
        Utils.savePreference(s_instance, prefName, key, value);
    }

    public static void removePreference(String prefName, String key) {
        Utils.removePreference(s_instance, prefName, key);
    }

    /**
     * A missing key reads as an empty string.
     */
    public static String readPreference(String prefName, String key) {
        String value = Utils.readPreference(s_instance, prefName, key);
        return value == null ? "" : value;
    }

    public static String getUDID() {
        return BaseUtils.getDid(s_instance);
    }

    /**
     * An empty model or brand is reported as "NA".
     */
    public static String getModel() {
        String value = BaseUtils.getModel();
        return TextUtils.isEmpty(value) ? "NA" : value;
    }

    public static String getBrand() {
        String value = BaseUtils.getBrand();
        return TextUtils.isEmpty(value) ? "NA" : value;
    }

    /**
     * Converts the overridable flag to 1 or 0.
     */
    public static int isMoreGamesOn() {
        return s_instance.isMoreGamesEnabled() ? 1 : 0;
    }

    protected String getAppName() {
        return BaseUtils.getAppName(this);
    }

    /**
     * Returns an empty string when no SD card path is available.
     */
    public static String getSDCardPath() {
        String value = FileUtils.getSDCardPath();
        return value == null ? "" : value;
    }

    /**
     * The path comes from the application's cache directory, not the activity's.
     */
    public static String getAppCachePath() {
        String value = GameApplication.getInstance().getCacheDir().getAbsolutePath();
        Utils.debugLog("APP CACHE PATH => " + value);
        return value == null ? "" : value;
    }

    /**
     * Once the permissions allow it, prepares the image folder, stores the request in static
     * fields and posts MSG_SELECT_IMAGE. The width and height set the crop output size.
     */
    public static void selectImage(final String memberId, final String userName, final String userToken, final int width, final int height) {
        Action<List<String>> selectImageAction = new Action<List<String>>() {

            @Override
            public void onAction(List<String> data) {
                // The folder is the app-specific external files directory, then the game id, then
                // "images".
                IMAGE_PATH = s_instance.getExternalFilesDir(null) + File.separator + BaseGame.getGameID() + File.separator + "images";
                File appDir = new File(IMAGE_PATH);
                if (!appDir.exists()) {
                    try {
                        appDir.mkdirs();
                    } catch (Exception e) {
                        showToast("SD卡读写失败。", 1);
                        return;
                    }
                }

                // Kept in statics because the crop result in onActivityResult needs them to post
                // the upload.
                IMAGE_MEMBERID = memberId;
                IMAGE_USERNAME = userName;
                IMAGE_TOKEN = userToken;
                IMAGE_WIDTH = width;
                IMAGE_HEIGHT = height;
                Message message = new Message();
                message.what = MSG_SELECT_IMAGE;
                // Posted with no delay. The handler shows the chooser dialog on the UI thread.
                myHandler.sendMessage(message);
            }
        };

        // Without a required request the action runs at once with null data. Otherwise it runs
        // only on grant, because no denied action is passed.
        if (!PermissionHelper.needRequestPermission(s_instance)) {
            selectImageAction.onAction(null);
        } else {
            // Storage and camera permissions cover both the gallery and the camera choices.
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            PermissionHelper.requestPermissions(s_instance, permissions, selectImageAction, null);
        }
    }

    /**
     * Moves the avatar flow forward: a pick or capture starts a crop, and a finished crop saves
     * the bitmap and posts the upload. Every result is then passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.d(TAG, "onActivityResult => RequestCode : " + requestCode + " ResultCode : " + resultCode);
            // A cancelled pick, capture or crop stops the flow.
            if (resultCode != RESULT_CANCELED) {
                // Only non-cancelled results reach this switch, and other request codes fall
                // through it unchanged.
                switch (requestCode) {
                    case IMAGE_ACTION_PICK:
                        if (data != null && data.getData() != null) {
                            Log.d(TAG, "IMAGE PICK Finished, start zoom");
                            // The picked image's content URI is cropped directly.
                            startPhotoZoom(data.getData());
                        }
                        break;
                    // The photo is read from the EXTRA_OUTPUT file, because the capture result
                    // intent carries no image data.
                    case IMAGE_ACTION_CAPTURE:
                        Uri uri = null;
                        // Uses the same IMAGE_PATH and file name as the capture request, so the
                        // URI matches.
                        File tmpFile = new File(IMAGE_PATH, IMAGE_CAMERA_TMP);
                        uri = PermissionHelper.getFileUri(s_instance, tmpFile);
                        startPhotoZoom(uri);
                        break;
                    // The crop was started with return-data, so the bitmap comes back inline under
                    // the "data" extra.
                    case IMAGE_ACTION_ZOOM:
                        if (data != null && data.getExtras() != null) {
                            // A crop app that writes no "data" extra leaves the bitmap null, which
                            // is logged below.
                            Bitmap bitmap = data.getExtras().getParcelable("data");
                            if (bitmap != null) {
                                // Each crop overwrites the same avatar.jpg.
                                String avatarFile = IMAGE_PATH + File.separator + IMAGE_AVATAR;
                                File file = new File(avatarFile);
                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(file);
                                    // The cropped bitmap is saved as JPEG at quality 90 into
                                    // avatar.jpg. That file is uploaded and kept as the game's
                                    // local copy; the next crop overwrites it.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    // The upload is posted only after compress has written the
                                    // file without throwing.
                                    Message message = new Message();
                                    message.what = MSG_IMAGE_UPLOAD;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("memberid", IMAGE_MEMBERID);
                                    bundle.putString("username", IMAGE_USERNAME);
                                    bundle.putString("token", IMAGE_TOKEN);
                                    bundle.putString("filepath", avatarFile);
                                    message.setData(bundle);
                                    myHandler.sendMessage(message);
                                } catch (Exception e) {
                                    Log.e(TAG, "Photo zoom error => " + e, e);
                                } finally {
                                    // The stream is closed whether or not the save succeeded.
                                    IOUtils.close(out);
                                }
                                // The camera temporary file is deleted after every crop result
                                // with a bitmap, whether or not the save worked.
                                tmpFile = new File(IMAGE_PATH, IMAGE_CAMERA_TMP);
                                if (tmpFile.exists()) {
                                    tmpFile.delete();
                                }
                            } else {
                                Log.e(TAG, "IMAGE Zoom Finished, but result data is invalid.");
                            }
                        }

                        break;
                }
            }
            // Returning from the system permission settings page: PermissionHelper re-checks the
            // permissions at that point.
            if (requestCode == XXPermissions.SETTINGS_REQUEST_CODE) {
                Log.d(TAG, "从系统权限设置页返回");
                PermissionHelper.onActivityResult(this);
            }
            // super receives every result, including image results handled above, so the
            // superclass and any plugins see them too.
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Starts the system crop activity for a square image at the stored output size. A null URI is
     * ignored.
     */
    protected void startPhotoZoom(Uri uri) {
        // A null URI from a failed pick or capture simply stops the flow.
        if (uri != null) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            // aspectX aspectY 是宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // outputX outputY 是裁剪图片宽高
            intent.putExtra("outputX", IMAGE_WIDTH);
            intent.putExtra("outputY", IMAGE_HEIGHT);
            intent.putExtra("scale", true);
            // return-data asks the crop app to put the bitmap in the result intent, where
            // IMAGE_ACTION_ZOOM reads it.
            intent.putExtra("return-data", true);
            // The grant flags let the crop app read the source URI, including the camera file URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                startActivityForResult(intent, IMAGE_ACTION_ZOOM);
            } catch (Throwable e) {
                Log.e(TAG, "startPhotoZoom error => " + e, e);
            }
        }
    }

    /**
     * Shows a progress dialog, uploads the file on a background task, and reports the remote URL
     * to the game through updateUserAvatar.
     */
    private static void uploadImage(final String memberId, final String userName, final String userToken, final String filePath) {
        Log.d(TAG, "Uploading Avatar => " + memberId + " / " + userName
                + " / *** / " + filePath);
        // Created on the calling thread, which is the main looper when called from
        // MSG_IMAGE_UPLOAD.
        final ProgressDialog mProgressDialog = ProgressDialog.show(s_instance, "提示", "正在上传头像，请稍候...");
        // The network upload runs off the UI thread through App.execute.
        App.execute(new Runnable() {
            @Override
            public void run() {
                String imgUrl = null;
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("memberid", memberId);
                    params.put("username", userName);
                    params.put("token", userToken);
                    // The sign is the MD5 of memberId, userName and userToken concatenated in that
                    // order with a fixed suffix string.
                    String signBase = memberId + userName + userToken + "YOUR_AVATAR_SIGN_SALT";
                    String sign = BaseUtils.md5Digest(signBase);
                    params.put("sign", sign);
                    String url = Hosts.getAvatarUploadUrl();
                    // Any exception leaves imgUrl null and is treated like an empty response.
                    imgUrl = OkHttpUtils.uploadFile(url, filePath, params);
                    Log.d(TAG, "Avatar Upload Finished => " + url + " << " + imgUrl);
                } catch (Exception e) {
                    Log.e(TAG, "Avatar Upload Error : " + e, e);
                }
                // An empty or null URL shows a failure toast and sends no callback.
                if (TextUtils.isEmpty(imgUrl)) {
                    showToast("上传失败，请稍后再试...", 1);
                } else {
                    // The game receives, for example,
                    // {"result":1,"memberid":...,"local":".../avatar.jpg","remote":...}.
                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("result", RESULT_SUCCESS);
                        jsonObj.put("memberid", memberId);
                        jsonObj.put("local", filePath);
                        jsonObj.put("remote", imgUrl);
                        Log.d(TAG, "Game Callback [updateUserAvatar] => " + jsonObj.toString());
                        callGameFunction("updateUserAvatar", jsonObj.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, "updateUserAvatar callback json error : " + e);
                    }
                }
                // The dialog is dismissed on both the success and the failure path.
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Asks for confirmation before BaseUtils.callPhone dials. Cancel does nothing.
     */
    public static void callPhone(final String phoneNum) {
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(s_instance)
                        .setTitle("提示")
                        .setMessage("拨打电话 ： " + phoneNum + "，是否继续？")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        BaseUtils.callPhone(s_instance, phoneNum);
                                    }
                                }).setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                            }
                        }).show();
            }
        });
    }

    /**
     * The customer service values come from the overridable instance methods.
     */
    public static String getServiceQQ() {
        return s_instance.getCustomerServiceQQ();
    }

    public static String getServiceTel() {
        return s_instance.getCustomerServiceTel();
    }

    /**
     * Formats the release date as eight digits, year then month then day.
     */
    public static String getReleaseDate() {
        Date date = BaseUtils.getReleaseDate(s_instance);
        if (date != null) {
            return new SimpleDateFormat("yyyyMMdd").format(date);
        }
        // A fixed string is returned when BaseUtils has no release date.
        return "20191231";
    }

    /**
     * Maps the BaseUtils mode check to 1 or 0.
     */
    public static int getRunningMode() {
        return BaseUtils.isReviewMode(s_instance) ? 1 : 0;
    }

    /**
     * Does nothing after onDestroy has cleared the handler. Otherwise validate runs after
     * SDK_CALL_DELAY.
     */
    public static void startValidate() {
        if (myHandler == null) {
            return;
        }
        myHandler.sendEmptyMessageDelayed(MSG_VALIDATE, SDK_CALL_DELAY);
    }

    /**
     * Opens the URL with any app that handles ACTION_VIEW. An empty URL is ignored, and a missing
     * handler is logged.
     */
    public static void openBrowser(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            s_instance.startActivity(intent);
        } catch (Throwable e) {
            Log.e(TAG, "openBrowser error => " + e, e);
        }
    }

    public static BaseGame getInstance() {
        return s_instance;
    }

    /**
     * Returns the installed versionCode, or 0 when the package is not found or the lookup throws.
     */
    public static int checkAppVersion(String packageName) {
        try {
            PackageInfo packageInfo = s_instance.getPackageManager().getPackageInfo(packageName, 0);
            Log.d(TAG, "APP Version Check Result : " + packageName + " >> " + packageInfo.versionCode);
            return packageInfo.versionCode;
        } catch (Throwable e) {
            Log.e(TAG, "APP Version Check Error : " + e, e);
            return 0;
        }
    }

    /**
     * Launches a given activity of another package. A missing app or class is logged and ignored.
     */
    public static void openApp(String packagename, String classname) {
        Log.d(TAG, "Start App  => " + packagename + " : " + classname);
        try {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName(packagename, classname);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK starts the other app in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cn);
            s_instance.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "OpenApp Error : " + e, e);
        }
    }

    /**
     * Returns 1 from API 19 and 0 below API 17. On API 17 and 18 it decides by the WebView user
     * agent.
     */
    public static int isSupportWebGL() {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 19) {
            return 1;
        }
        if (sdkVersion < 17) {
            return 0;
        }

        // A temporary WebView is created only to read the user agent string and is destroyed right
        // after.
        WebView webView = new WebView(s_instance);
        String ua = webView.getSettings().getUserAgentString();
        webView.destroy();
        boolean unsupport = ua.contains("534.30");
        return unsupport ? 0 : 1;
    }

    /**
     * Describes the launch URI as JSON for the game. It returns an empty string when there is no
     * activity, no URI, or parsing fails.
     */
    public static String getLaunchScheme() {
        if (s_instance == null) {
            return "";
        }

        String str = null;
        // A URI recorded by LauncherActivity takes precedence over the data of the current intent.
        Uri uri = LauncherActivity.getLaunchUri();
        if (uri == null) {
            Intent intent = s_instance.getIntent();
            uri = intent == null ? null : intent.getData();
        }

        if (uri == null) {
            Log.w(TAG, "getLaunchScheme Fail: Empty URI");
            return "";
        }

        // For a URI with scheme s, host h, path /p, no port and query id=7, the result is
        // {"uri":...,"scheme":"s","host":"h","path":"/p","port":-1,"params":{"id":"7"}}.
        try {
            JSONObject schemeObj = new JSONObject();
            schemeObj.put("uri", uri.toString());
            String scheme, host, path;
            scheme = uri.getScheme();
            host = uri.getHost();
            path = uri.getPath();
            if (!TextUtils.isEmpty(scheme)) {
                schemeObj.put("scheme", scheme);
            }
            if (!TextUtils.isEmpty(host)) {
                schemeObj.put("host", host);
            }
            if (!TextUtils.isEmpty(path)) {
                schemeObj.put("path", path);
            }
            // Uri.getPort returns -1 when the URI has no port.
            schemeObj.put("port", uri.getPort());
            JSONObject paramObj = new JSONObject();
            schemeObj.put("params", paramObj);

            // getQueryParameterNames throws for non-hierarchical URIs. The catch then leaves str
            // null, and the method returns an empty string.
            Set<String> params = uri.getQueryParameterNames();
            if (params != null && params.size() > 0) {
                String value = null;
                for (String key : params) {
                    value = uri.getQueryParameter(key);
                    if (value != null) {
                        paramObj.put(key, value);
                    }
                }
            }
            str = schemeObj.toString();
        } catch (Exception e) {
            Log.e(TAG, "Scheme Parsing Exception => " + e, e);
        }

        Log.d(TAG, "getLaunchScheme => " + str);

        // A parsing failure yields an empty string, never null.
        if (str == null) {
            str = "";
        }

        return str;
    }

    /**
     * Returns 0 for no activity or empty text, and 1 once the copy is posted. The 1 does not
     * confirm that the copy succeeded.
     */
    public static int copyToClipboard(final String text) {
        if (s_instance == null || TextUtils.isEmpty(text)) {
            return 0;
        }

        // The clipboard is written on the UI thread, and any failure there is only logged.
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager cm = (ClipboardManager) s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(text);
                } catch (Throwable e) {
                    Log.e(TAG, "CopyToClipboard Exception => " + e, e);
                }
            }
        });
        return 1;
    }

    public static void feedback() {
        //已作废
    }

    public static void setUserMode(int userMode) {
        Log.d(TAG, "setUserMode => " + userMode);
        BaseUtils.setUserMode(s_instance, userMode);
    }

    /**
     * Guest mode always reports 999, whatever user mode was stored.
     */
    public static int getUserMode() {
        return AccountManager.getInstance().isGuestMode() ? 999 : BaseUtils.getUserMode(s_instance);
    }

    /**
     * Returns -1 for an empty name, 1 when the package is in the installed list, and 0 when it is
     * absent or the query fails.
     */
    public static int isAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return -1;
        }

        try {
            // On newer Android versions this list holds only the packages visible to this app, so
            // a package outside that set reads as 0.
            List<PackageInfo> packages = s_instance.getPackageManager().getInstalledPackages(0);
            if (packages != null) {
                for (int i = 0; i < packages.size(); i++) {
                    if (packageName.equals(packages.get(i).packageName)) {
                        Log.d(TAG, "App Installed => " + packageName);
                        return 1;
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "isAppInstalled Exception => " + e, e);
        }
        Log.d(TAG, "App Not Installed => " + packageName);
        return 0;
    }

    /**
     * Inserts an existing image file into the media gallery and starts a media scan. It returns 1
     * once the scan connection is requested, and 0 for bad input, a missing file or a failed
     * insert.
     */
    public static int saveImgToGallery(String filename, String title, String desc) {
        if (s_instance == null || TextUtils.isEmpty(filename) || TextUtils.isEmpty(title)
                || TextUtils.isEmpty(desc)) {
            return 0;
        }

        try {
            // image is effectively final, so the scanner callbacks below can capture it.
            File image = new File(filename);
            if (!image.exists()) {
                Log.e(TAG, "saveImgToGallery error, file not exists : " + filename);
                return 0;
            }
            // insertImage returns the new content URL, and an empty result counts as failure.
            String url = MediaStore.Images.Media.insertImage(s_instance.getContentResolver(), image.getAbsolutePath(), title, desc);
            Log.d(TAG, "saveImgToGallery insert url : " + url);
            if (TextUtils.isEmpty(url)) {
                Log.d(TAG, "saveImgToGallery insert fail.");
                return 0;
            }
            // The connection is kept in msc, so its own callbacks can scan the file and then
            // disconnect.
            msc = new MediaScannerConnection(s_instance, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    try {
                        msc.scanFile(image.getAbsolutePath(), null);
                    } catch (Exception e) {
                        Log.e(TAG, "MediaScannerConnection onMediaScannerConnected error => " + e, e);
                    }
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    try {
                        msc.disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "MediaScannerConnection onScanCompleted error => " + e, e);
                    }
                }
            });
            // The scan runs asynchronously after connect returns.
            msc.connect();
            return 1;
        } catch (Throwable e) {
            Log.e(TAG, "saveImgToGallery error => " + e, e);
            return 0;
        }
    }

    /**
     * True when at least one activity matches the intent with MATCH_DEFAULT_ONLY, so
     * launchAppSettings starts only resolvable intents.
     */
    private static boolean isIntentAvailable(Intent intent) {
        final PackageManager packageManager = s_instance.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * settingsPage 2 tries the notification settings page first, passing both the standard extras
     * and the "app_package" and "app_uid" extras. Every request then falls back to the app details
     * page. It returns 1 only when an activity was actually started.
     */
    public static int launchAppSettings(int settingsPage) {
        // Returns 0 when there is no activity to start from.
        if (s_instance == null) {
            return 0;
        }
        Log.d(TAG, "launchAppSettings => " + settingsPage);
        Intent intent = null;

        //Android 8.0 开始支持应用通知设置页
        if (settingsPage == 2) {
            try {
                intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, s_instance.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, s_instance.getApplicationInfo().uid);
                intent.putExtra("app_package", s_instance.getPackageName());
                intent.putExtra("app_uid", s_instance.getApplicationInfo().uid);
                if (isIntentAvailable(intent)) {
                    s_instance.startActivity(intent);
                    return 1;
                }
            } catch (Exception e) {
                Log.e(TAG, "launchAppDetailsSettings Exception => " + e, e);
            }
        }

        // Reached for any other page value, or when the notification page cannot be resolved or
        // throws.
        try {
            intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", s_instance.getPackageName(), null));
            if (isIntentAvailable(intent)) {
                s_instance.startActivity(intent);
                return 1;
            }
        } catch (Exception e) {
            Log.e(TAG, "launchAppDetailsSettings Exception => " + e, e);
        }

        // 0 means neither settings page could be opened.
        return 0;
    }

    /**
     * Reports 1 when PushManager says push is enabled, and 0 otherwise.
     */
    public static int hasPushPlugin() {
        boolean has = PushManager.getInstance().isEnabled();
        Log.d(TAG, "hasPushPlugin => " + has);
        return has ? 1 : 0;
    }

    /**
     * Returns 0 without a push plugin, even if system notifications are on.
     */
    public static int isNotificationEnabled() {
        if (s_instance == null || hasPushPlugin() == 0) {
            return 0;
        }
        boolean enabled = NotificationManagerCompat.from(s_instance).areNotificationsEnabled();
        Log.d(TAG, "isNotificationEnabled => " + enabled);
        return enabled ? 1 : 0;
    }

    /**
     * Voice support is always reported as 0.
     */
    public static int isVoiceEnabled() {
        return 0;
    }

    /**
     * Sets the superclass's hasFocus flag back to true.
     */
    public static void resetFocus() {
        if (s_instance == null) {
            return;
        }
        s_instance.hasFocus = true;
    }

    /**
     * Looks up the version code of another package through BaseUtils.
     */
    public static int getVersionCodeOfPackage(String packageName) {
        return BaseUtils.getVersionCode(s_instance.getApplicationContext(), packageName);
    }

    /**
     * On API 28 and later, sets the window's display cutout mode to
     * LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS.
     */
    private void setCutoutMode() {
        //最新的API允许使用刘海屏的异形区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The attributes are read, changed and written back, because the change applies only
            // after setAttributes.
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Starts a game-driven request for the necessary permissions on the UI thread and returns 1.
     * It returns 0 when no request is needed or the configured mode is 0 or less.
     */
    public static int requestNecessaryPermissions(int showDescDialog) {
        Log.d(TAG, "Game requestNecessaryPermissions => " + showDescDialog);
        // Reset on every call, so each request can deliver one callback.
        permissionCallback = false;

        // A configured description mode above 0 overrides the argument. For example, config 1 with
        // argument 2 gives mode 1, and config 0 with argument 2 gives mode 2.
        int mode = PermissionHelper.getNecessaryPermissionDesc();
        if (mode <= 0) {
            mode = showDescDialog;
        }

        // This check comes after the reset, so even a call that returns 0 clears the callback
        // flag.
        if (!PermissionHelper.needRequestPermission(s_instance) || PermissionHelper.getNecessaryPermissionMode() <= 0) {
            return 0;
        }

        // Copied into a final local so that the runnable can read it.
        final int dialogMode = mode;

        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Action<List<String>> grantedAction = new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        Log.d(TAG, "Game requestNecessaryPermissions onGranted.");
                        // The granted and denied actions share this flag. Whichever runs first
                        // initialises the plugins and reports 1 for granted or 2 for denied, and
                        // any later run is ignored.
                        if (!permissionCallback) {
                            permissionCallback = true;
                            AnalyticsManager.getInstance().init(s_instance);
                            AccountManager.getInstance().onPermissionRequested();
                            ADManager.getInstance().onPermissionRequested();
                            callGameFunction("requestNecessaryPermissionsCallback", 1);
                        }
                    }
                };

                Action<List<String>> deniedAction = new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        Log.w(TAG, "Game requestNecessaryPermissions onDenied.");
                        if (!permissionCallback) {
                            permissionCallback = true;
                            AnalyticsManager.getInstance().init(s_instance);
                            AccountManager.getInstance().onPermissionRequested();
                            ADManager.getInstance().onPermissionRequested();
                            callGameFunction("requestNecessaryPermissionsCallback", 2);
                        }
                    }
                };
                // Mode 1 requests without an explanation dialog. Any other value shows the
                // description dialog first.
                if (dialogMode == 1) {
                    PermissionHelper.requestNecessaryPermissions(s_instance, grantedAction, deniedAction);
                } else {
                    PermissionHelper.requestNecessaryPermissionsWithDescDialog(s_instance, grantedAction, deniedAction);
                }
            }
        });
        // 1 means only that the request was started, not that any permission was granted.
        return 1;
    }

    /**
     * Delegates the permission check to BaseUtils.
     */
    @Override
    public boolean checkGamePermission(String permission) {
        return BaseUtils.hasPermission(permission);
    }

    /**
     * Receives the result of user validation. It can forward to an optional wrapped listener,
     * which may take over the success or error handling.
     */
    public static class MyApiRequestListener implements ApiRequestListener {
        /**
         * Null when built with the no-argument constructor, in which case every result is handled
         * here.
         */
        private final ApiRequestListener callbackListener;

        public MyApiRequestListener() {
            this.callbackListener = null;
        }

        public MyApiRequestListener(ApiRequestListener listener) {
            this.callbackListener = listener;
        }

        /**
         * Always returns true. AccountManager is told first, then the wrapped listener can end
         * handling by returning true, and only apiType 0 updates the account state.
         */
        @Override
        public boolean onSuccess(int apiType, Map<String, Object> results) {
            if (s_instance == null) {
                return true;
            }

            // AccountManager is notified before the wrapped listener, so it sees every success.
            AccountManager.getInstance().onUserValidated((GameActivity) s_instance, true, RESULT_SUCCESS, results);

            boolean isBreak = false;
            if (callbackListener != null) {
                isBreak = callbackListener.onSuccess(apiType, results);
                if (isBreak) {
                    return true;
                }
            }

            // The results map is expected to hold String values for these keys. A value of another
            // type would make the casts throw.
            if (apiType == 0) {
                String userId = (String) results.get("uid");
                String accessToken = (String) results.get("access_token");
                String refreshToken = (String) results.get("refresh_token");
                PrefUtil.setAccessToken(s_instance.getApplicationContext(), accessToken);
                PrefUtil.setRefreshToken(s_instance.getApplicationContext(), refreshToken);
                String userName = (String) results.get("u");
                String isReg = (String) results.get("isreg");
                // Only the exact string "1" marks the user as newly registered.
                s_isReg = (isReg != null && isReg.equals("1"));
                s_isUserValidated = true;
                // 正常用户ID
                s_uid = userId;
                s_uname = userName;
                // 访问令牌
                s_accessToken = accessToken;
                s_refreshToken = refreshToken;

                // The uid and name are persisted through BaseUtils as soon as they are known.
                BaseUtils.saveAccountInfo(s_instance, s_uid, s_uname);

                // Account info from the third-party SDK takes precedence over the t_ keys of the
                // server result. s_platform and s_thirdExt change only on this branch.
                AccountInfo sdkAccountInfo = AccountManager.getInstance().getSDKAccountInfo();
                if (sdkAccountInfo != null) {
                    s_platform = sdkAccountInfo.getPlatform();
                    s_thirdUid = sdkAccountInfo.getId();
                    s_thirdUname = sdkAccountInfo.getName();
                    s_thirdAvatar = sdkAccountInfo.getAvatarUrl();
                    s_thirdUSex = String.valueOf(sdkAccountInfo.getSex());
                    s_thirdUNick = sdkAccountInfo.getNickname();
                    s_thirdAudit = sdkAccountInfo.getAudit();
                    s_thirdExt = sdkAccountInfo.getExt();
                } else {
                    // Without SDK account info, the third-party fields come from the server
                    // result, and a missing audit value passes through StrUtils.getInt.
                    s_thirdUid = (String) results.get("t_uid");
                    s_thirdUname = (String) results.get("t_uname");
                    s_thirdAvatar = (String) results.get("t_uavatar");
                    s_thirdUSex = (String) results.get("t_usex");
                    s_thirdUNick = (String) results.get("t_unick");
                    s_thirdAudit = StrUtils.getInt((String) results.get("t_uaudit"));
                }
                // The config is read before the result JSON is built, and it is attached only if
                // it parses.
                String configJson = (String) results.get("config");
                JSONObject returnResult = new JSONObject();
                try {
                    // The result is sent as a string, so the game sees "result":"1".
                    returnResult.put("result", String.valueOf(RESULT_SUCCESS));
                    returnResult.put("uid", s_uid);
                    returnResult.put("token", s_accessToken);
                    returnResult.put("uname", s_uname);

                    // freeday
                    int freeday = -1;
                    // In debug mode a non-negative local flag wins. Otherwise the server's
                    // "freeday" is used, and a missing value gives -1, so the key is left out. For
                    // example, a server "3" adds "freeday":3.
                    if (App.IS_DEBUG_MODE) {
                        freeday = BaseUtils.getFreeDayFlag();
                    }
                    if (freeday < 0) {
                        freeday = StrUtils.getInt((String) results.get("freeday"), -1);
                    }
                    if (freeday >= 0) {
                        returnResult.put("freeday", freeday);
                    }

                    // game config
                    if (!TextUtils.isEmpty(configJson)) {
                        // Malformed config JSON is logged, and the key is left out without
                        // aborting the rest of the result.
                        try {
                            JSONObject parseResult = new JSONObject(configJson);
                            returnResult.put("config", parseResult);
                        } catch (JSONException e) {
                            Log.e(TAG, "Game Config Data Format Error => " + e, e);
                        }
                    }

                    // Each optional SDK field is added only when it is set. The game must treat
                    // every sdk key as possibly absent.
                    if (s_platform > 0) {
                        returnResult.put("platform", s_platform);
                    }
                    if (!TextUtils.isEmpty(s_thirdUid)) {
                        returnResult.put("sdkuid", s_thirdUid);
                    }
                    // The union and open ids are taken only from SDK account info, never from the
                    // server result.
                    if (sdkAccountInfo != null && !TextUtils.isEmpty(sdkAccountInfo.getUnionId())) {
                        returnResult.put("sdkunionid", sdkAccountInfo.getUnionId());
                    }
                    if (sdkAccountInfo != null && !TextUtils.isEmpty(sdkAccountInfo.getOpenId())) {
                        returnResult.put("sdkopenid", sdkAccountInfo.getOpenId());
                    }
                    if (!TextUtils.isEmpty(s_thirdUname)) {
                        returnResult.put("sdkuname", s_thirdUname);
                    }
                    if (!TextUtils.isEmpty(s_thirdUSex)) {
                        returnResult.put("sdkusex", s_thirdUSex);
                    }
                    if (!TextUtils.isEmpty(s_thirdAvatar)) {
                        returnResult.put("sdkuavatar", s_thirdAvatar);
                    }
                    if (!TextUtils.isEmpty(s_thirdUNick)) {
                        returnResult.put("sdkunick", s_thirdUNick);
                    }
                    // 0 is a valid audit value and is included. Only the default of -1 is omitted.
                    if (s_thirdAudit >= 0) {
                        returnResult.put("sdkuaudit", s_thirdAudit);
                    }

                    // A non-empty ext string is parsed and merged into s_thirdExt. Malformed ext
                    // JSON falls to the outer catch, which leaves only sdkext out.
                    if (results.containsKey("ext")) {
                        String ext = (String) results.get("ext");
                        if (!TextUtils.isEmpty(ext)) {
                            JSONObject extObj = new JSONObject(ext);
                            // With no existing ext, the parsed object is used as it is.
                            if (s_thirdExt == null) {
                                s_thirdExt = extObj;
                            } else {
                                // Keys from the server override equal keys already present.
                                // {"a":1} merged with {"a":2,"b":3} gives {"a":2,"b":3}.
                                Iterator<String> it = extObj.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    Object value = extObj.get(key);
                                    s_thirdExt.put(key, value);
                                }
                            }
                        }
                    }
                    // Added last, after the merge, so it carries the combined ext.
                    if (s_thirdExt != null) {
                        returnResult.put("sdkext", s_thirdExt);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Validate Result Data Format Error => " + e, e);
                }
                // The attempt number is the retry count plus 1, so a first-try success logs 1.
                Log.d(TAG, "********验证用户成功，" + (validateRetryTime + 1) + "次尝试*********");
                if (App.IS_DEBUG_MODE) {
                    showToast("用户验证成功", 1);
                }
                // Success resets the retry budget for the next validation.
                validateRetryTime = 0;
                // Without a pending startLogin, the state above is kept, but the game, ADManager
                // and setMemberId are skipped. A success triggered only by startValidate therefore
                // reports nothing.
                if (isStartLoginCalled) {
                    isStartLoginCalled = false;
                } else {
                    Log.w(TAG, "********MyApiRequestListener 重复用户验证");
                    return true;
                }

                // 验证成功
                if (s_loginMode == 2) {
                    // showCenter set mode 2, so this success is answered through the center
                    // callback instead of the login callback.
                    callGameFunction("SDKShowCenterCallBack", returnResult.toString());
                } else {
                    loginCallback(returnResult.toString());
                }
                // ADManager and the member id are updated only after the game has been told of the
                // login.
                ADManager.getInstance().onUserLogin((GameActivity) s_instance, returnResult);
                setMemberId(s_uid);
            }
            return true;
        }

        /**
         * Always returns true. Code 150 is ignored, 153 and 154 log the user out and explain why,
         * 151 reports RESULT_LOGIN_FAILED, and other apiType 0 errors schedule a retry.
         */
        @Override
        public boolean onError(int apiType, int errorCode) {
            if (s_instance == null) {
                return true;
            }

            // AccountManager receives every error before the wrapped listener can take over.
            AccountManager.getInstance().onUserValidated((GameActivity) s_instance, false, errorCode, null);

            // A wrapped listener that returns true stops all of the handling below, including the
            // retry.
            if (callbackListener != null && callbackListener.onError(apiType, errorCode)) {
                return true;
            }

            Log.e(TAG, "********MyApiRequestListener onError, statusCode = "
                    + errorCode);
            // Only validation errors, with apiType 0, change state here. For any other apiType the
            // error is only logged.
            if (apiType == 0 && errorCode != 150) {
                // 153 marks a deregistered account. The user is logged out fully and then shown an
                // alert with a button that does nothing.
                if (errorCode == 153) {
                    // 用户被注销
                    s_isUserValidated = false;
                    GameActivity.logoutCallback(true);
                    // The alert is informational only, and the login does not continue.
                    App.showAlert(s_instance, "登录失败", "此账号已注销。", "确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                } else if (errorCode == 154) {
                    // 用户被冻结
                    s_isUserValidated = false;
                    GameActivity.logoutCallback(true);
                    App.showAlert(s_instance, "登录失败", "此账号已冻结。", "确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                } else if (errorCode == 151) {
                    // 151 ends the login with no retry. The game receives {"result":"3"}.
                    s_isUserValidated = false;
                    loginCallback(RESULT_LOGIN_FAILED);
                } else {
                    // 验证失败
                    s_isUserValidated = false;
                    //重试
                    if (myHandler != null) {
                        // Other codes retry after 1000 ms. The chain ends after MAX_RETRY
                        // attempts, when the handler sends RESULT_FAIL.
                        myHandler.sendEmptyMessageDelayed(MSG_RETRY_VALIDATE, 1000);
                    }
                }
            }
            return true;
        }
    }
}
