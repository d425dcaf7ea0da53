/*
 * Wraps the Bugly crash-report SDK for the game. initSDK picks an app id from the BUGLY section of
 * the app config and passes it to initCrashReport, which builds a user strategy with channel,
 * version and device model and sets the shared isInit flag. All three postException overloads
 * return early until isInit is set, so an init call must come first. Each report is then handed to
 * CrashReport or GameAgent, logged, and in debug mode shown in an alert whose button copies the
 * text to the clipboard. The remaining static methods forward straight to GameAgent without
 * checking isInit.
 */
package com.obravan.report;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.sdk.common.utils.BaseUtils;
import com.tencent.bugly.agent.GameAgent;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

import org.json.JSONObject;

public class BuglyAgent {
    private static final String TAG = "ENJOY_GAME";

    /**
     * Set once Bugly's initCrashReport returns without throwing, and never cleared. It gates every
     * postException overload and turns repeated init calls into no-ops.
     */
    private static boolean isInit = false;

    /**
     * The config app id wins. When the BUGLY section is missing or its APP_ID is empty, a creator
     * game gets no Bugly at all, and any other build falls back to the built-in id string.
     */
    public static synchronized void initSDK() {
        if (isInit) {
            Log.d(TAG, "Bugly Already Initialized.");
            return;
        }
        JSONObject buglyConfig = ConfigManager.getConfig(GameApplication.getInstance()).optJSONObject("BUGLY");
        if (buglyConfig != null) {
            String appId = buglyConfig.optString("APP_ID");
            // optString gives an empty string for a missing key, so the isEmpty test covers both a
            // missing and a blank APP_ID.
            if (!TextUtils.isEmpty(appId)) {
                initCrashReport(appId, false);
                // Returning here keeps the fallback id below from being used once a configured id
                // was tried.
                return;
            }
        }
        if (!ConfigManager.isCreatorGame()) {
            initCrashReport("YOUR_BUGLY_APP_ID", false);
        }
    }

    /**
     * isDebug goes straight to Bugly's initCrashReport, and initSDK always passes false.
     */
    public static void initCrashReport(String appId, boolean isDebug) {
        if (isInit) {
            Log.d(TAG, "Bugly Already Init : " + appId);
            return;
        }
        try {
            Context context = GameApplication.getInstance().getApplicationContext();
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
            strategy.setAppChannel(BaseUtils.getCPID(context));
            strategy.setAppVersion(BaseUtils.getVersionName(context));
            strategy.setAppReportDelay(0);
            CrashReport.initCrashReport(context, appId, isDebug, strategy);
            // isInit is set as soon as the SDK accepts the id. A later failure in the channel,
            // version or model calls is logged by the outer catch, yet reporting stays enabled and
            // no second init attempt is made.
            isInit = true;
            CrashReport.setAppChannel(context, BaseUtils.getCPID(context));
            CrashReport.setAppVersion(context, BaseUtils.getVersionName(context));
            try {
                // Older SDK versions may lack setDeviceModel
                CrashReport.class.getMethod("setDeviceModel", Context.class, String.class);
                CrashReport.setDeviceModel(context, BaseUtils.getModel());
            } catch (Throwable e) {
                Log.e(TAG, "Bugly Init setDeviceModel Fail.", e);
            }
            Log.d(TAG, "Bugly Init : " + appId);
        } catch (Exception e) {
            Log.e(TAG, "Bugly Init Fail : " + appId + " => " + e, e);
        }
    }

    public static void postException(int eErrorType, String sCrashType, String sCrashMessage, String sCrashStack) {
        if (!isInit) {
            Log.w(TAG, "Bugly Not Init.");
            return;
        }
        // Delegates with a null map, which the five-argument overload formats without the trailing
        // JSON line.
        postException(eErrorType, sCrashType, sCrashMessage, sCrashStack, null);
    }

    public static void postException(int eErrorType, String sCrashType, String sCrashMessage, String sCrashStack, Map<String, String> mapEx) {
        if (!isInit) {
            Log.w(TAG, "Bugly Not Init.");
            return;
        }
        // The report goes to Bugly first. The string built below only feeds the log and the debug
        // dialog.
        CrashReport.postException(eErrorType, sCrashType, sCrashMessage, sCrashStack, mapEx);
        String error;
        // The lines are type, crash type, message and stack, plus the extra map as one JSON object
        // when it has entries. For example, type 4 with the map {a=1} ends in the line {"a":"1"}.
        if (mapEx == null || mapEx.isEmpty()) {
            error = eErrorType + "\n" + sCrashType + "\n" + sCrashMessage + "\n" + sCrashStack;
        } else {
            error = eErrorType + "\n" + sCrashType + "\n" + sCrashMessage + "\n" + sCrashStack + "\n" + new JSONObject(mapEx).toString();
        }
        Log.e(TAG, "Bugly Report Exception : " + error);
        // The dialog appears only in debug mode, and its button copies exactly the text that was
        // logged above.
        if (App.IS_DEBUG_MODE) {
            App.showAlertInText(GameActivity.getInstance(), "游戏异常", error, "复制", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        ClipboardManager cm = (ClipboardManager) GameApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("Exception", error));
                    } catch (Throwable e) {
                        Log.e(TAG, "CopyToClipboard Exception => " + e, e);
                    }
                }
            });
        }
    }

    /**
     * This and each of the following wrappers pass straight through to GameAgent and do not look
     * at isInit.
     */
    public static String getVersion() {
        return GameAgent.getVersion();
    }

    public static void printLog(String logInfo) {
        GameAgent.printLog(logInfo);
    }

    public static Activity getUnityActivity() {
        return GameAgent.getUnityActivity();
    }

    public static Activity getCocosActivity() {
        return GameAgent.getCocosActivity();
    }

    public static void setSdkPackageName(String packageName) {
        GameAgent.setSdkPackageName(packageName);
    }

    public static void setGameType(int gameType) {
        GameAgent.setGameType(gameType);
    }

    public static void setLogEnable(boolean enable) {
        GameAgent.setLogEnable(enable);
    }

    public static void setAppVersion(String appVersion) {
        GameAgent.setAppVersion(appVersion);
    }

    public static void setAppChannel(String appChannel) {
        GameAgent.setAppChannel(appChannel);
    }

    public static void setUserId(String userId) {
        GameAgent.setUserId(userId);
    }

    public static void setUserSceneTag(int tag) {
        GameAgent.setUserSceneTag(tag);
    }

    public static void putUserData(String key, String value) {
        GameAgent.putUserData(key, value);
    }

    public static void removeUserData(String key) {
        GameAgent.removeUserData(key);
    }

    public static void setSdkConfig(String key, String value) {
        GameAgent.setSdkConfig(key, value);
    }

    public static void setLog(int level, String tag, String log) {
        GameAgent.setLog(level, tag, log);
    }

    /**
     * Unlike the other two overloads, this one sends the report to GameAgent together with the
     * quit flag instead of to CrashReport. The logged and displayed text leaves out the type.
     */
    public static void postException(int type, String name, String message, String stack, boolean quit) {
        if (!isInit) {
            Log.w(TAG, "Bugly Not Init.");
            return;
        }
        GameAgent.postException(type, name, message, stack, quit);
        // Declared final so the click listener below can capture it for the clipboard copy.
        final String errDesc = name + "\n" + message + "\n" + stack;
        Log.e(TAG, "Bugly Report Exception : " + errDesc);
        if (App.IS_DEBUG_MODE) {
            App.showAlertInText(GameActivity.getInstance(), "游戏异常", errDesc, "复制", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        ClipboardManager cm = (ClipboardManager) GameApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(ClipData.newPlainText("Exception", errDesc));
                    } catch (Throwable e) {
                        Log.e(TAG, "CopyToClipboard Exception => " + e, e);
                    }
                }
            });
        }
    }
}
