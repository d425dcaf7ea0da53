/*
 * Starts installing or uninstalling an app package through the system. Both methods report only
 * whether the request could be started, never whether the user finished it.
 */
package com.obravan.sdk.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obravan.permission.PermissionHelper;

import java.io.File;

public class ApkUtils {
    private static final String TAG = "ENJOY_GAME";

    /**
     * 安装 APK（安装权限由 PermissionHelper 处理）
     *
     * @return true - 已发起安装；false - 文件不存在或发起失败
     */
    public static boolean installApk(Activity activity, String path) {
        File apkFile = new File(path);
        // isFile is false both for a missing path and for a directory, so neither reaches
        // PermissionHelper.
        if (!apkFile.isFile()) {
            Log.e(TAG, "installApk file not found => " + path);
            return false;
        }
        try {
            // Any exception from PermissionHelper is logged and turned into false, so callers only
            // need to check the result.
            PermissionHelper.installApk(activity, apkFile);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "installApk Error => " + e, e);
            return false;
        }
    }

    /**
     * 发起卸载应用
     */
    public static boolean unInstallApp(Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
            // Android will not start an activity from a non-Activity context without
            // FLAG_ACTIVITY_NEW_TASK, so an application or service context needs this flag.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            // True only means the system uninstall screen was asked for; the package may still be
            // present afterwards.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "unInstallApp Error => " + e, e);
            return false;
        }
    }
}
