/*
 * Static Android helpers for a game SDK that read manifest meta-data, package and signing info,
 * device identifiers, network state and screen geometry, and keep small counters and flags in
 * SharedPreferences. Many results are memoized in static fields, where -1, 0 or null means "not
 * computed yet", so the first successful call fixes the value for the rest of the process.
 * Identifier and network queries first check the user-protocol state stored in the "game_info"
 * preferences and return placeholders until that state equals 1. Several methods use
 * GameApplication.getInstance() rather than a passed context, so that instance must exist before
 * they run. Account records are encrypted with DESUtil and written to both private storage and an
 * SD-card data path, and the SD-card copy is read first.
 */
package com.obravan.sdk.common.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.obravan.account.AccountInfo;
import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class BaseUtils {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "ENJOY_GAME";
    /**
     * File name of the encrypted account record, used under both the private files directory and
     * the SD-card game data directory.
     */
    private static final String ACCOUNT_INFO_FILE = "game_account_info.bin";
    /**
     * Cached application label; refilled while empty.
     */
    private static String appName = null;
    /**
     * Cached CPID and game id. Once either is non-empty it is returned without reading meta-data
     * or the channel again.
     */
    private static String sCPID;
    private static String sGAMEID;
    /**
     * 0 means the persisted launch counter has not been incremented yet in this process.
     */
    private static int launchCount;
    /**
     * -1 means not computed; afterwards 1 is debug and 0 is not.
     */
    private static int _debugFlag = -1;
    /**
     * -1 means not loaded; otherwise holds the user_mode value that isGuestMode read first in this
     * process.
     */
    private static int _userMode = -1;
    /**
     * null means not fetched yet. A null or failed lookup leaves it null, so the next call queries
     * again.
     */
    private static String _androidId;
    /**
     * Holds an IMEI only after a value of 15 to 17 characters was found; otherwise stays null and
     * later calls retry.
     */
    private static String _imei;
    /**
     * -1 unknown, 0 undetermined (treated as main), 1 main process, 2 another process of the app.
     */
    private static int mainProcessFlag = -1;
    /**
     * null means not looked up; set to "" before the lookup, so a failed lookup is cached as
     * empty.
     */
    private static String currentProcessName;
    /**
     * 0 means not read; only a positive value read from the package is reused.
     */
    private static int targetSdkVersion;
    /**
     * -1 not evaluated, 0 not review mode, 1 review mode.
     */
    private static int reviewMode = -1;

    /**
     * 判断是否有网络
     *
     * @param context context
     * @return 如果有网络返回true，否则返回false
     */
    public static boolean isNetworkAvailable(Context context) {

        // Before agreement the connectivity service is not queried at all and the device is
        // reported online, so callers go ahead as if connected.
        if (!isUserProtocolAgreed()) {
            // 协议未同意，不检测网络实时状态
            return true;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // A null active network means there is no default network, for example in airplane mode,
        // so this reports offline.
        NetworkInfo current = connectivityManager.getActiveNetworkInfo();
        if (current == null) {
            return false;
        }
        // isConnected separates a network that is still connecting from one that can carry
        // traffic.
        return current.isConnected();
    }

    /**
     * 判断是否是移动数据网络状态
     *
     * @param context context
     * @return 如果是移动数据网络状态返回true，否则返回false
     */
    public static boolean isMobileNetwork(Context context) {

        // Before agreement this reports a mobile network (true) without querying the connectivity
        // service.
        if (!isUserProtocolAgreed()) {
            // 协议未同意，不检测网络实时状态
            return true;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo current = connectivityManager.getActiveNetworkInfo();
        // Only an active network that is available is checked; Wi-Fi, Ethernet and other types
        // give false.
        if (current != null && current.isAvailable()) {
            int type = current.getType();
            return (type == ConnectivityManager.TYPE_MOBILE);
        }
        return false;
    }

    /**
     * 获取设备唯一标志ID
     * Android Q(29)后，采用OAID标志
     * 其他系统则采用IMEI标志
     * @param context 调用上下文
     * @return 返回设备唯一标志
     */
    public static String getDid(Context context) {

        // An empty string, not null, is returned before agreement, so no identifier is collected
        // and callers can append it safely.
        if (!isUserProtocolAgreed()) {
            return "";
        }

        // On Android Q and later with the OAID helper available, OAID is used alone; a null OAID
        // gives "" and does not fall back to IMEI.
        if (OAIDHelper.isAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String oaid = OAIDHelper.getOAID();
            return oaid != null ?  oaid : "";
        }

        // Otherwise IMEI is tried first; it needs READ_PHONE_STATE and is empty without it, and
        // then the Android ID is used.
        String imei = getIMEI(context);
        if (TextUtils.isEmpty(imei)) {
            imei = getAndroidId();
        }

        return imei != null ? imei : "";
    }

    /**
     * Returns the manifest meta-data bundle, or null when the package lookup throws or no
     * meta-data is declared; every caller here treats null as "key absent".
     */
    public static Bundle getMetaDataInfo(Context context) {

        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return null;
        }
        if (ai != null && ai.metaData != null) {
            return ai.metaData;
        }
        return null;
    }

    /**
     * 获取CPID
     *
     * @param context context
     */
    public static String getCPID(Context context) {

        // A cached value wins, so meta-data and the channel are read only until a non-empty CPID
        // has been stored.
        if (!TextUtils.isEmpty(sCPID)) {
            return sCPID;
        }

        String cpid;
        Bundle metaInfo = getMetaDataInfo(context);
        // Bundle.get plus toString is used because manifest meta-data can hold numeric values as
        // Integer rather than String.
        if (metaInfo != null && metaInfo.get("OBRAVAN_CPID") != null) {
            cpid = metaInfo.get("OBRAVAN_CPID").toString();
            if (!TextUtils.isEmpty(cpid)) {
                sCPID = cpid;
            }
        }

        // The channel value replaces a missing meta-data CPID or one ending in "cps_a"; for
        // example "1001cps_a" is replaced when the channel gives a non-empty value and kept when
        // it does not.
        if (TextUtils.isEmpty(sCPID) || sCPID.endsWith("cps_a")) {
            cpid = ChannelUtil.getChannel(context, null);
            if (!TextUtils.isEmpty(cpid)) {
                sCPID = cpid;
            }
        }

        // Nothing is cached when this throws, so every later call repeats the lookups and throws
        // again until a CPID is configured.
        if (TextUtils.isEmpty(sCPID)) {
            throw new IllegalArgumentException("CPID NOT SET!");
        }

        return sCPID;
    }

    /**
     * 获取GAMEID
     *
     * @param context context
     */
    public static String getGameID(Context context) {

        // Same caching rule as getCPID: a non-empty cached id skips every lookup.
        if (!TextUtils.isEmpty(sGAMEID)) {
            return sGAMEID;
        }

        String gameid;
        Bundle metaInfo = getMetaDataInfo(context);
        if (metaInfo != null && metaInfo.get("GAME_ID") != null) {
            // Unlike getCPID, the meta-data value is stored even when empty; the empty check below
            // still sends that case to the channel lookup.
            sGAMEID = metaInfo.get("GAME_ID").toString();
        }

        // A missing id, or one ending in "cps", is replaced by the channel game id when that is
        // non-empty.
        if (TextUtils.isEmpty(sGAMEID) || sGAMEID.endsWith("cps")) {
            gameid = ChannelUtil.getGAMEID(context, null);
            if (!TextUtils.isEmpty(gameid)) {
                sGAMEID = gameid;
            }
        }

        // Throws without caching, so a missing id fails on every call.
        if (TextUtils.isEmpty(sGAMEID)) {
            throw new IllegalArgumentException("GAMEID NOT SET!");
        }

        return sGAMEID;
    }

    /**
     * Not cached: each call reads meta-data again and throws IllegalArgumentException when the key
     * is missing.
     */
    public static String getAppKey(Context context) {
        Bundle bundle = getMetaDataInfo(context);
        if (bundle != null && bundle.get("OBRAVAN_APPKEY") != null) {
            return bundle.get("OBRAVAN_APPKEY").toString();
        }
        throw new IllegalArgumentException("must set the appKey");
    }

    /**
     * Returns "NA" before agreement; otherwise URL-encodes Build.MODEL, so "Pixel 7" becomes
     * "Pixel+7". If encoding fails the raw model is returned.
     */
    public static String getModel() {
        if (!isUserProtocolAgreed()) {
            return "NA";
        }

        String model = android.os.Build.MODEL;
        try {
            model = URLEncoder.encode(model, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }

        return model;
    }

    /**
     * Same gating and URL encoding as getModel, applied to Build.BRAND.
     */
    public static String getBrand() {
        if (!isUserProtocolAgreed()) {
            return "NA";
        }

        String brand = android.os.Build.BRAND;
        try {
            brand = URLEncoder.encode(brand, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }

        return brand;
    }

    /**
     * 获取游戏发版日期
     *
     * @param context context
     * @return date
     */
    public static Date getReleaseDate(Context context) {

        // RELEASE_DATE must match "yyyy-MM-dd HH:mm:ss" in the device's default time zone; a
        // missing, empty or unparsable value gives null.
        Bundle metaInfo = getMetaDataInfo(context);

        if (metaInfo != null && metaInfo.containsKey("RELEASE_DATE")) {
            String dateStr = metaInfo.get("RELEASE_DATE").toString();
            if (TextUtils.isEmpty(dateStr)) {
                return null;
            }

            // A new SimpleDateFormat is made per call because instances are not thread-safe;
            // parse(String) also accepts text with extra trailing characters after a full match.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                return format.parse(dateStr);
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * 判断是否属于评审游戏(当前日期早于发版日期)
     */
    public static boolean isReviewMode(Context context) {

        // Evaluated once per process, using the clock at the first call, so passing the release
        // date while the app runs does not change the result.
        if (reviewMode < 0) {
            // With the REVIEW_TIL_RELEASE_DATE config flag off, false is cached without reading
            // the release date.
            if (!ConfigManager.getConfig().optBoolean("REVIEW_TIL_RELEASE_DATE", false)) {
                // 未启用此功能
                reviewMode = 0;
                return false;
            }

            boolean isReview = false;
            Date curDate = new Date();
            Date releaseDate = getReleaseDate(context);

            // A missing or unparsable release date leaves review mode off.
            if (releaseDate != null) {
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Current Date : " + curDate);
                    Log.d(TAG, "Release Date : " + releaseDate);
                }

                // Review mode holds only while the current time is strictly before the release
                // date.
                isReview = curDate.before(releaseDate);
            }

            Log.d(TAG, "Is Review Mode => " + isReview);
            reviewMode = isReview ? 1 : 0;
        }

        return reviewMode == 1;
    }

    /**
     * 获取versionCode
     *
     * @param context context
     * @return versionCode
     */
    public static int getVersionCode(Context context) {
        // -1 when the package lookup fails; reads the int versionCode field.
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // ignore
        }
        return versionCode;
    }

    /**
     * 获取versionName
     *
     * @param context context
     * @return versionName
     */
    public static String getVersionName(Context context) {
        // "" when the lookup fails, though versionName itself can be null if the manifest sets
        // none.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // ignore
        }
        return versionName;
    }

    /**
     * 获取Android OS版本号(28/29)...
     *
     * @return 版本号
     */
    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取应用编译的目标SDK版本号
     *
     * @param context 目标应用程序
     * @return 目标SDK版本号
     */
    public static int getTargetSdkVersion(Context context) {

        // Only positive values are reused; a failed lookup returns 0 and the next call tries
        // again.
        if (targetSdkVersion > 0) {
            return targetSdkVersion;
        }

        try {
            targetSdkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            // ignore
        }

        return targetSdkVersion;
    }

    /**
     * 获取Android ID
     *
     * @return androidId
     */
    public static String getAndroidId() {

        if (_androidId != null) {
            return _androidId;
        }

        try {
            // Uses the application instance, not a passed context. A null result is not cached, so
            // it is queried again next time.
            _androidId = Settings.Secure.getString(GameApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            _androidId = null;
            Log.e(TAG, "BaseUtils getAndroidId error.", t);
        }

        return _androidId;
    }


    /**
     * 获取IMEI号
     *
     * @param context context
     * @return IMEI
     */
    public static String getIMEI(Context context) {

        if (_imei != null) {
            return _imei;
        }

        try {
            // Without READ_PHONE_STATE this returns null and caches nothing, so a permission
            // granted later is picked up on the next call.
            if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                _imei = null;
                return null;
            }

            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // IMEI LENGTH 15~17

            String imei = tManager.getDeviceId();
            // A value is accepted only with 15 to 17 characters; anything else, including null,
            // leads to the reflective getImei attempt on Lollipop and later.
            if (imei == null || imei.length() < 15 || imei.length() > 17) {

                if (App.IS_DEBUG_MODE) {
                    Log.w(TAG, "IMEI Query Failed (getDeviceId) => " + imei);
                }

                // Method #2 Android5.x 'getImei'
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // getDeclaredMethod looks only at methods declared on the runtime class
                    // itself; a missing method throws, which the catch below turns into a null
                    // result.
                    Method method = tManager.getClass().getDeclaredMethod("getImei");
                    method.setAccessible(true);
                    imei = (String) method.invoke(tManager);
                    if (imei == null || imei.length() < 15 || imei.length() > 17) {
                        if (App.IS_DEBUG_MODE) {
                            Log.w(TAG, "IMEI Query Failed (getImei) => " + imei);
                        }
                    } else {
                        Log.d(TAG, "IMEI / getImei = " + imei);
                        _imei = imei;
                    }
                }

            } else {
                Log.d(TAG, "IMEI/DeviceId = " + imei);
                _imei = imei;
            }
        } catch (Throwable e) {
            _imei = null;
            Log.e(TAG, "BaseUtils getIMEI error => " + e, e);
        }

        return _imei;
    }

    /**
     * 获取应用名称
     *
     * @param context context
     * @return 应用名称
     */
    public static String getAppName(Context context) {

        // The label is cached after the first non-empty read; getApplicationLabel falls back to
        // the package name when no label is set.
        if (TextUtils.isEmpty(appName)) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
        }
        return appName;
    }

    /**
     * 获取包名
     *
     * @param context context
     * @return 包名
     */
    public static String getPackageName(Context context) {

        // Returns the packageName from PackageInfo, or "" after logging when the lookup fails.
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.packageName;
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils getPackageName error => " + e, e);
            return "";
        }
    }

    /**
     * Reads any meta-data key as text: null when the bundle or key is absent, otherwise the
     * value's toString.
     */
    public static String getAppMeta(Context ctx, String key) {
        Bundle info = BaseUtils.getMetaDataInfo(ctx);
        Object value = info == null ? null : info.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * @param ctx 上下文
     * @return 获取热更版本号
     */
    public static int getOTAVersion(Context ctx) {
        // Reads the LEBIAN_VERCODE meta-data value and converts it with StrUtils.getInt.
        return StrUtils.getInt(getAppMeta(ctx, "LEBIAN_VERCODE"));
    }

    /**
     * 字符串 md5 摘要
     *
     * @param input 字符串
     * @return md5 摘要
     */
    public static String md5Digest(String input) {
        // Returns 32 lowercase hex characters, or null after logging on any failure, including a
        // null input.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes("UTF-8"));
            byte[] bytes = digest.digest();

            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking turns a signed byte into 0 to 255, and values under 16 get a leading
                // zero: byte 0x0A gives "0a" and byte -1 gives "ff".
                int v = b & 0xFF;
                if (v < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(v));
            }

            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils md5Digest error => " + e, e);
            return null;
        }
    }

    public static String getCurrentProcessName(Context ctx) {
        if (currentProcessName != null) {
            return currentProcessName;
        }

        // Seeding with "" means a failed lookup is cached as empty and not retried; isMainProcess
        // treats empty as undetermined.
        currentProcessName = "";
        try {
            // Android P and later use the public Application.getProcessName; older versions call a
            // hidden static on ActivityThread, choosing currentPackageName below JELLY_BEAN_MR2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // Android 9.0
                currentProcessName = Application.getProcessName();
            } else {
                Class<?> cls = Class.forName("android.app.ActivityThread");
                Method method = cls.getDeclaredMethod((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        ? "currentProcessName" : "currentPackageName");
                currentProcessName = (String) method.invoke(null);
            }
        } catch (Throwable t) {
            Log.e(TAG, "getCurrentProcessName Fail => " + t, t);
        }

        return currentProcessName;
    }

    /**
     * 是否是主进程
     * @param ctx 上下文
     * @return 是否是主进程
     */
    public static boolean isMainProcess(Context ctx) {
        // Computed once. The process name is compared with the package name after trimming both.
        if (mainProcessFlag < 0) {
            try {
                String pkgName = ctx.getPackageName() == null ? null : ctx.getPackageName().trim();
                String curProcName = BaseUtils.getCurrentProcessName(ctx);
                curProcName = curProcName == null ? null : curProcName.trim();

                // An empty name on either side gives 0, which the return below treats as the main
                // process.
                if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(curProcName)) {
                    // 获取进程名失败
                    mainProcessFlag = 0;
                } else if (pkgName.equals(curProcName)) {
                    // 是主进程
                    mainProcessFlag = 1;
                } else {
                    // 不是主进程
                    mainProcessFlag = 2;
                }
            } catch (Throwable t) {
                // 取不到，默认为主进程
                mainProcessFlag = 0;
                Log.e(TAG, "isMainProcess Fail => " + t, t);
            }
        }

        // Only a confirmed different process name returns false; failures and unknowns count as
        // main.
        return mainProcessFlag != 2;
    }

    /**
     * 打开拨号界面
     *
     * @param context 上下文
     * @param tel 电话号码
     */
    public static void callPhone(Context context, String tel) {

        // ACTION_DIAL only opens the dialer with the number filled in and needs no call
        // permission; failures such as having no dialer app are logged and ignored.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + tel));
            context.startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "BaseUtils callPhone error => " + t, t);
        }
    }

    /**
     * Writes user_mode to the "account_info" preferences with apply. isGuestMode keeps the first
     * value it read, so a value written later is not seen by it in the same process.
     */
    public static void setUserMode(Context context, int userMode) {
        if (context == null) {
            return;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("account_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("user_mode", userMode);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils setUserMode error => " + e, e);
        }
    }

    /**
     * Returns 0 for a null context, a missing key or a read error.
     */
    public static int getUserMode(Context context) {
        if (context == null) {
            return 0;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("account_info", Context.MODE_PRIVATE);
            return prefs.getInt("user_mode", 0);
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils getUserMode error => " + e, e);
        }
        return 0;
    }

    /**
     * Returns silently when the context is null or the id or name is empty, so only complete
     * records are written.
     */
    public static void saveAccountInfo(Context context, String userId, String userName) {
        if (context == null) {
            return;
        }

        if (TextUtils.isEmpty(userId)) {
            return;
        }

        if (TextUtils.isEmpty(userName)) {
            return;
        }

        try {
            // Builds a JSON object with user_id and user_name, which is then encrypted and
            // Base64-encoded; the same ciphertext goes to both locations.
            JSONObject json = new JSONObject();

            json.put("user_id", userId);
            json.put("user_name", userName);

            String accountText = json.toString();
            String encText = DESUtil.newInstance().getEncAndBase64String(accountText);

            // SDK Private
            String privatePath = GameApplication.getInstance().getFilesDir().getAbsolutePath() + File.separatorChar + ACCOUNT_INFO_FILE;
            FileUtils.writeToFile(privatePath, encText);

            // SDCARD Public
            String sdCardPath = FileUtils.getSDCardGameDataPath();
            // The SD-card copy is written only when a data path is available. An exception on the
            // private write skips the SD-card write, since both share one try block.
            if (!TextUtils.isEmpty(sdCardPath)) {
                String accountInfoFile = sdCardPath + File.separatorChar + ACCOUNT_INFO_FILE;
                FileUtils.writeToFile(accountInfoFile, encText);
            }
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils saveAccountInfo error => " + e, e);
        }
    }

    /**
     * Returns null for a null context; otherwise the SD-card copy is preferred, and the private
     * copy is used when the SD path is empty or its file cannot be read or parsed.
     */
    public static AccountInfo getAccountInfo(Context context) {
        if (context == null) {
            return null;
        }

        // 优先从SDCARD中获取
        try {
            String sdCardPath = FileUtils.getSDCardGameDataPath();
            if (!TextUtils.isEmpty(sdCardPath)) {
                String accountInfoFile = sdCardPath + File.separatorChar + ACCOUNT_INFO_FILE;
                String encText = FileUtils.readTextFile(accountInfoFile);
                AccountInfo accountInfo = parseAccountInfo(encText);
                if (accountInfo != null) {
                    return accountInfo;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils getAccountInfo error => " + e, e);
        }

        // 再从SDK Private目录中获取
        try {
            String privatePath = GameApplication.getInstance().getFilesDir().getAbsolutePath() + File.separatorChar + ACCOUNT_INFO_FILE;
            String encText = FileUtils.readTextFile(privatePath);
            // Any parse failure in the private copy gives null here, and there is no further
            // source.
            return parseAccountInfo(encText);
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils getAccountInfo error => " + e, e);
            return null;
        }
    }

    /**
     * Returns null for empty input, a failed decryption, missing JSON keys (getString throws and
     * is caught) or empty id or name values.
     */
    private static AccountInfo parseAccountInfo(String encText) {
        if (TextUtils.isEmpty(encText)) {
            return null;
        }
        try {
            String text = DESUtil.newInstance().getDesAndBase64String(encText);
            if (TextUtils.isEmpty(text)) {
                return null;
            }

            JSONObject json = new JSONObject(text);
            String userId = json.getString("user_id");
            String userName = json.getString("user_name");
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userName)) {
                AccountInfo accountInfo = new AccountInfo();
                accountInfo.setId(userId);
                accountInfo.setName(userName);
                return accountInfo;
            }
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils parseAccountInfo error => " + e, e);
        }
        return null;
    }

    /**
     * The stored mode is read once per process and cached in _userMode.
     */
    public static boolean isGuestMode(Context context) {
        if (_userMode < 0) {
            _userMode = getUserMode(context);
        }
        // Guest mode is exactly a stored mode of 999; the default 0 is not guest.
        return _userMode == 999;
    }

    /**
     * Resolves the package's launch intent and returns the class name of the first matching
     * activity, or null after logging an exception.
     */
    public static String getLauncherActivityName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();

            Intent resolveIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);

            if (apps != null) {
                ResolveInfo ri = apps.get(0);
                return ri.activityInfo.name;
            }
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils getLauncherActivityName error => " + e, e);
        }

        return null;
    }

    /**
     * Valid to be used for rumtime code (Android >= 4.2)
     */
    @SuppressLint("ObsoleteSdkInt")
    public static boolean isValidActivity(Activity activity) {

        // A null or finishing activity is invalid; from JELLY_BEAN_MR1 on a destroyed one is too,
        // while older versions check only isFinishing.
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return !activity.isDestroyed();
        }

        return true;
    }

    /**
     * Overload for any installed package; returns -1 after logging when the package is not found.
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packInfo.versionCode;
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils getVersionCode error => " + e, e);
            return -1;
        }
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel for positive input: 10dp at density
     * 2.75 gives 27.5 + 0.5 = 28. A non-positive density is treated as 1.
     */
    public static int dpToPx(Context context, float dipValue) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density <= 0) {
            density = 1;
        }
        return (int) (dipValue * density + 0.5f);
    }

    /**
     * Same rounding in the other direction: 100px at density 2.75 gives 36.36 + 0.5, truncated to
     * 36.
     */
    public static int pxToDp(Context context, float pxValue) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density <= 0) {
            density = 1;
        }
        return (int) (pxValue / density + 0.5f);
    }

    /**
     * 游戏方向: 0 横屏 / 1 竖屏
     */
    public static int getGameOrientation() {
        // Any value other than exactly "portrait", including a missing one, maps to 0 (landscape).
        String gameOrientation = ConfigManager.getConfig().optString("GAME_ORIENTATION", "landscape");
        return "portrait".equals(gameOrientation) ? 1 : 0;
    }

    /**
     * Uses the configured game orientation, so the result matches the game's layout rather than
     * the current device rotation.
     */
    public static Point getScreenSize(Activity activity) {
        return getScreenSize(activity, getGameOrientation());
    }

    /**
     * On KitKat and later getRealSize includes system bar areas; older versions use getSize, which
     * excludes them.
     */
    public static Point getScreenSize(Activity activity, int orientation) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }

        boolean toggle = false;

        // Width and height are swapped to match the requested orientation: a 1080x2340 display
        // with orientation 0 becomes 2340x1080. Other orientation values leave the size as read.
        if (orientation == 0) {
            toggle = (size.x < size.y); // 强制为横向屏
        } else if (orientation == 1) {
            toggle = (size.x > size.y); // 强制为纵向屏
        }

        if (toggle) {
            int tmp = size.x;
            size.x = size.y;
            size.y = tmp;
        }

        return size;
    }


    /**
     * Android P适配、强制Activity全屏
     */
    public static void forceFullScreen(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // 4.1以下不做适配
            return;
        }

        try {
            Window window = activity.getWindow();

            // IMMERSIVE_STICKY lets bars appear briefly on an edge swipe and hide again; the
            // pre-KitKat flags have no immersive mode, so a hidden navigation bar comes back on
            // the first touch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }

            // Android P 特殊处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Allows the window to lay out into the display cutout; the changed params are
                // passed back through setAttributes so the window applies them.
                WindowManager.LayoutParams attrs = window.getAttributes();
                // 窗口始终延伸到刘海区域
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                window.setAttributes(attrs);
            }
        } catch (Exception e) {
            Log.e(TAG, "Force Activity FullScreen Exception => " + e, e);
        }
    }

    /**
     * 是否为Debug版本(用于支持线上测试)
     */
    public static boolean isDebugMode() {
        // Cached after the first call, so toggling either source needs a process restart.
        if (_debugFlag >= 0) {
            return _debugFlag == 1;
        }

        boolean isDebug = false;
        // Only the exact meta-data value "1" enables debug; the lookup uses the application
        // instance.
        Bundle metaInfo = getMetaDataInfo(GameApplication.getInstance());
        if (metaInfo != null && metaInfo.get("ENJOY_DEBUG") != null) {
            isDebug = ("1".equals(metaInfo.get("ENJOY_DEBUG").toString()));
        }

        // 补充 SD卡寻址方案，便于游戏维护人员定位问题
        if (!isDebug) {
            String sdCardPath = FileUtils.getSDCardPath();
            if (StrUtils.isNotEmpty(sdCardPath)) {
                String debugFile = sdCardPath + File.separator + "obravan" + File.separator + "isdebug";
                File dbgFile = new File(debugFile);
                isDebug = dbgFile.exists();
            }
        }

        _debugFlag = isDebug ? 1 : 0;

        return isDebug;
    }

    /**
     * 获取免费标志(SD卡 freeday0 / freeday1 文件)
     * 返回 0 / 1，都不存在时返回 -1
     */
    public static int getFreeDayFlag() {
        // Not cached: each call checks the files again. freeday0 is checked first, so when both
        // files exist the result is 0.
        String sdCardPath = FileUtils.getSDCardPath();
        if (StrUtils.isNotEmpty(sdCardPath)) {
            String debugFile0 = sdCardPath + File.separator + "obravan" + File.separator + "freeday0";
            File dbgFile0 = new File(debugFile0);
            if (dbgFile0.exists()) {
                return 0;
            }

            String debugFile1 = sdCardPath + File.separator + "obravan" + File.separator + "freeday1";
            File dbgFile1 = new File(debugFile1);
            if (dbgFile1.exists()) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * 更新游戏当前版本
     */
    public static void updateCurrentGameVersion(Context context, int gameVersion) {
        // Stores game_version in the "game_info" preferences with apply, so the write to disk
        // happens later.
        try {
            SharedPreferences prefs = context.getSharedPreferences("game_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("game_version", gameVersion);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils updateCurrentGameVersion error => " + e, e);
        }
    }

    /**
     * 获取游戏发版版本号
     */
    public static int getGameReleaseVersion(Context context) {
        // Reads the GAME_VERSION meta-data value and converts it with StrUtils.getInt.
        return StrUtils.getInt(getAppMeta(context, "GAME_VERSION"));
    }

    /**
     * 获取游戏当前版本号(本地存储与发布版本中的较大者)
     */
    public static int getCurrentGameVersion(Context context) {
        // Takes the larger of the stored and the release version: stored 0 with release 12 gives
        // 12, stored 15 gives 15. Returns 0 after logging an error.
        try {
            int gameReleaseVersion = getGameReleaseVersion(context);
            SharedPreferences prefs = context.getSharedPreferences("game_info", Context.MODE_PRIVATE);
            int gameSavedVersion = prefs.getInt("game_version", 0);
            return Math.max(gameSavedVersion, gameReleaseVersion);
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils getCurrentGameVersion error => " + e, e);
            return 0;
        }
    }

    /**
     * Returns one text block per signer with MD5, SHA-1 and SHA-256 hex digests, or null when no
     * signing data is found or the lookup fails.
     */
    public static List<String> getSignatures(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo != null && packageInfo.signingInfo != null) {
                    // With several signers the current APK signers are used; with one signer the
                    // certificate history is used, which includes earlier certificates of a
                    // rotated key.
                    if (packageInfo.signingInfo.hasMultipleSigners()) {
                        return signatureDigest(packageInfo.signingInfo.getApkContentsSigners());
                    } else {
                        return signatureDigest(packageInfo.signingInfo.getSigningCertificateHistory());
                    }
                }
            } else {
                // Before P the legacy signatures array is used, and only when it has a non-null
                // first entry.
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length != 0 && packageInfo.signatures[0] != null) {
                    return signatureDigest(packageInfo.signatures);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils getSignatures error => " + e, e);
        }

        return null;
    }

    /**
     * Formats the three digests of one certificate as multi-line text, or returns null after
     * logging a failure.
     */
    private static String signatureDigest(Signature sign) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Application Signature Info :");
            sb.append("\n  MD5    => ").append(bytesToHex(MessageDigest.getInstance("MD5").digest(sign.toByteArray())));
            sb.append("\n  SHA1   => ").append(bytesToHex(MessageDigest.getInstance("SHA-1").digest(sign.toByteArray())));
            sb.append("\n  SHA256 => ").append(bytesToHex(MessageDigest.getInstance("SHA-256").digest(sign.toByteArray())));

            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "BaseUtils signatureDigest error => " + e, e);
        }

        return null;
    }

    /**
     * Null signatures are skipped, but a null digest result from the single-signature method is
     * still added to the list.
     */
    private static List<String> signatureDigest(Signature[] signs) {

        List<String> signatures = new ArrayList<>();
        for (Signature sign : signs) {
            if (sign == null) {
                continue;
            }
            signatures.add(signatureDigest(sign));
        }
        return signatures;
    }

    /**
     * "%02x" on a Byte uses its unsigned 8-bit value, so -1 gives "ff" and 10 gives "0a".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * 获取启动次数
     */
    public static int getLaunchCount() {
        // Only the first call in a process increments the stored counter; later calls return the
        // cached count.
        if (launchCount <= 0) {
            launchCount = incLaunchCount();
        }

        return launchCount;
    }

    /**
     * 启动次数+1
     */
    private static int incLaunchCount() {
        // Reads, adds one and writes back: a stored 4 returns 5 and stores 5. apply writes to disk
        // later.
        SharedPreferences prefs = GameApplication.getInstance().getSharedPreferences("game_info", Context.MODE_PRIVATE);
        int nextLaunchCount = prefs.getInt("launch_count", 0) + 1;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("launch_count", nextLaunchCount);
        editor.apply();

        return nextLaunchCount;
    }

    /**
     * 更新用户协议状态
     *
     * @param state 1: 同意
     */
    public static void updateUserProtocolState(int state) {
        // Stores the protocol state in "game_info"; apply updates the in-memory preferences at
        // once, so isUserProtocolAgreed sees the new value right away.
        SharedPreferences prefs = GameApplication.getInstance().getSharedPreferences("game_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("user_protocol_state", state);
        editor.apply();
    }

    /**
     * 获取用户协议状态
     *
     * @return 1: 同意 -1: 未设置
     */
    public static int getUserProtocolState() {
        // -1 when no state has been stored yet.
        return GameApplication.getInstance().getSharedPreferences("game_info", Context.MODE_PRIVATE)
                .getInt("user_protocol_state", -1);
    }

    /**
     * 用户是否同意过隐私条款
     */
    public static boolean isUserProtocolAgreed() {
        // Not cached: reads preferences on each call, and only the exact value 1 counts as agreed.
        return getUserProtocolState() == 1;
    }

    /**
     * 是否为严格隐私模式(国内版本)
     * 包括IMEI获取策略、加密存储策略、网络策略
     *
     * @return 是否为严格隐私模式
     */
    public static boolean isStrictPrivacyMode() {
        // Only a PRIVACY_MODE of 1 enables strict mode; a missing key defaults to -1, which is not
        // strict.
        JSONObject config = ConfigManager.getConfig(GameApplication.getInstance());

        // 0 : No Use; 1 : Use Strict Privacy Policy
        return config.optInt("PRIVACY_MODE", -1) == 1;
    }

    /**
     * 检查用户隐私策略是否设置完成(国内版本)
     * 国内版本必须经过协议同意后才能采集IMEI，AndroidID等信息
     *
     * @return 是否设置完成
     */
    public static boolean isStrictPrivacyReady() {
        // Not strict policy OR strict policy with user agreed
        return !isStrictPrivacyMode() || isUserProtocolAgreed();
    }

    /**
     * Below Android M permissions are granted at install, so this returns true without checking.
     */
    public static boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Apps targeting M or later use the plain permission check; older targets use
        // PermissionChecker, which also reports a permission revoked through app-ops as denied.
        if (getTargetSdkVersion(GameApplication.getInstance()) >= Build.VERSION_CODES.M) {
            return ActivityCompat.checkSelfPermission(GameApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return PermissionChecker.checkSelfPermission(GameApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 判断assets下资源路径是否存在
     *
     * @param filePath assets下的相对路径
     * @return true 存在 / false 不存在
     */
    public static boolean isAssetExists(String filePath) {
        // Opening the asset is the existence test: any exception counts as absent, and the stream
        // is closed in finally.
        InputStream inputStream = null;
        boolean isExists = false;
        try {
            inputStream = GameApplication.getInstance().getResources().getAssets().open(filePath);
            if (null != inputStream) {
                isExists = true;
            }
        } catch (Exception ignored) {
            // 不存在
        } finally {
            IOUtils.close(inputStream);
        }
        return isExists;
    }

    /**
     * 判断当前手机ADB是否开启
     */
    public static boolean isADBEnabled() {
        // Reads ADB_ENABLED and the "adb_wifi_enabled" secure setting, each defaulting to 0;
        // either being positive gives true, and a read error gives false.
        boolean isADBOpen = false;
        try {
            ContentResolver resolver = GameApplication.getInstance().getContentResolver();
            // For 4.2 above
            int isDevelopmentOn = Settings.Secure.getInt(resolver, Settings.Secure.ADB_ENABLED, 0);
            int isAdbOnWiFi = Settings.Secure.getInt(resolver, "adb_wifi_enabled", 0);
            isADBOpen = (isDevelopmentOn > 0 || isAdbOnWiFi > 0);
        } catch (Exception e) {
            Log.e(TAG, "isADBEnabled Error => " + e, e);
        }
        return isADBOpen;
    }

    /**
     * 获取特殊文件标志值(通过SD卡检测，用于线上日志及调试)
     * 位于 /sdcard/obravan/ 目录下的 prefix + FLAG 文件
     *
     * @param prefix 检测前缀
     * @return 标志值, Null不存在
     */
    public static String getDebugFlag(String prefix) {
        // Returns null unless App.IS_DEBUG_MODE is set or no matching file exists in the obravan
        // SD-card folder.
        if (!App.IS_DEBUG_MODE) {
            return null;
        }

        try {
            String sdCardPath = FileUtils.getSDCardPath();
            if (!StrUtils.isNotEmpty(sdCardPath)) {
                return null;
            }

            File dir = new File(sdCardPath + File.separator + "obravan");
            if (!dir.exists() || !dir.isDirectory()) {
                return null;
            }

            String[] files = dir.list();
            for (String file : files) {
                if (!file.startsWith(prefix)) {
                    continue;
                }

                // The flag is the file name after the prefix: prefix "log" and file "log3" give
                // "3". dir.list has no set order, so with several matches any one may be returned.
                String flag = file.substring(prefix.length());
                Log.d(TAG, "getDebugFlag => " + prefix + " : " + flag);

                return flag;
            }
        } catch (Exception e) {
            Log.e(TAG, "getDebugFlag Error => " + prefix, e);
        }

        return null;
    }

    /**
     * 判断当前APP是否是前置
     * @return true 前置 / false 后置
     */
    public static boolean isAppRunningForeground() {
        // Only a process whose name equals the package name counts; the app is foreground when
        // that process has IMPORTANCE_FOREGROUND. A null list or an error gives false.
        try {
            String packageName = GameApplication.getInstance().getPackageName();
            ActivityManager activityManager = (ActivityManager) GameApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
            if (appProcessInfoList == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
                if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcessInfo.processName.equals(packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isAppRunningForeground Error => " + e, e);
        }
        return false;
    }

}
