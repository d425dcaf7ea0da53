/*
 * Reads the channel and game id stamped into the installed APK as empty entries under META-INF.
 * Both getters share one zip scan that returns the text after a prefix, and they fall back to the
 * caller's default when no matching entry is found or the APK cannot be read.
 */
package com.obravan.sdk.common.utils;

import android.content.Context;
import android.util.Log;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 读取打包时写入 APK 的渠道号/游戏号：META-INF/channel_XXX、META-INF/gameid_XXX 空条目，XXX 为取值
 */
public class ChannelUtil {
    private static final String TAG = "ENJOY_GAME";
    private static final String CHANNEL_PREFIX = "META-INF/channel_";
    private static final String GAMEID_PREFIX = "META-INF/gameid_";

    public static String getChannel(Context context, String defaultValue) {
        String channel = readApkEntrySuffix(context, CHANNEL_PREFIX);
        return channel != null ? channel : defaultValue;
    }

    public static String getGAMEID(Context context, String defaultValue) {
        String gameId = readApkEntrySuffix(context, GAMEID_PREFIX);
        return gameId != null ? gameId : defaultValue;
    }

    /**
     * @return the rest of the first entry name starting with prefix; null when none or unreadable
     */
    private static String readApkEntrySuffix(Context context, String prefix) {
        ZipFile apk = null;
        try {
            String sourceDir = context.getApplicationInfo().sourceDir;
            // With no sourceDir there is no file to open, so the default value is used.
            if (StrUtils.isEmpty(sourceDir)) {
                return null;
            }
            apk = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // The length check skips an entry named exactly as the prefix, so the value is
                // never empty; for "META-INF/channel_abc" the result is "abc". If several entries
                // match, the first in zip order wins.
                if (name.startsWith(prefix) && name.length() > prefix.length()) {
                    String value = name.substring(prefix.length());
                    Log.d(TAG, "ChannelUtil " + prefix + " => " + value);
                    return value;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "ChannelUtil read apk fail => " + e);
        } finally {
            // Runs on every path, including the early return with a value, so the zip file is
            // always handed to close; a null apk is ignored.
            IOUtils.close(apk);
        }
        return null;
    }
}
