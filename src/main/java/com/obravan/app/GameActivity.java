/*
 * Hosts the game on Android: it passes activity lifecycle callbacks on to the account, payment,
 * ad, analytics, OTA, push, feedback and share managers, and exposes static entry points that the
 * game engine calls to reach those managers. Results go back to the game through callGameFunction
 * as JSON strings, for payments, downloads, order queries, screen resizes and account
 * deregistration. Static calls reach the live activity through the shared s_instance, and many of
 * them return -9 or -1 when it is absent. A one-second main-thread timer runs only between
 * onResume and onPause, and doFinish tears everything down a single time, guarded by hasFinished.
 */
package com.obravan.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obravan.ISimpleEventListener;
import com.obravan.account.AccountManager;
import com.obravan.account.GameUserProfile;
import com.obravan.account.RealNameManager;
import com.obravan.config.ConfigManager;
import com.obravan.config.ExConfigUpdater;
import com.obravan.net.Hosts;
import com.obravan.payment.IPaymentCallback;
import com.obravan.payment.OrderInfo;
import com.obravan.payment.PaymentManager;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.analytics.AnalyticsManager;
import com.obravan.plugins.feedback.FeedbackManager;
import com.obravan.plugins.ota.OTAManager;
import com.obravan.plugins.push.PushManager;
import com.obravan.plugins.share.ShareManager;
import com.obravan.report.BuglyAgent;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.net.UDPUtils;
import com.obravan.sdk.common.utils.ApkUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.MobileNetworkOperators;
import com.obravan.sdk.common.utils.StrUtils;
import com.obravan.sdk.common.utils.UUIDUtils;
import com.obravan.sdk.common.utils.Utils;
import com.obravan.updater.DownloadHelper;
import com.obravan.web.WebViewManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class GameActivity extends BaseGame {
    /**
     * Delay between timer ticks, and the first delay after each onResume.
     */
    private static final int TIMER_INTERVAL_MS = 1000;
    private static final String TAG = "ENJOY_GAME";
    private static final String TAG_AD = "ENJOY_AD";

    /**
     * Set to true by every getGameInfo call and never reset in this class.
     */
    public static boolean creatorReady;
    /**
     * Set at the start of onCreate and reported to the game as game_launch_time.
     */
    protected static long startTimestamp;
    /**
     * Main-looper handler that carries only the timer in this class; it is created in onCreate and
     * set to null in doFinish, which is what ends the timer for good.
     */
    private Handler _timerHandler;
    /**
     * Set by onTrimMemory when the UI is hidden and cleared in onResume; hasHideForSeconds reads
     * it.
     */
    private boolean mUIHidden = false;
    /**
     * Long.MAX_VALUE marks "not hidden"; the value is only read while mUIHidden is true, and by
     * then onTrimMemory has replaced it with a real time.
     */
    private long mUIHiddenTimeStamp = Long.MAX_VALUE;
    protected OrderInfo orderAfterLogin = null;
    /**
     * Last known screen size in pixels; it stays null unless fold-screen support is on, and then a
     * size change is reported only when this value is non-null.
     */
    private Point mScreenSize = null;
    /**
     * Time of the last onStop; onRestart subtracts it to get how long the activity stayed stopped.
     */
    private long mStopTimestamp = Long.MAX_VALUE;
    /**
     * Captured in onStop; onRestart treats a false value as the app coming back from the
     * background.
     */
    private boolean mIsAppRunningForeground = false;
    /**
     * Makes doFinish run once even though both finish() and onDestroy can call it.
     */
    private boolean hasFinished = false;

    // Periodic update while the game is in the foreground; re-posts itself until the handler is released
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Remote config is checked only after the privacy agreement is in place; the ad
                // update still runs on every tick.
                if (BaseUtils.isStrictPrivacyReady()) {
                    ExConfigUpdater.checkConfigVersion();
                }
                // Exceptions are caught so that a failing tick does not stop the timer; the
                // re-post below still happens.
                ADManager.getInstance().onUpdate(GameActivity.this);
            } catch (Exception e) {
                Log.e(TAG, "Update Timer Exception => " + e, e);
            }

            // onPause stops the chain by removing pending posts, and doFinish also sets the
            // handler to null, so a tick already running cannot post again.
            if (_timerHandler != null) {
                _timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate so the launch time leaves out the base class setup.
        startTimestamp = System.currentTimeMillis();

        // Set before super.onCreate so the base class already sees the flag when its own onCreate
        // runs.
        sensorEnabled = BaseUtils.isStrictPrivacyReady();

        super.onCreate(savedInstanceState);

        // When fold support is on, the starting size is recorded so onConfigurationChanged can
        // tell whether the size really changed.
        supportFoldScreen = ConfigManager.supportFoldScreen();
        if (supportFoldScreen) {
            mScreenSize = BaseUtils.getScreenSize(this);
            Log.d(TAG, "GameActivity FoldScreen Support Enabled, Current ScreenSize => " + mScreenSize);
        }

        // Managers are created in this order; PaymentManager also receives paymentCallback, which
        // sends every finished payment back through this activity.
        OTAManager.getInstance().onActivityCreate(this, savedInstanceState);
        AnalyticsManager.getInstance().onActivityCreate(this, savedInstanceState);
        AccountManager.getInstance().onActivityCreate(this, savedInstanceState);
        PaymentManager.getInstance().onActivityCreate(this, savedInstanceState, paymentCallback, getChannelID(), BaseUtils.isReviewMode(this));
        PushManager.getInstance().onActivityCreate(this, savedInstanceState);
        ADManager.getInstance().onActivityCreate(this, savedInstanceState);
        FeedbackManager.getInstance().onActivityCreate(this, savedInstanceState);
        ShareManager.getInstance().onActivityCreate(this, savedInstanceState);

        // Created after the managers; the first tick is not posted here but in onResume.
        _timerHandler = new Handler(Looper.getMainLooper());

        // Creator games check for an OTA update with the tag "creator" half a second after
        // creation, and only once privacy is ready.
        if (BaseUtils.isStrictPrivacyReady()) {
            if (ConfigManager.isCreatorGame()) {
                App.runOnUiThread(() -> checkForUpdate("creator"), 500);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The account manager may swap in its own wrapped context; a null result falls back to the
        // context the system passed in.
        Context context = AccountManager.getInstance().onActivityAttachBaseContext(this, newBase);
        super.attachBaseContext(context != null ? context : newBase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Game onStart.");

        AccountManager.getInstance().onActivityStart(this);
        ADManager.getInstance().onActivityStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For example, if onStop ran at t=10000 ms and onRestart runs at t=25000 ms, the duration
        // is 15000 ms.
        long duration = System.currentTimeMillis() - mStopTimestamp;
        // The timestamp is moved to now, so a second onRestart without an onStop in between would
        // measure from this point.
        mStopTimestamp = System.currentTimeMillis();
        Log.d(TAG, "Game onRestart => " + mIsAppRunningForeground + " : " + duration);

        // True when onStop found the app no longer in the foreground, meaning the user left the
        // app rather than only this activity.
        boolean firstForeground = !mIsAppRunningForeground;
        mIsAppRunningForeground = true;

        AccountManager.getInstance().onActivityRestart(this, firstForeground, duration);
        ADManager.getInstance().onActivityRestart(this, firstForeground, duration);
    }

    @Override
    protected void onStop() {
        // Both values are captured before super.onStop, so onRestart can later measure time away
        // and decide whether the app went to the background.
        mStopTimestamp = System.currentTimeMillis();
        mIsAppRunningForeground = BaseUtils.isAppRunningForeground();
        Log.d(TAG, "Game onStop => " + mIsAppRunningForeground + " : " + mStopTimestamp);

        super.onStop();
        AccountManager.getInstance().onActivityStop(this);
        ADManager.getInstance().onActivityStop(this);
        OTAManager.getInstance().onActivityStop(this);
        FeedbackManager.getInstance().onActivityStop(this);
        ShareManager.getInstance().onActivityStop(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Game onResume.");

        // Returning to the foreground clears the hidden state, so onTrimMemory's 300-second rule
        // starts again from the next hide.
        mUIHidden = false;
        mUIHiddenTimeStamp = Long.MAX_VALUE;

        try {
            if (_timerHandler != null) {
                // Any pending tick is cleared first so that resuming twice cannot start two timer
                // chains running side by side.
                _timerHandler.removeCallbacksAndMessages(null);
                _timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL_MS);
            }

            // One try wraps all the managers, so an exception in one of them skips the managers
            // after it; only the log records it.
            AnalyticsManager.getInstance().onActivityResume(this);
            AccountManager.getInstance().onActivityResume(this);
            ADManager.getInstance().onActivityResume(this);
            PaymentManager.getInstance().onResume();
            OTAManager.getInstance().onActivityResume(this);
            FeedbackManager.getInstance().onActivityResume(this);
            ShareManager.getInstance().onActivityResume(this);
        } catch (Exception e) {
            Log.e(TAG, "Game onResume error => " + e, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "Game onPause.");

        // Statistics are saved on every pause as well as in doFinish.
        GameStatistics.updateGameStatistics();
        if (null != _timerHandler) {
            // Stops the timer without dropping the handler, so onResume can start it again.
            _timerHandler.removeCallbacksAndMessages(null);
        }

        try {
            AnalyticsManager.getInstance().onActivityPause(this);
            AccountManager.getInstance().onActivityPause(this);
            ADManager.getInstance().onActivityPause(this);
            PaymentManager.getInstance().onPause();
            OTAManager.getInstance().onActivityPause(this);
            FeedbackManager.getInstance().onActivityPause(this);
            ShareManager.getInstance().onActivityPause(this);
        } catch (Exception e) {
            Log.e(TAG, "Game onPause error => " + e, e);
        }
    }

    /**
     * Shared teardown for finish(), onDestroy of the task root, and the forced exit in
     * onTrimMemory; it saves statistics, ends the timer, lets each manager clean up, then stops
     * the game and calls App.reportAndExit.
     */
    private void doFinish() {
        if (hasFinished) {
            return;
        }
        hasFinished = true;

        GameStatistics.updateGameStatistics();
        // Setting the handler to null, not only clearing it, keeps onResume and any running tick
        // from starting the timer again.
        if (null != _timerHandler) {
            _timerHandler.removeCallbacksAndMessages(null);
            _timerHandler = null;
        }

        // Throwable is caught so that a manager failing during cleanup still lets stopGame and
        // App.reportAndExit below run.
        try {
            AnalyticsManager.getInstance().onAppExit(this);
            PaymentManager.getInstance().onDestroy();

            AccountManager.getInstance().onActivityDestroy(this);
            ADManager.getInstance().onActivityDestroy(this);
            OTAManager.getInstance().onActivityDestroy(this);
            FeedbackManager.getInstance().onActivityDestroy(this);
            ShareManager.getInstance().onActivityDestroy(this);
        } catch (Throwable e) {
            Log.e(TAG, "doFinish Error => " + e, e);
        }

        stopGame();
        App.reportAndExit();
    }

    @Override
    public void finish() {
        Log.i(TAG, "Game Finish.");

        // Teardown runs before super.finish(); hasFinished makes the later onDestroy skip it.
        doFinish();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "Game onDestroy.");

        // An activity that is not the task root is destroyed without tearing down the shared
        // managers or ending the process.
        if (!isTaskRoot()) {
            super.onDestroy();
            return;
        }

        doFinish();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        AccountManager.getInstance().onNewIntent(this, intent);
        PaymentManager.getInstance().onNewIntent(this, intent);
        ShareManager.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        AccountManager.getInstance().onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        AccountManager.getInstance().onAttachedToWindow(this);
        PaymentManager.getInstance().onAttachedToWindow(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        PaymentManager.getInstance().onActivityResult(requestCode, resultCode, data);
        AccountManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
        ShareManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "GameActivity onConfigurationChanged");
            Log.d(TAG, "GameActivity onConfigurationChanged uiMode          =========> " + newConfig.uiMode);
            Log.d(TAG, "GameActivity onConfigurationChanged orientation     =========> " + newConfig.orientation);
            Log.d(TAG, "GameActivity onConfigurationChanged screenSize(DP)  =========> " + newConfig.screenWidthDp + "," + newConfig.screenHeightDp);
            Log.d(TAG, "GameActivity onConfigurationChanged screenLayout    =========> " + newConfig.screenLayout);
        }

        AccountManager.getInstance().onActivityConfigurationChanged(this, newConfig);
        ShareManager.getInstance().onActivityConfigurationChanged(this, newConfig);

        // When a fold or unfold changes the pixel size, the game gets an onScreenResized call with
        // {"width":2200,"height":2480}, for example, 100 ms later on myHandler.
        if (supportFoldScreen) {
            Point screenSize = BaseUtils.getScreenSize(this);
            if (mScreenSize != null && !mScreenSize.equals(screenSize)) {
                Log.d(TAG, "GameActivity ScreenSize Changed : " + mScreenSize + " => " + screenSize);
                myHandler.postDelayed(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("width", screenSize.x);
                        jsonObject.put("height", screenSize.y);
                        callGameFunction("onScreenResized", jsonObject.toString());
                        // The stored size is updated only after the game was called, so if
                        // building the JSON or the call throws, the next configuration change
                        // compares against the old size and reports again.
                        mScreenSize = screenSize;
                    } catch (Exception e) {
                        Log.e(TAG, "onScreenResized error", e);
                    }
                }, 100);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AccountManager.getInstance().onActivitySaveInstanceState(this, outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        AccountManager.getInstance().onActivityRestoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The account manager is asked first, then the ad manager; if either returns true the back
        // press is consumed and the default back handling is skipped.
        if (!AccountManager.getInstance().onActivityBackPressed(this) && !ADManager.getInstance().onActivityBackPressed(this)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        AccountManager.getInstance().onActivityRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Releases the engine-side callback registered under functionId and then starts the same exit
     * flow as the no-argument version.
     */
    public static void gameExit(final int functionId) {
        GameBridge.releaseFunction(functionId);
        gameExit();
    }

    /**
     * Runs on the UI thread and lets the account manager show its own exit flow; onExit saves
     * payment state and calls finishGame only when cleanUp returns 0, and onCancel leaves the game
     * running.
     */
    public static void gameExit() {
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountManager.getInstance().doGameExit((GameActivity) s_instance, new IExitCallback() {
                    @Override
                    public void onExit(boolean channelWillHandle) {
                        Log.d(TAG, "SDK Exit...");
                        s_instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PaymentManager.getInstance().onApplicationExit();

                                if (AccountManager.getInstance().cleanUp() == 0)
                                    finishGame();
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "SDK Exit Cancel");
                    }
                });
            }
        });
    }

    @Override
    public void sdkFastPay(String orderId, double payAmount, String uid, String userName, String itemName, String token, String itemId, int gwId) {
        // Builds an OrderInfo from the engine's arguments plus the third-party uid held in
        // s_thirdUid; sdkPay below differs from this method only in isFastPay.
        boolean singlePlayer = isSinglePayOrder(orderId);
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.isFastPay = true;
        orderInfo.orderId = orderId;
        orderInfo.uidStr = uid;
        orderInfo.sdkUID = s_thirdUid;
        orderInfo.unameStr = userName;
        orderInfo.itemName = itemName;
        orderInfo.itemId = itemId;
        orderInfo.payAmount = payAmount;
        orderInfo.token = token;
        orderInfo.isSinglePlayerOrder = singlePlayer;
        orderInfo.gwId = gwId;

        PaymentManager.getInstance().startPay(orderInfo);
    }

    @Override
    public void sdkPay(String orderId, double payAmount, String uid, String userName, String itemName, String token, String itemId, int gwId) {
        boolean singlePlayer = isSinglePayOrder(orderId);
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.isFastPay = false;
        orderInfo.orderId = orderId;
        orderInfo.uidStr = uid;
        orderInfo.sdkUID = s_thirdUid;
        orderInfo.unameStr = userName;
        orderInfo.itemName = itemName;
        orderInfo.itemId = itemId;
        orderInfo.payAmount = payAmount;
        orderInfo.token = token;
        orderInfo.isSinglePlayerOrder = singlePlayer;
        orderInfo.gwId = gwId;

        PaymentManager.getInstance().startPay(orderInfo);
    }

    /**
     * Receives every payment result: web orders are answered straight to their page, and all other
     * orders go on to onPaymentCallback.
     */
    final IPaymentCallback paymentCallback = new IPaymentCallback() {
        @Override
        public void onFinished(int code, int gateway, OrderInfo orderInfo) {
            // A result with no order is dropped, so neither the web page nor the game hears about
            // it.
            if (orderInfo == null) {
                return;
            }

            if (orderInfo.isWebOrder && orderInfo.webPaymentCallback != null) {
                // The page gets a JSON string such as {"oid":"A100","code":1}, sent on the UI
                // thread.
                runOnUiThread(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("oid", orderInfo.orderId);
                        jsonObject.put("code", code);
                        orderInfo.webPaymentCallback.complete(jsonObject.toString());
                    } catch (Throwable th) {
                        Log.e(TAG, "WebPayment Callback Error => " + th, th);
                    }
                });

                if (orderInfo.webView != null) {
                    // After 300 ms focus is given back to the paying WebView and the reference to
                    // it is dropped, so focus is restored only once for each order.
                    App.runOnUiThread(() -> {
                        Log.d(TAG, "WebPayment Callback ReRequest Focus.");
                        try {
                            orderInfo.webView.requestFocus();
                            orderInfo.webView = null;
                        } catch (Throwable th) {
                            Log.e(TAG, "WebPayment Callback requestFocus => " + th, th);
                        }
                    }, 300);
                }
            } else {
                onPaymentCallback(code, gateway, orderInfo);
            }
        }
    };

    protected void onPaymentCallback(int code, int gateway, OrderInfo orderInfo) {
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "onPaymentCallback => " + gateway + " : " + code + " = " + orderInfo);
        }

        // Code 4 does not produce a payCallback: the game is told to log in again and the order is
        // kept in orderAfterLogin.
        if (code == 4) {
            // 用户登录信息过期
            String tips = "用户登录信息已过期，请重新登录。";
            showToast(tips, 2);
            callGameFunction("forceRelogin", "");
            this.orderAfterLogin = orderInfo;
            return;
        }

        try {
            // Codes the switch does not name, 0 for example, leave the result at 0.
            int resultCode = 0;
            switch (code) {
                // Mapping of codes to results: -3 stays -3, 3 becomes -1, 2 becomes -9, and both 1
                // and 5 become 1.
                case -3:
                    resultCode = -3;
                    break;
                case 3:
                    resultCode = -1;
                    break;
                case 2:
                    resultCode = -9;
                    break;
                case 1:
                case 5:
                    resultCode = 1;
                    break;
            }

            // For example, code 5 on gateway 7 sends
            // {"result":1,"order_id":...,"item_id":...,"amount":...,"gateway":7}; the order fields
            // appear only when an order is present.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", resultCode);
            if (orderInfo != null) {
                jsonObject.put("order_id", orderInfo.orderId);
                jsonObject.put("item_id", orderInfo.itemId);
                jsonObject.put("amount", orderInfo.payAmount);
            }
            jsonObject.put("gateway", gateway);
            callGameFunction("payCallback", jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "onPaymentCallback Error : " + e, e);
        }
    }

    @Override
    public void validate() {
        AccountManager.getInstance().validate(this);
    }

    @Override
    public void sdkLogin(String uid, String userName, String token, int loginType) {
        AccountManager.getInstance().startLogin(this, uid, userName, token, loginType);
    }

    @Override
    public void sdkGameCenter() {
        AccountManager.getInstance().startGameCenter(this);
    }

    @Override
    protected String getCurrentChannelID() {
        // The current channel ID comes from the same source as getCPID.
        return getCPID();
    }

    @Override
    protected int getCurrentPayConfirmMode() {
        return PaymentManager.getInstance().getCurrentPayConfirmMode();
    }

    @Override
    protected int supportOnlinePayment() {
        return PaymentManager.getInstance().supportOnlinePayment();
    }

    @Override
    protected int supportSmsPayment() {
        return PaymentManager.getInstance().supportSmsPayment();
    }

    /**
     * Returns the latest location as a JSON string, or "" when there is no fix, the city code is
     * negative, or the location cannot be turned into JSON.
     */
    public static String getUserLocation() {
        String loc = "";

        GEOInfo geoInfo = GEOUtils.getLatestLocation(s_instance);
        if (geoInfo != null && geoInfo.getCityCode() >= 0) {
            String result = geoInfo.toJSONStr();
            if (result != null) {
                loc = result;
            }
        }

        return loc;
    }

    @Override
    protected String getCustomerServiceQQ() {
        // A SERVICE_QQ value in the package config takes priority, and the base class value is
        // used when the key is absent.
        return ConfigManager.getConfig(this).optString("SERVICE_QQ", super.getCustomerServiceQQ());
    }

    @Override
    protected String getCustomerServiceTel() {
        // A SERVICE_TEL value in the package config takes priority, and the base class value is
        // used when the key is absent.
        return ConfigManager.getConfig(this).optString("SERVICE_TEL", super.getCustomerServiceTel());
    }

    public static void share(String type, String title, String description, String url, String extraInfo) {
        AccountManager.getInstance().share(type, title, description, url, extraInfo);
    }

    public static int getCurrentCarrier() {
        return MobileNetworkOperators.getCurrentCarrier();
    }

    public static int isPaymentGatewayAvailable(int gateway) {
        boolean available = PaymentManager.getInstance().isGatewayAvailable(gateway);
        int value = available ? 1 : 0;
        Log.d(TAG, "Check Availablity for Gateway : " + gateway + " => " + value);
        return value;
    }

    /**
     * Signs the account in to analytics and push before handing the full set of details to the
     * account manager.
     */
    public static void callExtendInfoSubmit(String cpUid, String sdkUid, String sessionId, String userName, String param1, String param2) {
        AnalyticsManager.getInstance().onAccountSignIn(cpUid, userName); // account signIn
        PushManager.getInstance().setUserInfo(s_instance, getCPID(), cpUid, userName);

        AccountManager.getInstance().callExtendInfoSubmit((GameActivity) s_instance, cpUid, sdkUid, sessionId, userName, param1, param2);
    }

    public static void reportUserInfo(String userParams) {
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "Game reportUserInfo => " + userParams);
        }

        // The shared user profile is updated from the JSON before the account manager receives the
        // raw string.
        GameUserProfile.parseAndUpdate(userParams);
        AccountManager.getInstance().reportUserInfo((GameActivity) s_instance, userParams);
    }

    @Override
    protected boolean isMoreGamesEnabled() {
        return AccountManager.getInstance().isMoreGamesEnabled();
    }

    public static void viewMoreGames() {
        // Posted to the UI thread because the engine can call this from another thread.
        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountManager.getInstance().viewMoreGames((GameActivity) s_instance);
            }
        });
    }


    public static void logEvent(String eventId) {
        AnalyticsManager.getInstance().onEvent(s_instance, eventId);
    }

    public static void logEventWithParam(String eventId, String eventValue) {
        AnalyticsManager.getInstance().onEvent(s_instance, eventId, eventValue);
    }

    /**
     * Turns a JSON object string into a map of its top-level keys; for example
     * {"lv":3,"mode":"hard"} becomes lv=3 and mode="hard", while nested objects or arrays stay as
     * JSON values.
     */
    public static void logEventWithParams(String eventId, String eventParam) {
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "logEventWithParams => " + eventId + " : " + eventParam);
        }

        try {
            JSONObject jsonObject = new JSONObject(eventParam);
            Map<String, Object> map = new HashMap<>();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, jsonObject.get(key));
            }
            GameActivity.logEventWithParams(eventId, map);
        } catch (JSONException e) {
            Log.e(TAG, "logEventWithParams error => " + e, e);
        }
    }

    public static void logEventWithParams(String eventId, Map<String, Object> parms) {
        AnalyticsManager.getInstance().onEvent(s_instance, eventId, parms);
    }

    public static void logRewards(String type, int enumType, float coins, int level) {
        AnalyticsManager.getInstance().bonus(s_instance, type, enumType, coins, level);
    }

    public static void logItemUse(String item, int number, float price) {
        AnalyticsManager.getInstance().use(s_instance, item, number, price);
    }

    public static void logItemBuy(String item, int number, float price) {
        AnalyticsManager.getInstance().buy(s_instance, item, number, price);
    }

    public static void logStartLevelEvent(String value) {
        AnalyticsManager.getInstance().startLevel(s_instance, value);
    }

    public static void logFinishLevelEvent(String value) {
        AnalyticsManager.getInstance().finishLevel(s_instance, value);
    }

    public static void logFailLevelEvent(String value) {
        AnalyticsManager.getInstance().failLevel(s_instance, value);
    }

    public static String getConversionData() {
        String data = AnalyticsManager.getInstance().getConversionData(s_instance);
        // A null from analytics is turned into "" so the engine always gets a string.
        return data == null ? "" : data;
    }

    /**
     * True only while the UI is marked hidden and more than the given number of seconds has
     * passed; for example, hidden at 1000000 ms and checked at 1400000 ms with 300 seconds gives
     * 400000 > 300000, so true.
     */
    public boolean hasHideForSeconds(int seconds) {
        if (mUIHidden) {
            long timeInSecond = System.currentTimeMillis() - mUIHiddenTimeStamp;
            Log.w(TAG, "UI HIDDEN TIME => " + (timeInSecond / 1000));
            if (timeInSecond > (seconds * 1000)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w(TAG, "onTrimMemory => " + level);

        // TRIM_MEMORY_UI_HIDDEN marks when the UI left the screen; a later level at or above
        // TRIM_MEMORY_MODERATE, which is MODERATE or COMPLETE, ends the game once it has stayed
        // hidden more than 300 seconds.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            mUIHidden = true;
            // Each new UI_HIDDEN callback moves the start time forward, so the 300 seconds count
            // from the latest one.
            mUIHiddenTimeStamp = System.currentTimeMillis();
            Log.w(TAG, "UI HIDDEN => " + mUIHiddenTimeStamp);
        }
        else if (level >= TRIM_MEMORY_MODERATE) {
            if (hasHideForSeconds(300)) {
                Log.w(TAG, "onTrimMemory => Force Exit In Background.");
                // Calls the same teardown as finish(), which ends in App.reportAndExit.
                doFinish();
            }
        }
    }

    /**
     * The ad entry points share one pattern: -9 when there is no activity, the JSON param is
     * parsed into the shared GameUserProfile, the call goes to ADManager, and any exception gives
     * -3.
     */
    public static int showFloatingAd(String param) {
        if (s_instance == null) {
            return -9;
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            return ADManager.getInstance().showFloatingAd((GameActivity) s_instance, userProfile);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }
        
        return -3;
    }

    public static int hideFloatingAd(String param) {
        if (s_instance == null) {
            return -9;
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            return ADManager.getInstance().hideFloatingAd((GameActivity) s_instance, userProfile);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    /**
     * String variants return "" when there is no activity, when the ad manager returns null, or
     * when it throws.
     */
    public static String getBannerAdSize(String param) {
        if (s_instance == null) {
            return "";
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            String adSize = ADManager.getInstance().getBannerAdSize((GameActivity) s_instance, userProfile);
            return adSize == null ? "" : adSize;
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return "";
    }

    public static int showBannerAd(String param, int showMode, int align, int x, int y, int width, int height, int actionTag) {
        if (s_instance == null) {
            return -9;
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            return ADManager.getInstance().showBannerAd((GameActivity) s_instance, userProfile, showMode, align, x, y, width, height, actionTag);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    public static int closeBannerAd(String param, int id) {
        if (s_instance == null) {
            return -9;
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            return ADManager.getInstance().closeBannerAd((GameActivity) s_instance, userProfile, id);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    public static int isAdVisible(String param, int id, int type) {
        if (s_instance == null) {
            return -9;
        }

        try {
            // The profile is still refreshed from the param even though the visibility check does
            // not receive it.
            GameUserProfile.parseAndUpdate(param);
            return ADManager.getInstance().isAdVisible((GameActivity) s_instance, id, type);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    public static String getNativeAdSize(String param) {
        if (s_instance == null) {
            return "";
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            String adSize = ADManager.getInstance().getNativeAdSize((GameActivity) s_instance, userProfile);
            return adSize == null ? "" : adSize;
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return "";
    }

    public static int showNativeAd(String param, int showMode, int align, int x, int y, int width, int height, int actionTag) {
        if (s_instance == null) {
            return -9;
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            return ADManager.getInstance().showNativeAd((GameActivity) s_instance, userProfile, showMode, align, x, y, width, height, actionTag);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    public static int closeNativeAd(String param, int id) {
        if (s_instance == null) {
            return -9;
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            return ADManager.getInstance().closeNativeAd((GameActivity) s_instance, userProfile, id);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    public static int showInterstitialAd(String param) {
        if (s_instance == null) {
            return -9;
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            return ADManager.getInstance().showInterstitialAd((GameActivity) s_instance, userProfile);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    public static int hideInterstitialAd(String param) {
        if (s_instance == null) {
            return -9;
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            return ADManager.getInstance().hideInterstitialAd((GameActivity) s_instance, userProfile);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    public static int showRewardAd(String param) {
        if (s_instance == null) {
            return -9;
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            return ADManager.getInstance().showRewardAd((GameActivity) s_instance, userProfile);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    public static int hideRewardAd(String param) {
        if (s_instance == null) {
            return -9;
        }

        try {
            GameUserProfile userProfile = GameUserProfile.parseAndUpdate(param);
            return ADManager.getInstance().hideRewardAd((GameActivity) s_instance, userProfile);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    public static String getAdInfo(int adType) {
        if (s_instance == null) {
            return "";
        }

        // Unlike the calls around it, this one is not wrapped in a try; a null result becomes "".
        JSONObject adInfo = ADManager.getInstance().getAdInfo((GameActivity) s_instance, adType);
        return adInfo == null ? "" : adInfo.toString();
    }

    public static int isAdAvailable(String param, int adType) {
        if (s_instance == null) {
            return -9;
        }

        try {
            // Updates the shared profile from the param before the check, even though the profile
            // object is not passed on.
            GameUserProfile.parseAndUpdate(param);
            int available = ADManager.getInstance().isAdAvailable((GameActivity) s_instance, adType);
            Log.d(TAG, "isAdAvailable => " + adType + " : " + available);
            return available;
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    /**
     * No profile is parsed here; both configuration strings go to the ad manager unchanged.
     */
    public static int initAd(String globalConfig, String providerConfig) {
        if (s_instance == null) {
            return -9;
        }

        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "Global Config => " + globalConfig);
            Log.d(TAG, "Provider Config => " + providerConfig);
        }

        try {
            return ADManager.getInstance().initAd((GameActivity) s_instance, globalConfig, providerConfig);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    public static int showAdUserProtocol(int adType) {
        if (s_instance == null) {
            return -9;
        }

        try {
            return ADManager.getInstance().showUserProtocol((GameActivity) s_instance, adType);
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return -3;
    }

    public static String getAdUserProtocolStatus(int adType) {
        if (s_instance == null) {
            return "";
        }

        try {
            String status = ADManager.getInstance().getUserProtocolStatus((GameActivity) s_instance, adType);
            return status == null ? "" : status;
        } catch (Exception e) {
            Log.e(TAG_AD, "AD Exception => " + e, e);
        }

        return "";
    }

    public static void queryOrder(String orderId) {
        // The answer arrives later through orderQueryCallback.
        PaymentManager.getInstance().queryOrder(orderId);
    }

    public void orderQueryCallback(String orderInfoJson) {
        Log.d(TAG, "Order Query Callback => " + orderInfoJson);
        try {
            // Parsing and then serializing again means only valid JSON reaches QueryOrderCallback;
            // bad input is logged and nothing is sent to the game.
            JSONObject jsonObject = new JSONObject(orderInfoJson);
            callGameFunction("QueryOrderCallback", jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "QueryOrderCallback Error => " + e, e);
        }
    }

    public static int checkPayCode(String payCode) {
        return PaymentManager.getInstance().checkPayCode(payCode);
    }

    public static int checkForUpdate(final String userTag) {
        Log.d(TAG, "Checking for Update => [" + userTag + "]");

        // The tag is saved before the OTA check, so it is stored even if the check fails.
        Utils.saveUserTag(s_instance, userTag);
        return OTAManager.getInstance().checkForUpdate((GameActivity) s_instance, userTag);
    }

    /**
     * Returns -1 when the web view feature is off; otherwise the result comes from WebViewManager,
     * which attaches the view to mFrameLayout under the given id.
     */
    public int openWebView(String url, int viewId) {
        if (!WebViewManager.getInstance().isEnabled()) {
            Log.e(TAG, "GameWebView Disabled.");
            return -1;
        }

        return WebViewManager.getInstance().createGameWebView(this, mFrameLayout, viewId, url);
    }

    public void closeWebView(int viewId) {
        if (!WebViewManager.getInstance().isEnabled()) {
            Log.e(TAG, "GameWebView Disabled.");
            return;
        }

        // A viewId of 0 or below closes every game web view; a positive id closes only that one.
        if (viewId <= 0) {
            WebViewManager.getInstance().removeAllGameWebViews(this);
        }
        else {
            WebViewManager.getInstance().removeGameWebView(this, viewId);
        }
    }

    /**
     * Returns 1 as soon as the init is posted to the UI thread, before WebViewManager has actually
     * started.
     */
    public static int initGameWebView() {
        if (s_instance == null) {
            return -1;
        }

        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebViewManager.getInstance().init(GameApplication.getInstance());
            }
        });
        return 1;
    }

    public static int isGameWebViewEnabled() {
        if (s_instance == null) {
            return -1;
        }

        boolean enabled = WebViewManager.getInstance().isEnabled();
        return enabled ? 1 : 0;
    }

    public static int launchWebView(String url, int viewId) {
        if (s_instance == null) {
            return -1;
        }
        return ((GameActivity) s_instance).openWebView(url, viewId);
    }

    public static void removeWebView(int viewId) {
        if (s_instance == null) {
            return;
        }

        ((GameActivity) s_instance).closeWebView(viewId);
    }

    public static void addSearchPathToWebViewCache(String path) {
        Log.d(TAG, "addSearchPathToWebViewCache => " + path);
        WebViewManager.getInstance().addPathToStaticCache(path);
    }

    public static void removeSearchPathFromWebViewCache(String path) {
        Log.d(TAG, "removeSearchPathFromWebViewCache => " + path);
        WebViewManager.getInstance().removePathFromStaticCache(path);
    }

    public static void clearWebViewSearchPath() {
        Log.d(TAG, "clearWebViewSearchPath");
        WebViewManager.getInstance().clearStaticCachePath();
    }

    public static void clearWebCache() {
        if (s_instance == null) {
            return;
        }

        s_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The manager's own cache is cleared only when caching is on; a throwaway
                    // WebView is then used because WebView.clearCache(true) clears the cache
                    // shared by every WebView in the app.
                    if (WebViewManager.getInstance().isCacheEnabled()) {
                        WebViewManager.getInstance().clearCache();
                    }

                    // Creating a WebView has to happen on the UI thread, which is why the whole
                    // block is posted there.
                    WebView defaultWebView = new WebView(s_instance);
                    defaultWebView.clearCache(true);
                    defaultWebView.destroy();
                } catch (Throwable th) {
                    Log.e(TAG, "clearWebCache error => " + th, th);
                }
            }
        });
    }

    public static int isFeedbackEnabled() {
        if (s_instance == null) {
            return -1;
        }
        // Returns 1 or 0, or -1 when there is no activity.
        return FeedbackManager.getInstance().isEnabled() ? 1 : 0;
    }

    /**
     * Returns -1 without an activity; otherwise it returns whatever the feedback manager returns.
     */
    public static int launchFeedback(String kfUID, String kfUserName, String serverName, String roleName) {
        if (s_instance == null) {
            return -1;
        }

        return FeedbackManager.getInstance().launchFeedback((GameActivity) s_instance, kfUID, kfUserName, serverName, roleName);
    }

    public static int getFeedbackUnreadCount() {
        if (s_instance == null) {
            return -1;
        }

        return FeedbackManager.getInstance().getUnreadMessageCount((GameActivity) s_instance);
    }

    public static void updateFeedbackUnreadCount(int value) {
        // Sends the count to the game as text, for example "3".
        callGameFunction("updateFeedbackUnreadCount", String.valueOf(value));
    }

    public static int isShareEnabled() {
        if (s_instance == null) {
            return -1;
        }
        return ShareManager.getInstance().isEnabled() ? 1 : 0;
    }

    public static int launchShare(String title, String content, String imagePath, String url) {
        if (s_instance == null) {
            return -1;
        }

        return ShareManager.getInstance().launchShare((GameActivity) s_instance, title, content, imagePath, url);
    }

    public static int isUserBindEnabled(String extParam) {
        if (s_instance == null) {
            return -1;
        }

        // The account manager is asked first; the share manager is asked only when that result is
        // 0 or below, and its answer replaces the first one.
        int result = AccountManager.getInstance().isUserBindEnabled((GameActivity) s_instance, extParam);
        if (result <= 0) {
            result = ShareManager.getInstance().isUserBindEnabled((GameActivity) s_instance, extParam);
        }

        return result;
    }

    public static String queryUserBindStatus(String extParam) {
        if (s_instance == null) {
            return "";
        }

        String status = AccountManager.getInstance().queryUserBindStatus((GameActivity) s_instance, extParam);
        return status == null ? "" : status;
    }

    public static int launchUserBind(String bindType, String extParam) {
        if (s_instance == null) {
            return -1;
        }

        // Binding goes through the same fallback: the share manager tries only when the account
        // manager returns 0 or below.
        int result = AccountManager.getInstance().launchUserBind((GameActivity) s_instance, bindType, extParam);
        if (result <= 0) {
            result = ShareManager.getInstance().launchUserBind((GameActivity) s_instance, bindType, extParam);
        }

        return result;
    }

    public static int checkForChannelUpdate() {
        if (s_instance == null) {
            return -1;
        }

        // Always returns 1 once an activity exists; the outcome of the channel check is not
        // reported here.
        AccountManager.getInstance().checkForUpdate((GameActivity) s_instance);
        return 1;
    }

    public static int downloadFile(final String url, final String path, final String md5) {
        // Returns -1 without an activity, URL or path; otherwise it returns DownloadHelper's
        // result, and the outcome arrives later through downloadFileCallback.
        if (s_instance == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            return -1;
        }

        ISimpleEventListener simpleEventListener = new ISimpleEventListener() {
            @Override
            public void onEvent(int resultCode, String savePath) {
                Log.d(TAG, "downloadFile onEvent => " + resultCode + " : " + savePath);

                try {
                    // For example, a finished download sends
                    // {"code":...,"url":"...","md5":"...","file_path":"..."}; md5 and file_path
                    // are included only when they are non-empty.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", resultCode);
                    jsonObject.put("url", url);
                    if (!TextUtils.isEmpty(md5)) {
                        jsonObject.put("md5", md5);
                    }
                    if (!TextUtils.isEmpty(savePath)) {
                        jsonObject.put("file_path", savePath);
                    }
                    callGameFunction("downloadFileCallback", jsonObject.toString());
                } catch (Exception e) {
                    Log.e(TAG, "downloadFile error => " + e, e);
                }
            }
        };

        return DownloadHelper.downloadFile(s_instance, url, path, md5, simpleEventListener);
    }

    public static int installApp(String apkFilePath) {
        if (s_instance == null || TextUtils.isEmpty(apkFilePath)) {
            return -1;
        }
        return ApkUtils.installApk(s_instance, apkFilePath) ? 1 : 0;
    }

    public static int unInstallApp(String packageName) {
        if (s_instance == null || TextUtils.isEmpty(packageName)) {
            return -1;
        }

        return ApkUtils.unInstallApp(s_instance, packageName) ? 1 : 0;
    }

    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }

    public static int checkRealNameAuth(String extParam) {
        // With {"mode":1,"mid":123} the check goes to a new RealNameManager for mid 123; any other
        // mode, a mid of 0 or below, empty input or invalid JSON falls through to the account
        // manager.
        if (!TextUtils.isEmpty(extParam)) {
            try {
                JSONObject jsonObject = new JSONObject(extParam);
                int kfMode = jsonObject.optInt("mode", 0);
                int sdkMid = jsonObject.optInt("mid", 0);

                if (kfMode == 1 && sdkMid > 0) {
                    RealNameManager realNameManager = new RealNameManager();
                    return realNameManager.checkRealNameBindingStatus(sdkMid);
                }
            } catch (Exception e) {
                Log.e(TAG, "checkRealNameAuth Error => " + e, e);
            }
        }

        return AccountManager.getInstance().checkRealNameAuth((GameActivity) s_instance, extParam);
    }

    public static int startRealNameAuth(String extParam) {
        if (!TextUtils.isEmpty(extParam)) {
            try {
                JSONObject jsonObject = new JSONObject(extParam);
                int kfMode = jsonObject.optInt("mode", 0);
                int sdkMid = jsonObject.optInt("mid", 0);

                // Same routing as checkRealNameAuth; "ignore":1 sets ignoreThreshold, and any
                // other value or a missing key leaves it false.
                if (kfMode == 1 && sdkMid > 0) {
                    int threshold = jsonObject.optInt("ignore", 0);
                    boolean ignoreThreshold = threshold == 1;

                    RealNameManager realNameManager = new RealNameManager();
                    return realNameManager.startRealNameAuth(sdkMid, ignoreThreshold);
                }
            } catch (Exception e) {
                Log.e(TAG, "checkRealNameAuth Error => " + e, e);
            }
        }

        return AccountManager.getInstance().startRealNameAuth((GameActivity) s_instance, extParam);
    }

    public static int onUserAgreeProtocol(String params) {
        // The sensor flag is turned on before the try, so it stays on even if a later step throws.
        sensorEnabled = true;
        try {
            // Steps run in order: save the agreement, start crash reporting, start networking,
            // then tell the account and ad managers; the first exception skips the remaining steps
            // and returns 0.
            BaseUtils.updateUserProtocolState(1);
            BuglyAgent.initSDK();
            GameApplication.initGameNetwork(true);
            AccountManager.getInstance().onUserAgreeProtocol((GameActivity) s_instance, params);
            ADManager.getInstance().onUserAgreeProtocol((GameActivity) s_instance, params);
            return 1;
        } catch (Exception e) {
            Log.e(TAG, "onUserAgreeProtocol Error => " + e, e);
        }

        return 0;
    }

    /**
     * The params argument is ignored; the result is the stored agreement state.
     */
    public static boolean isUserProtocolAgreed(String params) {
        return BaseUtils.isUserProtocolAgreed();
    }

    public static int unregisterAccount(int type, String mid, String uname, String extParam) {
        // A negative result from the account manager falls back to the server-side
        // deregisterAccount below.
        int result = AccountManager.getInstance().unregisterAccount((GameActivity) s_instance, type, mid, uname, extParam);
        if (result < 0) {
            result = deregisterAccount(mid, uname);
        }
        return result;
    }

    public static int logout(String params) {
        int result = AccountManager.getInstance().logout((GameActivity) s_instance, params);
        // When the account manager cannot log out, which it signals with a negative result, the
        // normal exit flow starts instead.
        if (result < 0) {
            gameExit();
        }
        return result;
    }

    public static int reportEvent(int type, int id, String extParam) {
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "Game ReportEvent => " + type + " : " + id + " >> " + extParam);
        }

        // Event ids of 0 or below are rejected with 0 and nothing is reported.
        if (id <= 0) {
            Log.e(TAG, "Game ReportEvent Error, eventId is Invalid => " + type + " : " + id + " >> " + extParam);
            return 0;
        }

        // Type 3 goes only to the account manager, not to Reporter; an extParam of two characters
        // or fewer, such as "{}", or one that fails to parse, is passed on as null and the method
        // still returns 1.
        if (type == 3) {
            JSONObject eventJson = null;
            if (extParam != null && extParam.length() > 2) {
                try {
                    eventJson = new JSONObject(extParam);
                } catch (JSONException e) {
                    Log.e(TAG, "Report Event Error => " + extParam, e);
                }
            }
            AccountManager.getInstance().reportEvent((GameActivity) s_instance, type, id, eventJson);
        }
        else {
            // Other types need at least three characters of JSON; shorter or null extParam reports
            // the bare id through Reporter.reportNow(id).
            if (extParam != null && extParam.length() >= 3) {
                try {
                    Object jsonValue = new JSONTokener(extParam).nextValue();
                    if (jsonValue instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) jsonValue;
                        if (ConfigManager.isCreatorGame()) {
                            // Creator games skip the immediate report for ids 71000 to 79999 but
                            // still pass the event to the account manager below.
                            if (!(id >= 71000 && id <= 79999)) {
                                // Only the "pa" array is reported; for example {"pa":[1,2]} with
                                // id 1001 sends id 1001 with [1,2], and a missing "pa" passes
                                // null.
                                Reporter.reportNow(id, jsonObject.optJSONArray("pa"));
                            }
                        }
                        else {
                            Reporter.reportNow(id, jsonObject.optJSONArray("pa"));
                        }

                        AccountManager.getInstance().reportEvent((GameActivity) s_instance, type, id, jsonObject);
                    }
                    else if (jsonValue instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) jsonValue;
                        Reporter.reportNow(id, jsonArray);
                        AccountManager.getInstance().reportEvent((GameActivity) s_instance, type, id, null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Report Event Error => " + extParam, e);
                    // Invalid JSON returns 0; a valid JSON value that is neither an object nor an
                    // array reports nothing and still returns 1.
                    return 0;
                }
            }
            else {
                Reporter.reportNow(id);
                AccountManager.getInstance().reportEvent((GameActivity) s_instance, type, id, null);
            }
        }

        return 1;
    }

    public static int getPermissionLevel() {
        // The level in the package config, 1 when that key is absent, can be overridden by "pl" in
        // the downloaded config; for example a default of 1 and a pl of 2 gives 2.
        int defaultLevel = ConfigManager.getConfig().optInt("NECESSARY_PERMISSION_LEVEL", 1);
        JSONObject exConfig = ExConfigUpdater.getLocalConfig();
        if (exConfig != null) {
            int dynamicLevel = exConfig.optInt("pl", defaultLevel);
            if (dynamicLevel != defaultLevel) {
                Log.d(TAG, "NECESSARY_PERMISSION_LEVEL Reset : " + defaultLevel + "  => " + dynamicLevel);
                return dynamicLevel;
            }
        }
        return defaultLevel;
    }

    public static String getGameInfo() {
        // Set on every call, including when building the info fails partway.
        creatorReady = true;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_launch_time", GameApplication.getInstance().getStartTimestamp());
            jsonObject.put("game_launch_time", startTimestamp);
            // Starts from the debug flag and is replaced by RUNNING_MODE from the package config
            // when that value is 0 or more.
            jsonObject.put("running_mode", App.IS_DEBUG_MODE ? 1 : 0);

            JSONObject packConfig = ConfigManager.getConfig(s_instance);

            String serviceTel = packConfig.optString("SERVICE_TEL");
            String serviceQQ = packConfig.optString("SERVICE_QQ");
            String serviceWX = packConfig.optString("SERVICE_WX");
            String serviceEmail = packConfig.optString("SERVICE_EMAIL");
            String serviceTime = packConfig.optString("SERVICE_TIME");
            int privacyMode = packConfig.optInt("PRIVACY_MODE", 0);
            int permissionMode = packConfig.optInt("NECESSARY_PERMISSION_MODE", 1);
            int permissionLevel = getPermissionLevel();
            int runningMode = packConfig.optInt("RUNNING_MODE", -1);

            if (runningMode >= 0) {
                jsonObject.put("running_mode", runningMode);
            }

            // Each service contact field is added only when it is non-empty, so the game must
            // treat them as optional.
            if (!TextUtils.isEmpty(serviceTel)) {
                jsonObject.put("service_tel", serviceTel);
            }

            if (!TextUtils.isEmpty(serviceQQ)) {
                jsonObject.put("service_qq", serviceQQ);
            }

            if (!TextUtils.isEmpty(serviceWX)) {
                jsonObject.put("service_wx", serviceWX);
            }

            if (!TextUtils.isEmpty(serviceEmail)) {
                jsonObject.put("service_email", serviceEmail);
            }

            if (!TextUtils.isEmpty(serviceTime)) {
                jsonObject.put("service_time", serviceTime);
            }

            // These three fields are always added, with config defaults of 0, 1 and the value from
            // getPermissionLevel.
            jsonObject.put("privacy_mode", privacyMode);
            jsonObject.put("permission_mode", permissionMode);
            jsonObject.put("permission_level", permissionLevel);

            // GAME_INFO, OBRAVAN_CPID, GAME_ID and SERVER are required; if one is missing the error
            // is logged and the fields after it are left out of the result.
            JSONObject gameInfo = packConfig.getJSONObject("GAME_INFO");
            String obravanCPID = gameInfo.getString("OBRAVAN_CPID");
            String gameId = gameInfo.getString("GAME_ID");
            jsonObject.put("cpid", obravanCPID);
            jsonObject.put("game_id", gameId);

            String channelCode = gameInfo.optString("CHANNEL_CODE");
            if (!TextUtils.isEmpty(channelCode)) {
                jsonObject.put("channel_code", channelCode);
            }

            String loginMode = gameInfo.optString("LOGIN_MODE");
            if (!TextUtils.isEmpty(loginMode)) {
                jsonObject.put("login_mode", loginMode);
            }

            jsonObject.put("SERVER", packConfig.getJSONObject("SERVER"));

            jsonObject.put("game_name", BaseUtils.getAppName(s_instance));
            jsonObject.put("game_version", BaseUtils.getGameReleaseVersion(s_instance));
            jsonObject.put("package_name", BaseUtils.getPackageName(s_instance));
            jsonObject.put("version_code", BaseUtils.getVersionCode(s_instance));
            jsonObject.put("version_name", BaseUtils.getVersionName(s_instance));
            jsonObject.put("os", "a");
            jsonObject.put("os_v", BaseUtils.getOsVersion());
            jsonObject.put("device_id", BaseUtils.getDid(s_instance));
            jsonObject.put("device_model", BaseUtils.getModel());
            jsonObject.put("device_brand", BaseUtils.getBrand());
            // True whenever the package config has an AD section, whatever that section contains.
            jsonObject.put("ad_enabled", packConfig.has("AD"));
            jsonObject.put("payment_enabled", PaymentManager.getInstance().isEnabled());

            // Language of the system locale, not of the app's resources.
            String language = Resources.getSystem().getConfiguration().locale.getLanguage();
            jsonObject.put("os_language", language);
            jsonObject.put("sid", App.getSessionId()); // SessionID

            JSONObject userProtocol = packConfig.optJSONObject("USER_PROTOCOL");
            if (userProtocol != null) {
                jsonObject.put("user_protocol", userProtocol);
            }

            // NoCopyrightFlag
            if (BaseUtils.isAssetExists("flag_no_copyright")) {
                jsonObject.put("flag_no_copyright", true);
            }

            String uuid = UUIDUtils.getUUID();
            if (!TextUtils.isEmpty(uuid)) {
                jsonObject.put("uuid", uuid);
            }
        } catch (Exception e) {
            Log.e(TAG, "getGameInfo Error => " + e, e);
        }

        // Creator games refresh the offline config 100 ms after this call, which runs even when
        // the info above is incomplete.
        if (ConfigManager.isCreatorGame()) {
            App.schedule(new Runnable() {
                @Override
                public void run() {
                    updateOfflineConfig();
                }
            }, 100);
        }

        // Whatever fields were added before any exception are still returned.
        String result = jsonObject.toString();
        if (App.IS_DEBUG_MODE) {
            Log.i(TAG, "GAME Info => " + result);
        }
        return result;
    }

    public static int getUDPFlag() {
        return UDPUtils.UDP_ACCESS_FLAG;
    }

    public static int getInstallParams(String extParam) {
        return ShareManager.getInstance().getInstallParams((GameActivity) s_instance, extParam);
    }

    public static int deregisterAccount(final String midStr, final String uname) {
        int mode;
        // The mode comes from the CPID suffix: "hw_a" gives 2, "qm_a" gives 9, and anything else
        // gives 3.
        String cpid = BaseUtils.getCPID(s_instance);
        if (cpid.endsWith("hw_a")) {
            mode = 2;
        }
        else if (cpid.endsWith("qm_a")) {
            mode = 9;
        }
        else {
            mode = 3;
        }
        Log.d(TAG, "deregisterAccount => " + mode + " : " + midStr + " : " + uname);

        // A mid that is not a positive number, or an empty user name, returns 0 without sending
        // anything.
        final int mid = StrUtils.getInt(midStr);
        if (mid <= 0 || TextUtils.isEmpty(uname)) {
            return 0;
        }

        final int finalMode = mode;
        // The POST runs on a background executor, so the 1 returned below only means the request
        // was queued.
        App.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.put("mid", mid);
                    jsonParams.put("user_name", uname);
                    jsonParams.put("channel_id", BaseUtils.getCPID(s_instance));
                    jsonParams.put("mode", finalMode);

                    String resp = HttpUtils.doPost(Hosts.getDeregisterAccountUrl(), 3000, 7000, jsonParams);
                    if (App.IS_DEBUG_MODE) {
                        Log.d(TAG, "deregisterAccount POST Url  : " + Hosts.getDeregisterAccountUrl());
                        Log.d(TAG, "deregisterAccount POST Data : " + jsonParams);
                        Log.d(TAG, "deregisterAccount Response  : " + resp);
                    }

                    // The server's "code" goes to deregisterAccountCallback; any failure, whether
                    // network, parsing or a missing code, sends -3 instead.
                    JSONObject jsonObject = new JSONObject(resp);
                    int code = jsonObject.getInt("code");
                    callGameFunction("deregisterAccountCallback", code);
                } catch (Exception e) {
                    Log.e(TAG, "deregisterAccount Error => " + e, e);
                    callGameFunction("deregisterAccountCallback", -3);
                }
            }
        });

        return 1;
    }
}
