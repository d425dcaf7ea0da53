/*
 * Reads the ad settings from the plugin's JSON "CONFIG" block when the application starts and lets
 * values cached in SharedPreferences from an earlier run take over. It starts the ATSDK once the
 * user protocol is agreed or permissions have been requested. initAd then applies per-format
 * overrides from a network-supplied ext config, saves app id, key and splash settings for the next
 * launch, and builds at most one sub-provider per enabled format. Load, show, close, status, info,
 * visibility and periodic-update calls are routed by ad type to those sub-providers, giving -1 or
 * null when the SDK is not started or the format has no provider. Static helpers derive eCPM, map
 * network firm ids to reporting platform ids, send ad events through BWEP and choose between two
 * ad ids using a stored per-id counter.
 */
package com.obravan.plugins.ad.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import androidx.fragment.app.FragmentActivity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.aventrix.jnanoid.jnanoid.NanoIdUtils;
import com.b.w.ep.BWEP;
import com.b.w.ep.ad.ActionType;
import com.obravan.account.GameUserProfile;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.plugins.ad.ADConfig;
import com.obravan.plugins.ad.ADHelper;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.plugins.ad.SplashADProvider;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.StrUtils;

import org.json.JSONObject;

public class ToponAdProvider extends ADProvider {
    /**
     * Default lifetime of 25 minutes, which is 1,500,000 ms; initAd replaces it with the
     * configured expire minutes whenever that value is positive.
     */
    static int AD_EXPIRE_MS = 25 * 60 * 1000;
    static int AD_ERROR_RESET_INTERVAL_MS = 60000;
    static int AD_ERROR_MAX = 5;
    /**
     * Fixed provider id that getId hands to the ad manager.
     */
    final static int providerId = 33;
    private static String APP_ID;
    private static String APP_KEY;
    /**
     * Once set, reportKeyAd returns at once for the rest of the process, so at most one key-ad
     * report succeeds per process.
     */
    private static boolean keyAdReported;

    static String SPLASH_AD_ID;
    static String SPLASH_AD_DEFAULT;
    static boolean SPLASH_AD_ENABLED;
    private static int NATIVE_AD_WIDTH;
    private static int NATIVE_AD_HEIGHT;
    private static int BANNER_AD_WIDTH;
    private static int BANNER_AD_HEIGHT;

    /**
     * Instance field, unlike the other settings; loadConfig reads it only as the fallback for
     * SPLASH_AD_ENABLED when nothing was cached, and only the value 1 means enabled.
     */
    private int SPLASH_AD_FLAG = 0;
    private static String INTERSTITIAL_AD_ID;
    private static String BANNER_AD_ID;
    private static String REWARD_AD_ID;
    /**
     * Value 1 makes initAd build the auto reward provider; every other value builds the plain
     * reward provider.
     */
    private static int REWARD_AD_MODE;
    private String NATIVE_AD_ID;
    /**
     * Set by initSDK. Nearly every entry point below returns early while it is false.
     */
    static boolean isInit = false;
    private ToponBannerAdProvider mBannerAdProvider;
    private ToponNativeAdProvider mNativeAdProvider;
    private IToponRewardAdProvider mRewardAdProvider;
    private ToponInterstitialAdProvider mInterstitialAdProvider;
    private GameActivity _activity;
    /**
     * Throttle mark for onUpdate. It starts at construction time, so the first forwarded update
     * comes at least 60 s after the provider is created.
     */
    private long lastCheckTimeStamp = System.currentTimeMillis();

    @Override
    public void onApplicationCreate(GameApplication context) {
        // Config is read only in the main process. In other processes the statics keep their
        // defaults and initSDK is never reached from here.
        if (!BaseUtils.isMainProcess(context)) return;

        try {
            // getJSONObject and getString throw when CONFIG, APP_ID or APP_KEY is missing; the
            // catch below then skips the rest of this block, including loadConfig and initSDK.
            JSONObject config = getConfig().getJSONObject("CONFIG");

            APP_ID = config.getString("APP_ID");
            APP_KEY = config.getString("APP_KEY");

            // optString yields an empty string for a missing key, so ids are empty rather than
            // null; the later checks use TextUtils.isEmpty for that reason.
            SPLASH_AD_ID = config.optString("SPLASH_ID");
            SPLASH_AD_FLAG = config.optInt("SPLASH_FLAG", 0);
            SPLASH_AD_DEFAULT = config.optString("SPLASH_DEFAULT_CONFIG");

            INTERSTITIAL_AD_ID = config.optString("INTERSTITIAL_ID");

            NATIVE_AD_ID = config.optString("NATIVE_ID");
            // Fallback sizes are 720x405 for native and 640x100 for banner when the keys are
            // absent.
            NATIVE_AD_WIDTH = config.optInt("NATIVE_WIDTH", 720);
            NATIVE_AD_HEIGHT = config.optInt("NATIVE_HEIGHT", 405);

            BANNER_AD_ID = config.optString("BANNER_ID");
            BANNER_AD_WIDTH = config.optInt("BANNER_WIDTH", 640);
            BANNER_AD_HEIGHT = config.optInt("BANNER_HEIGHT", 100);
            REWARD_AD_ID = config.optString("REWARD_ID");
            REWARD_AD_MODE = config.optInt("REWARD_MODE", 0);

            // Must run after SPLASH_AD_FLAG is assigned, because loadConfig uses it as the
            // default. Non-empty cached ids win: a cached app_id replaces the bundled APP_ID read
            // just above.
            loadConfig(context.getApplicationContext());

            Log.d("ENJOY_AD", "Topon AD APP_ID => " + APP_ID);
            Log.d("ENJOY_AD", "Topon AD SPLASH_AD_ID : " + SPLASH_AD_ID);
            Log.d("ENJOY_AD", "Topon AD INTERSTITIAL_AD_ID : " + INTERSTITIAL_AD_ID);
            Log.d("ENJOY_AD", "Topon AD REWARD_AD_ID : " + REWARD_AD_ID);
            Log.d("ENJOY_AD", "Topon AD REWARD_AD_MODE : " + REWARD_AD_MODE);

            // Before the user protocol is agreed the SDK stays uninitialised;
            // onPermissionRequested performs the start later.
            if (BaseUtils.isUserProtocolAgreed()) {
                initSDK();
            }
        } catch (Exception e) {
            Log.e("ENJOY_AD", "Topon AD Config Error.", e);
        }
    }

    @Override
    public void onActivityCreate(GameActivity activity, Bundle bundle) {
        _activity = activity;
    }

    @Override
    public void onPermissionRequested() {
        // initSDK is idempotent through isInit, so calling it after onApplicationCreate already
        // did is harmless.
        initSDK();

        Log.d("ENJOY_AD", "Topon AD SplashCount => " + ToponSplashAdProvider.sLoadCount);
        // Schedules a hot splash only while no splash load has been counted. Availability is
        // checked again after the 500 ms delay, when it requires init, the enabled flag and a
        // non-empty splash id.
        if (ToponSplashAdProvider.sLoadCount < 1) {
            App.runOnUiThread(() -> {
                if (isSplashAdAvailable()) {
                    ADManager.launchHotSplashAd();
                }
            }, 500L);
        }
    }

    private void initSDK() {
        if (isInit) return;
        GameApplication app = GameApplication.getInstance();
        ATSDK.init(app, APP_ID, APP_KEY);
        // The channel passed to the SDK is the app's CPID.
        ATSDK.setChannel(BaseUtils.getCPID(app));
        // In test mode only, enables network debug logging, runs the integration check and logs
        // the test device info.
        if (isTestMode()) {
            ATSDK.setNetworkLogDebug(true);
            Log.i("ENJOY_AD", "Topon SDK version: " + ATSDK.getSDKVersionName());
            ATSDK.integrationChecking(app);
            ATSDK.testModeDeviceInfo(app, deviceInfo -> Log.i("ENJOY_AD", "Topon deviceInfo: " + deviceInfo));
        }
        Log.d("ENJOY_AD", "Topon AD Init Success.");
        // The flag is set only after every call above returns, so an exception from ATSDK leaves
        // it false and a later call tries again.
        isInit = true;
    }

    @Override
    public int initAd(GameActivity host, ADConfig config) {
        // The base call runs before the init check, so it is repeated on every scheduled retry.
        super.initAd(host, config);
        if (!isInit) {
            Log.w("ENJOY_AD", "Topon AD initAd => SDK not init, retry later.");
            // Retries every 500 ms on the UI thread until initSDK has run. It returns 1 at once,
            // so the caller sees the request as accepted.
            App.runOnUiThread(() -> initAd(host, config), 500L);
            return 1;
        }
        _activity = host;
        // Returns 0 when there is no activity, no app id or no config; nothing is overridden or
        // built in that case.
        if (_activity == null || TextUtils.isEmpty(APP_ID) || config == null) return 0;

        // Example: 10 expire minutes gives 600,000 ms, while 0 or a negative value falls back to
        // 25 minutes.
        AD_EXPIRE_MS = config.getExpireMinutes() > 0 ? config.getExpireMinutes() * 60 * 1000 : (25 * 60 * 1000);
        //使用网络配置覆盖本地配置
        JSONObject networkConfig = config.getExtConfig();
        // The ext object holds one optional sub-object per format under "s", "b", "n", "i" and
        // "r". Each is used only if getExtConfig accepts it, and an empty id or a non-positive
        // size keeps the value already held.
        if (networkConfig != null) {
            ADConfig c = getExtConfig(networkConfig.optJSONObject("s"), TYPE_SPLASH);
            if (c != null) {
                SPLASH_AD_ID = TextUtils.isEmpty(c.getAdId()) ? SPLASH_AD_ID : c.getAdId();
                if (App.IS_DEBUG_MODE)
                    Log.i("ENJOY_AD", "Topon AD SPLASH Switch to => " + c);
            }

            c = getExtConfig(networkConfig.optJSONObject("b"), TYPE_BANNER);
            if (c != null) {
                BANNER_AD_ID = TextUtils.isEmpty(c.getAdId()) ? BANNER_AD_ID : c.getAdId();
                BANNER_AD_WIDTH = c.getWidth() <= 0 ? BANNER_AD_WIDTH : c.getWidth();
                BANNER_AD_HEIGHT = c.getHeight() <= 0 ? BANNER_AD_HEIGHT : c.getHeight();
                if (App.IS_DEBUG_MODE)
                    Log.i("ENJOY_AD", "Topon AD BANNER Switch to => " + c);
            }

            c = getExtConfig(networkConfig.optJSONObject("n"), TYPE_NATIVE);
            if (c != null) {
                NATIVE_AD_ID = TextUtils.isEmpty(c.getAdId()) ? NATIVE_AD_ID : c.getAdId();
                NATIVE_AD_WIDTH = c.getWidth() <= 0 ? NATIVE_AD_WIDTH : c.getWidth();
                NATIVE_AD_HEIGHT = c.getHeight() <= 0 ? NATIVE_AD_HEIGHT : c.getHeight();
                if (App.IS_DEBUG_MODE)
                    Log.i("ENJOY_AD", "Topon AD NATIVE Switch to => " + c);
            }

            c = getExtConfig(networkConfig.optJSONObject("i"), TYPE_INTERSTITIAL);
            if (c != null) {
                INTERSTITIAL_AD_ID = TextUtils.isEmpty(c.getAdId()) ? INTERSTITIAL_AD_ID : c.getAdId();
                if (App.IS_DEBUG_MODE)
                    Log.i("ENJOY_AD", "Topon AD INTERSTITIAL Switch to => " + c);
            }

            JSONObject rewardConfig = networkConfig.optJSONObject("r");
            // rewardConfig cannot be null inside the block below, because getExtConfig returns
            // null for a null json.
            c = getExtConfig(rewardConfig, TYPE_REWARD);
            if (c != null) {
                REWARD_AD_ID = TextUtils.isEmpty(c.getAdId()) ? REWARD_AD_ID : c.getAdId();
                // The reward mode comes from the raw "m" key and keeps the current mode when that
                // key is absent.
                REWARD_AD_MODE = rewardConfig.optInt("m", REWARD_AD_MODE);
                if (App.IS_DEBUG_MODE)
                    Log.i("ENJOY_AD", "Topon AD REWARD Switch to => " + c);
            }
        }

        // These replace APP_ID and APP_KEY after the SDK has already been started with the old
        // values, so they reach the SDK only on a later launch, through saveConfig and loadConfig.
        if (!TextUtils.isEmpty(config.getAdId()))
            APP_ID = config.getAdId();
        if (!TextUtils.isEmpty(config.getAdKey()))
            APP_KEY = config.getAdKey();

        // Writes the merged app id, key and splash settings. onApplicationCreate on the next
        // launch reads them back before it starts the SDK.
        saveConfig(host);
        Log.d("ENJOY_AD", "Topon AD BANNER_AD_ID : " + BANNER_AD_ID + " : " + BANNER_AD_WIDTH + "," + BANNER_AD_HEIGHT);
        Log.d("ENJOY_AD", "Topon AD NATIVE_AD_ID : " + NATIVE_AD_ID + " : " + NATIVE_AD_WIDTH + "," + NATIVE_AD_HEIGHT);
        Log.d("ENJOY_AD", "Topon AD INTERSTITIAL_AD_ID : " + INTERSTITIAL_AD_ID);
        Log.d("ENJOY_AD", "Topon AD REWARD_AD_ID : " + REWARD_AD_ID);
        Log.d("ENJOY_AD", "Topon AD REWARD_AD_MODE : " + REWARD_AD_MODE);

        // Each sub-provider is built at most once. A later initAd with different ids leaves
        // existing providers as they are, and a failed build is logged and leaves the field null,
        // so routing for that format returns -1.
        if (isBannerEnabled() && !TextUtils.isEmpty(BANNER_AD_ID) && null == mBannerAdProvider) {
            try {
                mBannerAdProvider = new ToponBannerAdProvider(_activity, BANNER_AD_ID, BANNER_AD_WIDTH, BANNER_AD_HEIGHT);
                Log.d("ENJOY_AD", "Topon Banner Ad Init => " + BANNER_AD_ID);
            } catch (Exception e) {
                Log.e("ENJOY_AD", "Topon Banner Ad Init Exception => " + BANNER_AD_ID + " : " + e, e);
            }
        }
        if (isNativeEnabled() && !TextUtils.isEmpty(NATIVE_AD_ID) && null == mNativeAdProvider) {
            try {
                mNativeAdProvider = new ToponNativeAdProvider(_activity, NATIVE_AD_ID, NATIVE_AD_WIDTH, NATIVE_AD_HEIGHT);
                Log.d("ENJOY_AD", "Topon Native Ad Init => " + NATIVE_AD_ID);
            } catch (Exception e) {
                Log.e("ENJOY_AD", "Topon Native Ad Init Exception => " + NATIVE_AD_ID + " : " + e, e);
            }
        }

        if (isInterstitialEnabled() && !TextUtils.isEmpty(INTERSTITIAL_AD_ID) && null == mInterstitialAdProvider) {
            try {
                // The interstitial provider also receives the configured interstitial eCPM from
                // the config.
                mInterstitialAdProvider = new ToponInterstitialAdProvider(_activity, INTERSTITIAL_AD_ID, config.getiECPM());
                Log.d("ENJOY_AD", "Topon Interstitial Ad Init => " + INTERSTITIAL_AD_ID);
            } catch (Exception e) {
                Log.e("ENJOY_AD", "Topon Interstitial Ad Init Exception => " + INTERSTITIAL_AD_ID + " : " + e, e);
            }
        }

        if (isRewardEnabled() && !TextUtils.isEmpty(REWARD_AD_ID) && null == mRewardAdProvider) {
            try {
                if (REWARD_AD_MODE == 1) {
                    mRewardAdProvider = new ToponRewardAutoAdProvider(_activity, REWARD_AD_ID);
                } else {
                    mRewardAdProvider = new ToponRewardAdProvider(_activity, REWARD_AD_ID);
                }
                Log.d("ENJOY_AD", "Topon Reward Ad Init => " + REWARD_AD_MODE + " : " + REWARD_AD_ID);
            } catch (Exception e) {
                Log.e("ENJOY_AD", "Topon Reward Ad Init Exception => " + REWARD_AD_MODE + " : " + REWARD_AD_ID, e);
            }
        }
        // Returns 1 even when no sub-provider could be built.
        return 1;
    }

    @Override
    public int loadAd(GameActivity host, int type) {
        // Returns -1 when the SDK is not started, the type is unknown or that format has no
        // provider; otherwise it returns whatever the sub-provider's loadAd returns.
        if (!isInit) {
            Log.e("ENJOY_AD", "Topon Ad loadAd => SDK not Init");
            return -1;
        }
        if (type == TYPE_INTERSTITIAL && mInterstitialAdProvider != null) {
            return mInterstitialAdProvider.loadAd();
        } else if (type == TYPE_BANNER && mBannerAdProvider != null) {
            return mBannerAdProvider.loadAd();
        } else if (type == TYPE_NATIVE && mNativeAdProvider != null) {
            return mNativeAdProvider.loadAd();
        } else if (type == TYPE_REWARD && mRewardAdProvider != null) {
            return mRewardAdProvider.loadAd();
        } else {
            Log.w("ENJOY_AD", "Topon Ad loadAd Unsupported AdType => " + type);
        }
        return -1;
    }

    /**
     * Returns null when the json is missing, parsing throws, or ADHelper rejects the config for
     * the current user profile and ad type.
     */
    private ADConfig getExtConfig(JSONObject json, int type) {
        if (json == null) return null;
        try {
            GameUserProfile profile = GameUserProfile.getCurrentProfile();
            ADConfig c = ADConfig.parse(json);
            if (ADHelper.checkAdConfigRules(profile, type, c)) {
                return c;
            }
        } catch (Exception e) {
            Log.e("ENJOY_AD", "Topon getExtConfig Error => " + e, e);
        }
        return null;
    }

    private void saveConfig(Context context) {
        // The file name includes the version code, for example "topon_ad_config_120", so values
        // cached by a different app version are not read after an update.
        SharedPreferences sp = context.getSharedPreferences("topon_ad_config_" + BaseUtils.getVersionCode(context), Context.MODE_PRIVATE);
        // Nulls are stored as empty strings, which loadConfig treats as absent and falls back
        // from.
        sp.edit()
                .putString("app_id", APP_ID == null ? "" : APP_ID)
                .putString("app_key", APP_KEY == null ? "" : APP_KEY)
                .putString("splash_id", SPLASH_AD_ID == null ? "" : SPLASH_AD_ID)
                .putBoolean("splash_enabled", isSplashEnabled())
                .apply();
    }

    private void loadConfig(Context context) {
        SharedPreferences sp = context.getSharedPreferences("topon_ad_config_" + BaseUtils.getVersionCode(context), Context.MODE_PRIVATE);
        String appId = sp.getString("app_id", null);
        String appKey = sp.getString("app_key", null);
        String splashId = sp.getString("splash_id", null);
        // The stored flag is whatever isSplashEnabled returned at the last initAd; only on a first
        // run does SPLASH_AD_FLAG decide.
        SPLASH_AD_ENABLED = sp.getBoolean("splash_enabled", SPLASH_AD_FLAG == 1);
        APP_ID = TextUtils.isEmpty(appId) ? APP_ID : appId;
        APP_KEY = TextUtils.isEmpty(appKey) ? APP_KEY : appKey;
        SPLASH_AD_ID = TextUtils.isEmpty(splashId) ? SPLASH_AD_ID : splashId;
    }

    @Override
    public int onUpdate(GameActivity host) {
        if (!isInit) return 0;
        // Forwards at most once per 60 s. It returns 0 when skipped or not started and 1 when the
        // sub-providers were updated.
        if ((System.currentTimeMillis() - lastCheckTimeStamp) < 60000L)
            return 0;

        lastCheckTimeStamp = System.currentTimeMillis();

        if (mInterstitialAdProvider != null)
            mInterstitialAdProvider.onUpdate();
        if (mBannerAdProvider != null)
            mBannerAdProvider.onUpdate();
        if (mNativeAdProvider != null)
            mNativeAdProvider.onUpdate();
        if (mRewardAdProvider != null)
            mRewardAdProvider.onUpdate();

        return 1;
    }

    @Override
    public String getBannerAdSize(GameActivity host, JSONObject info) {
        // The host is stored even when the call then returns null because the SDK is not started.
        _activity = host;
        if (!isInit || _activity == null) {
            return null;
        }
        if (mBannerAdProvider != null) {
            return mBannerAdProvider.getBannerAdSize();
        }
        return null;
    }

    @Override
    public int showBannerAd(GameActivity host, JSONObject info, int showMode, int align, int x, int y, int width, int height, int actionTag) {
        _activity = host;
        if (!isInit || _activity == null) {
            return -1;
        }
        if (mBannerAdProvider != null) {
            return mBannerAdProvider.showBannerAd(showMode, align, x, y, width, height, actionTag);
        }
        return -1;
    }

    @Override
    public int closeBannerAd(GameActivity host, JSONObject info, int actionTag) {
        _activity = host;
        if (!isInit || _activity == null) {
            return -1;
        }
        if (mBannerAdProvider != null) {
            return mBannerAdProvider.closeBannerAd();
        }
        return -1;
    }

    @Override
    public String getNativeAdSize(GameActivity host, JSONObject info) {
        _activity = host;
        if (!isInit || _activity == null) {
            return null;
        }
        if (mNativeAdProvider != null) {
            return mNativeAdProvider.getNativeAdSize();
        }
        return null;
    }

    @Override
    public int showNativeAd(GameActivity host, JSONObject info, int showMode, int align, int x, int y, int width, int height, int actionTag) {
        _activity = host;
        if (!isInit || _activity == null) {
            return -1;
        }
        if (mNativeAdProvider != null) {
            return mNativeAdProvider.showNativeAd(showMode, align, x, y, width, height, actionTag);
        }
        return -1;
    }

    @Override
    public int closeNativeAd(GameActivity host, JSONObject info, int actionTag) {
        _activity = host;
        if (!isInit || _activity == null) {
            return -1;
        }
        if (mNativeAdProvider != null) {
            return mNativeAdProvider.closeNativeAd();
        }
        return -1;
    }

    @Override
    public int showInterstitialAd(GameActivity host, JSONObject info) {
        // Unlike the banner and native methods, this checks init before storing the host, and it
        // also rejects a null host.
        if (!isInit) {
            Log.e("ENJOY_AD", "Topon AD showInterstitialAd => SDK not Init");
            return -1;
        }
        Log.d("ENJOY_AD", "Topon AD showInterstitialAd.");
        _activity = host;
        if (host == null) return -1;
        if (mInterstitialAdProvider != null) {
            return mInterstitialAdProvider.showInterstitialAd();
        }
        return -1;
    }

    @Override
    public int showRewardAd(GameActivity host, JSONObject info) {
        if (!isInit) {
            Log.e("ENJOY_AD", "Topon AD showRewardAd => SDK not Init");
            return -1;
        }
        Log.d("ENJOY_AD", "Topon AD showRewardAd.");
        _activity = host;
        if (host == null) return -1;
        if (mRewardAdProvider != null) {
            return mRewardAdProvider.showRewardAd(info);
        }
        return -1;
    }
    @Override
    public int getAdStatus(GameActivity host, int type) {
        // The log text says isAdAvailable, but this returns the sub-provider's status, or -1 for
        // an unsupported type or a missing provider.
        if (!isInit) {
            Log.e("ENJOY_AD", "Topon AD isAdAvailable => SDK not Init");
            return -1;
        }
        if (type == TYPE_BANNER && mBannerAdProvider != null) {
            return mBannerAdProvider.getAdStatus();
        }
        else if (type == TYPE_NATIVE && mNativeAdProvider != null) {
            return mNativeAdProvider.getAdStatus();
        }
        else if (type == TYPE_INTERSTITIAL && mInterstitialAdProvider != null) {
            return mInterstitialAdProvider.getAdStatus();
        }
        else if (type == TYPE_REWARD && mRewardAdProvider != null) {
            return mRewardAdProvider.getAdStatus();
        }

        return -1;
    }

    @Override
    public JSONObject getAdInfo(GameActivity activity, int type) {
        if (!isInit) {
            Log.e("ENJOY_AD", "Topon AD getAdInfo => SDK not Init");
            return null;
        }
        if (type == TYPE_INTERSTITIAL && mInterstitialAdProvider != null) {
            return mInterstitialAdProvider.getAdInfo();
        } else if (type == TYPE_REWARD && mRewardAdProvider != null) {
            return mRewardAdProvider.getAdInfo();
        }
        return null;
    }

    @Override
    public int isAdVisible(GameActivity activity, int type, int actionTag) {
        if (!isInit) {
            Log.e("ENJOY_AD", "Topon AD isAdVisible => SDK not Init");
            return -1;
        }
        if (type == TYPE_BANNER && mBannerAdProvider != null) {
            boolean visible = mBannerAdProvider.isAdVisible(actionTag);
            Log.d("ENJOY_AD", "Topon AD Banner isAdVisible => " + visible);
            return visible ? 1 : 0;
        } else if (type == TYPE_NATIVE && mNativeAdProvider != null) {
            boolean visible = mNativeAdProvider.isAdVisible(actionTag);
            Log.d("ENJOY_AD", "Topon AD Native isAdVisible => " + visible);
            return visible ? 1 : 0;
        } else {
            Log.w("ENJOY_AD", "Topon AD isAdVisible Unsupported AdType => " + type + " : " + actionTag);
            return -1;
        }
    }

    @Override
    public SplashADProvider getSplashAdProvider(FragmentActivity host) {
        // A new splash provider is created on every call; no instance is cached here.
        return new ToponSplashAdProvider(host);
    }

    @Override
    public int getId() {
        return providerId;
    }

    @Override
    public String getAdId(int adType){
        // Returns the current static value, which may already reflect ext overrides or cached
        // values and may be empty; an unknown type gives null.
        switch (adType) {
            case TYPE_SPLASH:
                return SPLASH_AD_ID;
            case TYPE_BANNER:
                return BANNER_AD_ID;
            case TYPE_INTERSTITIAL:
                return INTERSTITIAL_AD_ID;
            case TYPE_REWARD:
                return REWARD_AD_ID;
            case TYPE_NATIVE:
                return NATIVE_AD_ID;
        }
        return null;
    }

    //-------------------------------------------------
    // static

    public static int getEcpm(ATAdInfo info) {
        // Returns eCPM times 100, truncated to an int. A positive debug flag "adecpm_" is read as
        // hundredths and used instead: flag 250 gives 2.5 and then 250. Without the flag, an SDK
        // eCPM of 1.234 gives 123.
        if (info == null) return 0;
        double debugEcpm = StrUtils.getLong(BaseUtils.getDebugFlag("adecpm_"), -1L);
        double ecpm = debugEcpm > 0 ? debugEcpm / 100.0 : info.getEcpm();
        return (int) (ecpm * 100);
    }

    public static boolean isSplashAdAvailable() {
        // All three conditions are required, so a disabled flag or an empty id hides the splash
        // even after init.
        boolean available = isInit && SPLASH_AD_ENABLED && !TextUtils.isEmpty(SPLASH_AD_ID);
        Log.d("ENJOY_AD", "Topon SplashAd Enabled => " + available);
        return available;
    }

    public static void reportKeyAd(int type, Integer subType, ATAdInfo adInfo){
        if(keyAdReported){
            return;
        }
        // Example: type 3 with subType 2 gives 3002, and a null subType gives 3000.
        int keyType = type * 1000 + (subType == null ? 0 : subType);
        try {
            //上报广告展示信息
            int platformId = getAdPlatFormId(adInfo);
            String placementId = getPlacementId(adInfo);
            // Multiplies by 100 again on top of getEcpm, so an SDK eCPM of 1.234 is reported as
            // 12300.
            int ecpm = getEcpm(adInfo) * 100;
            Log.d("ENJOY_AD", "BWEPReport keyAdValue =>" + keyType + ", " + platformId + ", "
                    + placementId + " : " + adInfo);
            BWEP.keyAdValue(keyType, platformId, placementId, ecpm);
            // Set only after keyAdValue returns, so an exception leaves it false and the next call
            // retries.
            keyAdReported = true;
        } catch (Exception e) {
            Log.e("ENJOY_AD", "Topon AD reportKeyAd error.", e);
        }
    }
    public static void reportAd(Integer subType, int type, ActionType actionType, String uuid, int errorCode, long loadDuration, ATAdInfo adInfo, String... adId) {
        int keyType = type * 1000 + (subType == null ? 0 : subType);
        try {
            int platformId = getAdPlatFormId(adInfo);
            String placementId = getPlacementId(adInfo);
            // With adInfo null the first vararg id is used, or an empty string when none is
            // passed.
            String topOnPlacementId = adInfo == null ? (adId.length > 0 ? adId[0] : "") : adInfo.getTopOnPlacementId();
            // Same doubling of the scale as in reportKeyAd: eCPM is sent times 10,000.
            int ecpm = getEcpm(adInfo) * 100;
            Log.d("ENJOY_AD", "BWEPReport adActiveRecord => " + type + ", " + keyType + ", " + platformId + ", "
                    + placementId + ", " + topOnPlacementId + ", " + ecpm + ", " + actionType + ", " + uuid + ", "
                    + errorCode + ", " + loadDuration + " : " + adInfo);
            BWEP.adActiveRecord(actionType, uuid, keyType, type, platformId, placementId, 2, topOnPlacementId, ecpm,
                    errorCode, loadDuration, "");
        } catch (Exception e) {
            Log.e("ENJOY_AD", "Topon AD reportAd error.", e);
        }
    }

    /**
     * Returns an empty string for null. For firm id 46, the ext map's network_unit_id is preferred
     * when present; otherwise the network placement id is used.
     */
    private static String getPlacementId(ATAdInfo adInfo) {
        if(adInfo == null){
            return "";
        }
        String placementId = adInfo.getNetworkPlacementId();
        // 46: GroMore network firm id
        if(adInfo.getNetworkFirmId() == 46
                && adInfo.getExtInfoMap() != null){
            Object pid = adInfo.getExtInfoMap().get("network_unit_id");
            Log.d("ENJOY_AD", "BWEPReport getPlacementId Gromore ExInfoMap[network_unit_id] : " + pid);
            if(pid != null){
                return pid.toString();
            }
        }
        return placementId;
    }

    /**
     * For firm id 46, network_id goes through the numeric map and, failing that, network_name goes
     * through the name map. Otherwise, and when neither key exists, the firm-id table is used,
     * which has no entry for 46 and so gives 0. Null info gives 0.
     */
    private static int getAdPlatFormId(ATAdInfo adInfo) {
        if(adInfo == null){
            return 0;
        }
        // 46: GroMore network firm id
        if(adInfo.getNetworkFirmId() == 46
                && adInfo.getExtInfoMap() != null){
            Object fid = adInfo.getExtInfoMap().get("network_id");
            Log.d("ENJOY_AD", "BWEPReport getAdPlatFormId Gromore ExInfoMap[network_id] : " + fid);
            if(fid != null){
                return getGromorePlatformId(StrUtils.getInt(fid));
            }
            fid = adInfo.getExtInfoMap().get("network_name");
            Log.d("ENJOY_AD", "BWEPReport getAdPlatFormId Gromore ExInfoMap[network_name] : " + fid);
            if(fid != null){
                return getGromorePlatformId(fid.toString());
            }
        }
        return getTopOnPlatformId(adInfo.getNetworkFirmId());
    }

    /**
     * Id and name constants for the aggregated networks; the mapping methods below use only some
     * of them.
     */
    static class GMNetworkPlatformConst {
        public final static int SDK_NAME_PANGLE = 1;
        public final static int SDK_NAME_ADMOB = 2;
        public final static int SDK_NAME_GDT = 3;
        public final static int SDK_NAME_MT = 4;
        public final static int SDK_NAME_UNITY = 5;
        public final static int SDK_NAME_BAIDU = 6;
        public final static int SDK_NAME_KS = 7;
        public final static int SDK_NAME_SIGMOB = 8;
        public final static int SDK_NAME_KLEVIN = 9;
        public final static int SDK_NAME_NO_DATA = -2;
        public final static int SDK_NAME_NO_PERMISSION = -3;
        public final static int SDK_NAME_CUSTOM = -1;

        public final static float SERVER_BIDDING_DEFAULT_PRICE = -1f;

        public final static String AD_NETWORK_NO_PRICE = "-1";
        public final static String AD_NETWORK_NO_PERMISSION = "-3";

        public static final String ADN_NAME_PANGLE = "pangle"; //穿山甲
        public static final String ADN_NAME_KLEVIN = "klevin";  //KLEVIN
        public static final String ADN_NAME_GDT = "gdt"; //广点通
        public static final String ADN_NAME_KS = "ks";  //快手
        public static final String ADN_NAME_MINTEGRAL = "mintegral";  //美天
        public static final String ADN_NAME_ADMOB = "admob";  //Google
        public static final String ADN_NAME_UNITY = "unity";    //UnityAds
        public static final String ADN_NAME_BAIDU = "baidu";  // 百度联盟
        public static final String ADN_NAME_SIGMOB = "sigmob";  // Sigmob
    }
    /**
     * Unknown names give 0. The name, SDK-id and firm-id tables agree, for example the pangle
     * name, SDK id 1 and firm id 15 all map to 1.
     */
    public static int getGromorePlatformId(String networkName){
        switch (networkName){
            case GMNetworkPlatformConst.ADN_NAME_PANGLE: return 1;    //穿山甲
            case GMNetworkPlatformConst.ADN_NAME_ADMOB: return 8;      //Google
            case GMNetworkPlatformConst.ADN_NAME_GDT: return 2;        //广点通
            case GMNetworkPlatformConst.ADN_NAME_MINTEGRAL: return 6;  //美天
            case GMNetworkPlatformConst.ADN_NAME_BAIDU: return 3;      //百度联盟
            case GMNetworkPlatformConst.ADN_NAME_KS: return 5;         //快手
            case GMNetworkPlatformConst.ADN_NAME_SIGMOB: return 7;     //Sigmob
        }
        return 0;
    }
    /**
     * Ids without a case, such as SDK_NAME_UNITY, SDK_NAME_KLEVIN or the negative no-data codes,
     * give 0.
     */
    public static int getGromorePlatformId(int firmId){
        switch (firmId){
            case GMNetworkPlatformConst.SDK_NAME_PANGLE: return 1;    //穿山甲
            case GMNetworkPlatformConst.SDK_NAME_ADMOB: return 8;     //Google
            case GMNetworkPlatformConst.SDK_NAME_GDT: return 2;       //广点通
            case GMNetworkPlatformConst.SDK_NAME_MT: return 6;        //美天
            case GMNetworkPlatformConst.SDK_NAME_BAIDU: return 3;     //百度联盟
            case GMNetworkPlatformConst.SDK_NAME_KS: return 5;        //快手
            case GMNetworkPlatformConst.SDK_NAME_SIGMOB: return 7;    //Sigmob
        }
        return 0;
    }
    /**
     * Maps firm ids to the same reporting ids as the maps above, for example 2 gives 8 and 22
     * gives 3; any other id gives 0.
     */
    private static int getTopOnPlatformId(int firmId){
        // TopOn network firm ids
        switch (firmId){
            case 15: return 1;    //穿山甲
            case 2: return 8;     //Google
            case 8: return 2;     //广点通
            case 6: return 6;     //美天
            case 22: return 3;    //百度联盟
            case 28: return 5;    //快手
            case 29: return 7;    //Sigmob
        }
        return 0;
    }
    /**
     * Makes the result non-positive. Code "4001" becomes -4001; an unparsable code uses the
     * default, which is also negated when positive, so default 5 gives -5. Only a null error
     * returns the default unchanged.
     */
    public static int getErrorCode(AdError error, int defaultErrorCode) {
        if(error == null){
            return defaultErrorCode;
        }
        int result = StrUtils.getInt(error.getCode(), defaultErrorCode);
        return result > 0 ? -result : result;
    }
    public static int getAdCount(String adId) {
        // Reads the stored count for an id from the "btww_ad_info" prefs, using 0 when none has
        // been stored.
        return GameApplication.getInstance().getSharedPreferences("btww_ad_info", Context.MODE_PRIVATE).getInt("ad_count_" + adId, 0);
    }
    public static int incAdCount(String adId) {
        // Read-increment-write using apply, which writes to disk in the background; the new count
        // is returned.
        SharedPreferences s = GameApplication.getInstance().getSharedPreferences("btww_ad_info", Context.MODE_PRIVATE);
        int count = s.getInt("ad_count_" + adId, 0) + 1;
        SharedPreferences.Editor editor = s.edit();
        editor.putInt("ad_count_" + adId, count);
        editor.apply();
        return count;
    }
    /**
     * Given "A,B", returns A while A's stored count is 0 and B once it is above 0. A single id is
     * returned as is, and with three or more ids only the first is used. Empty input gives an
     * empty string.
     */
    public static String electAdId(int type, String ids) {
        if (StrUtils.isEmpty(ids)) {
            Log.e("ENJOY_AD", "Topon Ad Elect Ad [" + type + "] Failed: empty ids.");
            return "";
        }
        String[] split = ids.split(",");
        String adId = split[0];
        if (split.length == 2) {
            int count = getAdCount(adId);
            if (count > 0) {
                if (App.IS_DEBUG_MODE)
                    Log.w("ENJOY_AD", "Topon Ad Elect Ad [" + type + "] : " + adId + "(" + count + ") => " + split[1]);
                adId = split[1];
            } else {
                if (App.IS_DEBUG_MODE)
                    Log.w("ENJOY_AD", "Topon Ad Elect Ad [" + type + "] : First Trigger => " + adId);
            }
        }
        return adId;
    }

    public static String genUUID() {
        // A random NanoId string with the library's default alphabet and length, not an RFC 4122
        // UUID.
        return NanoIdUtils.randomNanoId();
    }
}
