package com.tencent.bugly.agent;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import com.obravan.app.BaseGame;
import com.obravan.app.GameApplication;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * Small replacement for Bugly's GameAgent (not served by the crashreport aar): each call passes
 * through to the CrashReport / BuglyLog statics with the application context.
 */
public class GameAgent {
    private static final String LOG_TAG = "GameAgent";

    private static boolean sLogEnable = true;

    private static Context context() {
        return GameApplication.getInstance().getApplicationContext();
    }

    public static String getVersion() {
        return CrashReport.getBuglyVersion(context());
    }

    public static void printLog(String log) {
        setLog(2, LOG_TAG, log);
    }

    /**
     * UnityPlayer.currentActivity when the game is a Unity build, else null.
     */
    public static Activity getUnityActivity() {
        try {
            return (Activity) Class.forName("com.unity3d.player.UnityPlayer").getField("currentActivity").get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static Activity getCocosActivity() {
        return BaseGame.getInstance();
    }

    public static void setSdkPackageName(String packageName) {
        CrashReport.setAppPackage(context(), packageName);
    }

    public static void setGameType(int gameType) {
        CrashReport.setSdkExtraData(context(), "GameType", String.valueOf(gameType));
    }

    /**
     * Switches the output of printLog / setLog.
     */
    public static void setLogEnable(boolean enable) {
        sLogEnable = enable;
    }

    public static void setAppVersion(String appVersion) {
        CrashReport.setAppVersion(context(), appVersion);
    }

    public static void setAppChannel(String appChannel) {
        CrashReport.setAppChannel(context(), appChannel);
    }

    public static void setUserId(String userId) {
        CrashReport.setUserId(context(), userId);
    }

    public static void setUserSceneTag(int tag) {
        CrashReport.setUserSceneTag(context(), tag);
    }

    public static void putUserData(String key, String value) {
        CrashReport.putUserData(context(), key, value);
    }

    public static void removeUserData(String key) {
        CrashReport.removeUserData(context(), key);
    }

    public static void setSdkConfig(String key, String value) {
        CrashReport.setSdkExtraData(context(), key, value);
    }

    /**
     * Levels 0 verbose, 1 debug, 2 info, 3 warn, 4 and above error.
     */
    public static void setLog(int level, String tag, String log) {
        if (!sLogEnable) return;
        switch (level) {
            case 0: BuglyLog.v(tag, log); break;
            case 1: BuglyLog.d(tag, log); break;
            case 2: BuglyLog.i(tag, log); break;
            case 3: BuglyLog.w(tag, log); break;
            default: BuglyLog.e(tag, log); break;
        }
    }

    /**
     * Posts the exception; with quit the process ends after the post.
     */
    public static void postException(int type, String name, String message, String stack, boolean quit) {
        CrashReport.postException(type, name, message, stack, null);
        if (quit) {
            Process.killProcess(Process.myPid());
        }
    }
}
