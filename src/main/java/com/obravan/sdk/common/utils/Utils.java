/*
 * Collects app-wide helpers: debug-only logging, reading asset files as UTF-8, plain config files
 * in the files directory, and string preferences. The user tag lives in the same "game_info"
 * preferences file that UUIDUtils uses. Missing files and keys are reported as null rather than as
 * exceptions.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameApplication;

import java.io.File;
import java.io.InputStream;

/**
 * Debug logging, asset and local config files, and app-wide preferences.
 */
public class Utils {
    private static final String TAG = "ENJOY_GAME";

    public static void debugLog(String tag, String msg) {
        // Only prints when App.IS_DEBUG_MODE is set; otherwise the message is dropped.
        if (App.IS_DEBUG_MODE) {
            Log.d(tag, msg);
        }
    }

    public static void debugLog(String msg) {
        debugLog(TAG, msg);
    }

    /**
     * 以 UTF-8 读取 assets 下的文件
     *
     * @return 文件内容；null - 不存在或读取失败
     */
    public static String getFromAssets(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            // readFrom leaves the stream open, so the finally block closes it on success and on
            // failure.
            return StrUtils.readFrom(in);
        } catch (Exception e) {
            Log.w(TAG, "getFromAssets fail => " + name + " : " + e);
            return null;
        } finally {
            IOUtils.close(in);
        }
    }

    /**
     * Local configs are plain files in the app files dir.
     */
    public static void saveLocalConfig(String name, String content) {
        File file = new File(GameApplication.getInstance().getFilesDir(), name);
        // The name is taken as a path inside getFilesDir, and the same name must be given to
        // loadLocalConfig to read it back.
        FileUtils.writeToFile(file, content);
    }

    public static String loadLocalConfig(String name) {
        File file = new File(GameApplication.getInstance().getFilesDir(), name);
        // A missing file gives null without calling FileUtils.
        return file.exists() ? FileUtils.readTextFile(file) : null;
    }

    public static void saveUserTag(Context context, String userTag) {
        // Shares the "game_info" file with the install uuid, under the key "user_tag".
        savePreference(context, "game_info", "user_tag", userTag);
    }

    public static String loadUserTag(Context context) {
        return readPreference(context, "game_info", "user_tag");
    }

    public static void savePreference(Context context, String prefName, String key, String value) {
        getPreferences(context, prefName).edit().putString(key, value).apply();
    }

    public static void removePreference(Context context, String prefName, String key) {
        getPreferences(context, prefName).edit().remove(key).apply();
    }

    /**
     * @return 存储的值；null - 不存在
     */
    public static String readPreference(Context context, String prefName, String key) {
        // Null both when the key is missing and when the file has never been written.
        return getPreferences(context, prefName).getString(key, null);
    }

    private static SharedPreferences getPreferences(Context context, String prefName) {
        // MODE_PRIVATE keeps each named file readable only by this app.
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }
}
