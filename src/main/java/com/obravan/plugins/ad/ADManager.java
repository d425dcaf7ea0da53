/*
 * Connects the game to a set of ad provider plugins and dispatches every ad request and lifecycle
 * event to them. Providers are built by reflection from the "AD" section of the app config while
 * the application attaches. Each one is kept under its numeric id, and most public calls do
 * nothing unless at least one provider registered. Show and size calls ask ADLoader which provider
 * serves an ad type and remember it, so the matching hide or close call reaches the same provider.
 * Ad events flow back through onAdEvent, which counts them in an expiring preferences store,
 * stamps trigger times, forwards JSON to the game and stops repeated reward reports within one
 * session. initAd must succeed before onUpdate does any work, and an optional hot splash
 * relaunches the launcher after the app has spent a while in the background.
 */
package com.obravan.plugins.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import androidx.fragment.app.FragmentActivity;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.LauncherActivity;
import com.obravan.config.ConfigManager;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.StrUtils;
import com.obravan.sdk.common.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single eagerly created instance holds all state, so every caller shares the provider
 * registry, the current providers for each type, the reward session and the counters.
 */
public class ADManager {

    public static final int GAME_DESIGN_HEIGHT = 750;
    private static final String TAG = "ENJOY_AD";

    private static final ADManager _instance = new ADManager();

    /**
     * Set once at attach time to whether any provider registered. Most public methods return
     * early, usually with -8 or null, while it is false.
     */
    private boolean _isActive = false;
    /**
     * Becomes true only after initAd has run its provider loop. Later initAd calls then return 1
     * at once, and onUpdate is allowed to run.
     */
    private boolean _isInit = false;

    /**
     * Each of these fields remembers the provider that a show or size call picked for its type, so
     * a later hide or close goes to that provider. Hide and close clear the field again.
     */
    private IADProvider curFloatingAdProvider;
    private IADProvider curBannerAdProvider;
    private IADProvider curNativeAdProvider;
    private IADProvider curInterstitialAdProvider;
    private IADProvider curRewardAdProvider;

    /**
     * Start time in milliseconds of the current reward ad session, set by a successful
     * showRewardAd. A value of 0 means no session, which turns off duplicate suppression in
     * onAdEvent.
     */
    private long rewardAdSessionId = 0L;
    /**
     * Maps a reward event code to the session id in which it was last reported. An event already
     * stored under the current session id is not reported again.
     */
    private final Map<Integer, Long> rewardEventSessionMap = new HashMap<>();

    /**
     * Registered providers keyed by id, filled only during attach. SparseArray keeps its keys
     * sorted, so every loop here visits providers in ascending id order.
     */
    private final SparseArray<ADProvider> _PROVIDERS = new SparseArray<>();
    /**
     * Filled by initAd. It stays null when initAd got an empty config string, in which case the
     * splash decision falls back to provider flags and the profile expiry stays at one day.
     */
    private ADConfig _globalConfig = null;

    /**
     * Makes providers hear onPermissionRequested at most once per process.
     */
    private boolean permissionRequested = false;

    /**
     * Enabled only when config HOT_SPLASH is exactly 1. The interval is how many milliseconds the
     * app must stay in the background before a return relaunches the splash; 10000 is kept when
     * the config omits HOT_SPLASH_INTERVAL.
     */
    private boolean isHotSplashEnabled = false;
    private long hotSplashIntervalInMs = 10000;
    /**
     * In-memory only, keyed as adType_result. For example, type 4 with event 1 is stored under
     * "4_1".
     */
    private final Map<String, Long> adTriggerTimeMap = new HashMap<>();

    public static ADManager getInstance() {
        return _instance;
    }

    /**
     * Same test as _isActive, but computed from the registry at call time.
     */
    public boolean isEnabled() {
        return _PROVIDERS.size() > 0;
    }
    
    /**
     * called from {@link android.app.Application#attachBaseContext(Context)}
     */
    public void onApplicationAttachBaseContext(GameApplication application, Context base) {
        try {
            // Errors in reading or parsing the config land in the outer catch. If that happens
            // before the loop ends, _isActive is left at false and the manager stays inactive.
            JSONObject config = ConfigManager.getConfig(application);
            if (!config.has("AD")) {
                return;
            }
            JSONObject adConfig = config.getJSONObject("AD");

            // A missing key gives 0, so hot splash is off unless the config turns it on.
            isHotSplashEnabled = adConfig.optInt("HOT_SPLASH", 0) == 1;
            hotSplashIntervalInMs = adConfig.optLong("HOT_SPLASH_INTERVAL", hotSplashIntervalInMs);
            Log.d(TAG, "HotSplash Enabled => " + isHotSplashEnabled + " : " + hotSplashIntervalInMs);

            JSONArray providers = adConfig.getJSONArray("PROVIDERS");
            int size = providers.length();

            for (int i=0; i<size; i++) {
                JSONObject pconfig = providers.getJSONObject(i);
                int pid = pconfig.getInt("ID");
                String className = pconfig.getString("CLASS");

                Log.d(TAG, "AD Provider Initializing => " + className);
                try {
                    // The class needs a public no-argument constructor and must extend ADProvider.
                    // Any failure in that throws into the inner catch, which skips only this
                    // entry.
                    Class<?> cls = Class.forName(className);
                    ADProvider adProvider = (ADProvider) cls.newInstance();

                    // The ID declared in config must equal the instance's own id. For example, an
                    // entry with ID 3 whose class reports 2 is dropped without being attached or
                    // registered.
                    if (adProvider.getId() != pid) {
                        Log.e(TAG, "ProviderID Error => " + pid + " <> " + adProvider.getId());
                        continue;
                    }

                    // Attach happens before registration, so a provider that throws here is never
                    // put in _PROVIDERS.
                    adProvider.onApplicationAttachBaseContext(application, base, pconfig);

                    // A later entry with the same ID replaces the earlier one in the registry.
                    _PROVIDERS.put(pid, adProvider);
                } catch (Exception e) {
                    Log.e(TAG, "AdProvider Init Error => " + e, e);
                }
            }

            _isActive = (_PROVIDERS.size() > 0);
        } catch (Exception e) {
            Log.e(TAG, "Config Error => " + e, e);
        }
    }

    /**
     * called in {@link android.app.Application#onCreate()}
     */
    public void onApplicationCreate(GameApplication application) {
        if (!_isActive || application == null) {
            return;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            _PROVIDERS.valueAt(i).onApplicationCreate(application);
        }

        // The hot splash watcher is registered only after every provider has had
        // onApplicationCreate.
        if (isHotSplashEnabled) {
            registerActivityLifecycleCallbacks(application);
        }
    }

    /**
     * called in {@link Activity#onCreate(Bundle)}
     */
    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
        // Each lifecycle hook forwards to every provider in id order. These loops catch nothing,
        // so a provider that throws keeps the providers after it from seeing the event.
        if (!_isActive || activity == null) {
            return;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            _PROVIDERS.valueAt(i).onActivityCreate(activity, savedInstanceState);
        }
    }

    /**
     * called in {@link Activity#onResume()}
     */
    public void onActivityResume(GameActivity activity) {
        if (!_isActive || activity == null) {
            return;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            _PROVIDERS.valueAt(i).onActivityResume(activity);
        }
    }

    /**
     * called in {@link Activity#onPause()}
     */
    public void onActivityPause(GameActivity activity) {
        if (!_isActive || activity == null) {
            return;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            _PROVIDERS.valueAt(i).onActivityPause(activity);
        }
    }

    /**
     * called in {@link Activity#onDestroy()}
     */
    public void onActivityDestroy(GameActivity activity) {
        if (!_isActive || activity == null) {
            return;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            _PROVIDERS.valueAt(i).onActivityDestroy(activity);
        }
    }

    /**
     * called in {@link Activity#onStart()}
     */
    public void onActivityStart(GameActivity activity) {
        if (!_isActive || activity == null) {
            return;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            _PROVIDERS.valueAt(i).onActivityStart(activity);
        }
    }

    /**
     * called in {@link Activity#onStop()}
     */
    public void onActivityStop(GameActivity activity) {
        if (!_isActive || activity == null) {
            return;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            _PROVIDERS.valueAt(i).onActivityStop(activity);
        }
    }
    
    /**
     * called when the activity is restarted
     */
    public void onActivityRestart(GameActivity activity, boolean firstForeground, long duration) {
        if (!_isActive || activity == null) {
            return;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            // The first-foreground flag and duration pass through unchanged, and this manager does
            // not interpret them.
            _PROVIDERS.valueAt(i).onActivityRestart(activity, firstForeground, duration);
        }
    }

    /**
     * called in {@link Activity#onBackPressed()}
     *
     * @return if it's been handled
     */
    public boolean onActivityBackPressed(GameActivity activity) {
        if (!_isActive || activity == null) {
            return false;
        }

        // The first provider, in id order, that returns true consumes the back press, and later
        // providers are not asked.
        for (int i=0; i<_PROVIDERS.size(); i++) {
            if (_PROVIDERS.valueAt(i).onActivityBackPressed(activity)) {
                return true;
            }
        }

        return false;
    }

    /**
     * show float ad
     *
     * @return AD Status
     */
    public int showFloatingAd(GameActivity activity, JSONObject params) {
        // Cleared before any check, so after a failed show hideFloatingAd finds no provider and
        // returns -2.
        curFloatingAdProvider = null;

        if (!_isActive || activity == null) {
            return -8;
        }

        // ADLoader decides which registered provider serves floating ads right now. -2 means none
        // does.
        IADProvider provider = ADLoader.getAdProvider(ADProvider.TYPE_FLOAT);

        if (provider == null) {
            return -2;
        }

        int ret = provider.showFloatingAd(activity, params);

        // Only a return of 1 counts as a launch: it is reported and the provider is remembered.
        // Any other code passes to the caller unchanged.
        if (ret == 1) {
            curFloatingAdProvider = provider;
            Reporter.reportAdEvent(ADProvider.TYPE_FLOAT, ADProvider.EVENT_LAUNCH, provider.getId(), provider.getAdId(ADProvider.TYPE_FLOAT), null);
        }

        return ret;
    }

    /**
     * hide float ad
     *
     * @return AD Status
     */
    public int hideFloatingAd(GameActivity activity, JSONObject params) {
        if (!_isActive || activity == null) {
            return -8;
        }

        // Read and then cleared, so a second hide without a new show returns -2.
        IADProvider provider = curFloatingAdProvider;
        curFloatingAdProvider = null;

        if (provider == null) {
            return -2;
        }

        return provider.hideFloatingAd(activity, params);
    }

    // returns the banner ad size of the available provider, or null
    public String getBannerAdSize(GameActivity activity, JSONObject params) {
        // Clearing here and setting the field only when a provider exists lets the next
        // showBannerAd reuse the provider whose size the game was just given.
        curBannerAdProvider = null;

        if (!_isActive || activity == null) {
            return null;
        }

        IADProvider provider = ADLoader.getAdProvider(ADProvider.TYPE_BANNER);

        if (provider == null) {
            return null;
        }

        curBannerAdProvider = provider;
        return provider.getBannerAdSize(activity, params);
    }

    /**
     * @param activity      the game activity
     * @param params        extra params
     */
    public int showBannerAd(GameActivity activity, JSONObject params,
                                     int showMode, int align, int x, int y, int width, int height,
                                     int actionTag)
    {
        if (!_isActive || activity == null) {
            return -8;
        }

        // Reuses the provider chosen by getBannerAdSize or an earlier show, and asks ADLoader only
        // when none is held. The provider is kept even if the show fails, so closeBannerAd can
        // still reach it.
        IADProvider provider = curBannerAdProvider;
        if (provider == null) {
            provider = ADLoader.getAdProvider(ADProvider.TYPE_BANNER);
            curBannerAdProvider = provider;
        }

        if (provider == null) {
            return -2;
        }

        int ret = provider.showBannerAd(activity, params, showMode, align, x, y, width, height, actionTag);

        if (ret == 1) {
            // Only a result of 1 is reported as a launch, and the result is returned as is.
            Reporter.reportAdEvent(ADProvider.TYPE_BANNER, ADProvider.EVENT_LAUNCH, provider.getId(), provider.getAdId(ADProvider.TYPE_BANNER), null);
        }

        return ret;
    }

    /**
     * @param activity      the game activity
     */
    public int closeBannerAd(GameActivity activity, JSONObject params, int actionTag) {
        if (!_isActive || activity == null) {
            return -8;
        }

        // Cleared on close, so the next size or show call selects a provider afresh.
        IADProvider provider = curBannerAdProvider;
        curBannerAdProvider = null;

        if (provider == null) {
            return -2;
        }

        return provider.closeBannerAd(activity, params, actionTag);
    }

    // returns the native ad size of the available provider, or null
    public String getNativeAdSize(GameActivity activity, JSONObject params) {
        // Follows the same pattern as the banner: the size lookup fixes which provider the next
        // showNativeAd uses.
        curNativeAdProvider = null;

        if (!_isActive || activity == null) {
            return null;
        }

        IADProvider provider = ADLoader.getAdProvider(ADProvider.TYPE_NATIVE);

        if (provider == null) {
            return null;
        }

        curNativeAdProvider = provider;
        return provider.getNativeAdSize(activity, params);
    }

    /**
     * @param activity      the game activity
     * @param params        extra params
     */
    public int showNativeAd(GameActivity activity, JSONObject params,
                            int showMode, int align, int x, int y,
                            int width, int height, int actionTag)
    {
        if (!_isActive || activity == null) {
            return -8;
        }

        // Falls back to ADLoader only when no provider was picked by getNativeAdSize or an earlier
        // show.
        IADProvider provider = curNativeAdProvider;
        if (provider == null) {
            provider = ADLoader.getAdProvider(ADProvider.TYPE_NATIVE);
            curNativeAdProvider = provider;
        }

        if (provider == null) {
            return -2;
        }

        int ret = provider.showNativeAd(activity, params, showMode, align, x, y, width, height, actionTag);

        if (ret == 1) {
            Reporter.reportAdEvent(ADProvider.TYPE_NATIVE, ADProvider.EVENT_LAUNCH, provider.getId(), provider.getAdId(ADProvider.TYPE_NATIVE), null);
        }

        return ret;
    }

    /**
     * @param activity      the game activity
     * @param params        params passed to ad provider, may be null
     */
    public int closeNativeAd(GameActivity activity, JSONObject params, int actionTag) {
        if (!_isActive || activity == null) {
            return -8;
        }

        // Read and cleared together, so a repeated close returns -2.
        IADProvider provider = curNativeAdProvider;
        curNativeAdProvider = null;

        if (provider == null) {
            return -2;
        }

        return provider.closeNativeAd(activity, params, actionTag);
    }

    /**
     * show interstitial ad
     *
     * @return AD Status
     */
    public int showInterstitialAd(GameActivity activity, JSONObject params) {
        // Unlike the floating ad, the provider is stored before the show result is known, so
        // hideInterstitialAd can reach it even when the show did not return 1.
        curInterstitialAdProvider = null;

        if (!_isActive || activity == null) {
            return -8;
        }

        IADProvider provider = ADLoader.getAdProvider(ADProvider.TYPE_INTERSTITIAL);

        if (provider == null) {
            return -2;
        }

        curInterstitialAdProvider = provider;
        int ret = provider.showInterstitialAd(activity, params);
        if (ret == 1) {
            Reporter.reportAdEvent(ADProvider.TYPE_INTERSTITIAL, ADProvider.EVENT_LAUNCH, provider.getId(), provider.getAdId(ADProvider.TYPE_INTERSTITIAL), null);
        }
        return ret;
    }

    /**
     * hide interstitial ad
     *
     * @return AD Status
     */
    public int hideInterstitialAd(GameActivity activity, JSONObject params) {
        if (!_isActive || activity == null) {
            return -8;
        }

        IADProvider provider = curInterstitialAdProvider;
        curInterstitialAdProvider = null;

        if (provider == null) {
            return -2;
        }

        return provider.hideInterstitialAd(activity, params);
    }

    /**
     * show reward ad
     *
     * @return AD Status
     */
    public int showRewardAd(GameActivity activity, JSONObject params) {
        // Cleared first, so a missing provider or an inactive manager leaves nothing for
        // hideRewardAd to act on.
        curRewardAdProvider = null;

        if (!_isActive || activity == null) {
            return -8;
        }

        IADProvider provider = ADLoader.getAdProvider(ADProvider.TYPE_REWARD);

        if (provider == null) {
            return -2;
        }

        // Stored before showing, which lets hideRewardAd reach the provider whatever the show
        // returns.
        curRewardAdProvider = provider;

        int ret = provider.showRewardAd(activity, params);

        // adPosTag is added to the launch report only when params holds a non-empty value;
        // optString returns an empty string for a missing key.
        Map<String, String> ext = null;
        if (params != null) {
            String adPosTag = params.optString("adPosTag");
            if (StrUtils.isNotEmpty(adPosTag)) {
                ext = new HashMap<>();
                ext.put("adPosTag", adPosTag);
            }
        }

        if (ret == 1) {
            // Each successful show starts a new session, so events from this show are suppressed
            // apart from earlier shows. A failed show sets 0, which turns suppression off.
            rewardAdSessionId = System.currentTimeMillis();
            Reporter.reportAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_LAUNCH, provider.getId(), provider.getAdId(ADProvider.TYPE_REWARD), ext);
        } else {
            rewardAdSessionId = 0L;
        }

        return ret;
    }

    /**
     * hide reward ad
     *
     * @return AD Status
     */
    public int hideRewardAd(GameActivity activity, JSONObject params) {
        if (!_isActive || activity == null) {
            return -8;
        }

        IADProvider provider = curRewardAdProvider;
        curRewardAdProvider = null;

        if (provider == null) {
            return -2;
        }

        // Ending the session means reward events arriving after the hide are reported every time.
        rewardAdSessionId = 0L;

        return provider.hideRewardAd(activity, params);
    }

    /**
     * check active ad visible state to game
     *
     * @param activity      the game activity
     * @param adType        ad type
     * @param actionTag     tag the ad was shown with
     */
    public int isAdVisible(GameActivity activity, int adType, int actionTag) {
        if (!_isActive || activity == null) {
            return -8;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            // Returns 1 if any provider reports a visible ad of this type and tag, and 0
            // otherwise.
            if (_PROVIDERS.valueAt(i).isAdVisible(activity, adType, actionTag) == 1) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * @param activity      the game activity
     * @param type          ad type
     */
    public JSONObject getAdInfo(GameActivity activity, int type) {
        if (!_isActive || activity == null) {
            return null;
        }

        // Uses whichever provider ADLoader chooses now, not the one remembered from a show.
        IADProvider provider = ADLoader.getAdProvider(type);

        if (provider == null) {
            return null;
        }

        return provider.getAdInfo(activity, type);
    }

    /**
     * @param activity  the game activity
     * @param type      ad type
     *
     * @return 1: Ad is Available
     *         0: Ad is not Available
     *        -8: AD is inactive or activity is null
     */
    public int isAdAvailable(GameActivity activity, int type) {
        if (!_isActive || activity == null) {
            return -8;
        }

        IADProvider provider = ADLoader.getAdProvider(type);

        if (provider == null) {
            return 0;
        }

        // Only STATUS_READY maps to 1. Any other status, like a missing provider, gives 0.
        int status = provider.getAdStatus(activity, type);
        return (status == ADProvider.STATUS_READY) ? 1 : 0;
    }

    /**
     * @param activity  the game activity
     * @param provider  ad provider id
     */
    public int showUserProtocol(GameActivity activity, int provider) {
        if (!_isActive || activity == null) {
            return -8;
        }

        // Looks up by provider id rather than by ad type, so any registered provider can be
        // addressed. An unknown id gives -2.
        IADProvider adProvider = _PROVIDERS.get(provider);

        if (adProvider == null) {
            return -2;
        }

        return adProvider.showUserProtocol(activity);
    }

    /**
     * @param activity  the game activity
     * @param provider  ad provider id
     */
    public String getUserProtocolStatus(GameActivity activity, int provider) {
        if (!_isActive || activity == null) {
            return null;
        }

        // An unknown provider id gives null, the same result as an inactive manager.
        IADProvider adProvider = _PROVIDERS.get(provider);

        if (adProvider == null) {
            return null;
        }

        return adProvider.getUserProtocolStatus(activity);
    }

    /**
     * init ad sdk with ads config of game server
     *
     * @param config              global config about all ads
     * @param jsonArrayOfProviders provider configs about all ads
     *
     * @return 1: success
     *         0: failure
     *        -8: AD is inactive or activity is null
     */
    public int initAd(GameActivity activity, String config, String jsonArrayOfProviders) {
        if (!_isActive || activity == null) {
            return -8;
        }

        // Runs only once: repeated calls report success without reading the config again.
        if (_isInit) {
            return 1;
        }

        JSONArray providerConfigs;
        try {
            // An empty config skips the global config and leaves _globalConfig unchanged. A
            // malformed config or provider array returns 0 before any provider is initialized, and
            // _isInit stays false so a later call can retry.
            if (!TextUtils.isEmpty(config)) {
                _globalConfig = ADConfig.parse(new JSONObject(config));

                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "InitAd Global Config : " + _globalConfig.toString());
                }
            }

            providerConfigs = new JSONArray(jsonArrayOfProviders);
        } catch (Exception e) {
            Log.e(TAG, "AdConfig Error : " + e, e);
            return 0;
        }

        boolean providerSplashEnabled = false;
        int count = providerConfigs.length();

        for (int i=0; i<count; i++) {
            try {
                JSONObject json = providerConfigs.getJSONObject(i);
                // A bad entry or an unknown id is logged and skipped. The other entries still
                // initialize, and the method still ends with 1.
                ADConfig c = ADConfig.parse(json);

                ADProvider provider = _PROVIDERS.get(c.getId());
                if (provider != null) {
                    provider.initAd(activity, c);
                    // One splash-enabled provider is enough to set the fallback flag.
                    if (provider.isSplashEnabled()) {
                        providerSplashEnabled = true;
                    }
                } else {
                    Log.e(TAG, "AD Provider NotFound => " + c.getId());
                }
            } catch (Exception e) {
                Log.e(TAG, "AdConfig Error : " + e, e);
            }
        }

        boolean splashEnabled;

        // A global config, when present, overrides the provider flags. For example,
        // getSplashFlag() of 0 disables splash even if every provider enabled it.
        if (_globalConfig != null) {
            splashEnabled = (_globalConfig.getSplashFlag() > 0);
        } else {
            splashEnabled = providerSplashEnabled;
        }

        // Persisted so that getSplashAdProvider can read it without initAd in the same run. The
        // stored "0" makes that method return null.
        Utils.savePreference(activity, "ad", "splashad_enabled", splashEnabled ? "1" : "0");

        _isInit = true;

        return 1;
    }

    /**
     * Builds the JSON string passed to the game's adCallback, such as
     * {"adtype":4,"event":1,"provider":2}. adid and ext are left out when empty, and on a JSON
     * error the keys already added are still returned.
     */
    private static String buildCallbackParams(int adType, int result, int adProvider, String adId, Map<String, String> ext) {
        JSONObject json = new JSONObject();

        try {
            json.put("adtype", adType);
            json.put("event", result);
            json.put("provider", adProvider);

            if (StrUtils.isNotEmpty(adId)) {
                json.put("adid", adId);
            }

            if (ext != null && !ext.isEmpty()) {
                json.put("ext", new JSONObject(ext));
            }
        } catch (JSONException e) {
            Log.e(TAG, "buildCallbackParams Error => " + e, e);
        }

        return json.toString();
    }

    /**
     * Shorthand for the variant that always forwards the event to the game.
     */
    public void onAdEvent(int adType, int result, int adProvider, String adId, Map<String, String> ext) {
        onAdEvent(true, adType, result, adProvider, adId, ext);
    }

    public void onAdEvent(boolean callback, int adType, int result, int adProvider, String adId, Map<String, String> ext) {
        // Counting and trigger time happen for every event, including a reward event that is later
        // suppressed as a repeat.
        incAdCount(adType, result, adProvider);

        updateAdTriggerTime(adType, result);

        if (callback) {
            // The game receives every event, repeats included, because this runs before the reward
            // check.
            GameActivity.callGameFunction("adCallback", buildCallbackParams(adType, result, adProvider, adId, ext));
        }

        // report each reward ad event only once per reward ad session
        if (adType == ADProvider.TYPE_REWARD && rewardAdSessionId > 0) {
            // For example, if event 2 was stored with session 5000 and the current session is
            // still 5000, only the Reporter call is skipped. Once a new show sets another session
            // id the ids differ, and event 2 is reported again.
            Long sid = rewardEventSessionMap.get(result);
            if (sid != null && sid == rewardAdSessionId) {
                if (App.IS_DEBUG_MODE) {
                    Log.w(TAG, "Redundant RewardAd reportAdEvent Call => " + result);
                }
                
                return;
            }

            rewardEventSessionMap.put(result, rewardAdSessionId);
        }

        Reporter.reportAdEvent(adType, result, adProvider, adId, ext);
    }

    /**
     * Every value is sent as a string. A null adId or msg becomes an empty string, and non-null
     * ones are trimmed, before logging as ad_error.
     */
    public void logAdError(int adType, int adProvider, String adId, int type, int code, String msg) {
        Map<String, Object> map = new HashMap<>();

        map.put("adtype", String.valueOf(adType));
        map.put("provider", String.valueOf(adProvider));
        map.put("adid", adId != null ? adId.trim() : "");
        map.put("error", String.valueOf(type));
        map.put("code", String.valueOf(code));
        map.put("msg", msg != null ? msg.trim() : "");

        GameActivity.logEventWithParams("ad_error", map);
    }

    /**
     * Package-private read side of the trigger map. It returns 0 for a pair that has not fired
     * since the process started.
     */
    long getAdTriggerTime(int adType, int result) {
        String key = adType + "_" + result;
        Long t = adTriggerTimeMap.get(key);
        return t != null ? t : 0;
    }

    private void updateAdTriggerTime(int adType, int result) {
        String key = adType + "_" + result;
        adTriggerTimeMap.put(key, System.currentTimeMillis());
    }
    
    /**
     * Returns the counter store, first wiping it when more than expireTimeMinutes have passed
     * since its stored timestamp. The expiry is 1440 unless the global config gives a positive
     * value.
     */
    private SharedPreferences getAdPreferences() {
        int expireTimeMinutes = 1440; // one day
        if (_globalConfig != null && _globalConfig.getExpireMinutes() > 0) {
            expireTimeMinutes = _globalConfig.getExpireMinutes();
        }

        Context context = GameApplication.getInstance().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("enjoy_ad_profile", Context.MODE_PRIVATE);

        // With no timestamp stored, lastLoginTime is 0, so the elapsed minutes are huge and the
        // first call clears the store. As another example, a timestamp 90 minutes old with an
        // expiry of 60 also clears, because 90 > 60.
        long lastLoginTime = preferences.getLong("timestamp", 0);
        long time = (System.currentTimeMillis() - lastLoginTime) / (60 * 1000);
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "AD Profile Update Interval Minutes => " + time + " ? " + expireTimeMinutes);
        }
        // 超过有效期，清空广告数据
        if (time > expireTimeMinutes) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();

            // Written after the clear so the timestamp survives it. It is refreshed only on
            // expiry, which makes the window fixed from its start rather than sliding with each
            // call.
            editor.putLong("timestamp", System.currentTimeMillis());
            editor.apply();
        }

        return preferences;
    }

    /**
     * Returns -1 when the store cannot be read, and 0 for a key never counted.
     */
    int getAdCount(int type, int event, int adProvider) {
        try {
            SharedPreferences preferences = getAdPreferences();
            return preferences.getInt(type + "_" + event + "_" + adProvider, 0);
        } catch (Exception e) {
            Log.e(TAG, "getAdCount Error => " + e, e);
        }

        return -1;
    }

    /**
     * The key has the form type_event_provider, for example "4_1_2". Returns the new count, or -1
     * if reading the store failed.
     */
    private int incAdCount(int type, int event, int adProvider) {
        int count = -1;

        try {
            SharedPreferences preferences = getAdPreferences();
            SharedPreferences.Editor editor = preferences.edit();

            String key = type + "_" + event + "_" + adProvider;
            count = preferences.getInt(key, 0);
            editor.putInt(key, ++count);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "incAdCount Error => " + e, e);
        }

        return count;
    }

    public int onUpdate(GameActivity activity) {
        // Returns -1 without work until initAd has run and while the activity lacks window focus;
        // otherwise it returns 1.
        if (!_isActive || !_isInit || activity == null || !activity.hasWindowFocus()) {
            return -1;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            try {
                // Unlike the lifecycle loops, each provider update is wrapped, so one provider
                // throwing does not stop the rest or the ADLoader check.
                _PROVIDERS.valueAt(i).onUpdate(activity);
            } catch (Exception e) {
                Log.e(TAG, "ADManager onUpdate Exception => " + e, e);
            }
        }

        // Runs after all provider updates, handing ADLoader the global config and the registry to
        // check the providers.
        ADLoader.checkAdProviders(activity, _globalConfig, _PROVIDERS);

        return 1;
    }

    /**
     * Accepts any FragmentActivity, not only GameActivity.
     */
    public SplashADProvider getSplashAdProvider(FragmentActivity activity) {
        if (!_isActive || activity == null) {
            return null;
        }
        
        // Only the stored value "0" stops the search; the flag is written by initAd.
        if ("0".equals(Utils.readPreference(activity, "ad", "splashad_enabled"))) {
            return null;
        }

        // The first provider in id order whose splash provider reports an available ad wins. null
        // means no provider can show a splash now.
        for (int i=0; i<_PROVIDERS.size(); i++) {
            ADProvider provider = _PROVIDERS.valueAt(i);

            SplashADProvider splashProvider = provider.getSplashAdProvider(activity);
            if (splashProvider != null && splashProvider.isAdAvailable(activity)) {
                return splashProvider;
            }
        }

        return null;
    }

    public void onUserAgreeProtocol(GameActivity activity, String from) {
        // Checks only _isActive: the activity is passed on to providers even when it is null.
        if (!_isActive) {
            return;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            ADProvider provider = _PROVIDERS.valueAt(i);
            provider.onUserAgreeProtocol(activity, from);
        }
    }
    
    public void onPermissionRequested() {
        if (!_isActive) {
            return;
        }

        // Only the first call after activation reaches the providers.
        if (permissionRequested) {
            return;
        }

        permissionRequested = true;

        for (int i=0; i<_PROVIDERS.size(); i++) {
            ADProvider provider = _PROVIDERS.valueAt(i);
            provider.onPermissionRequested();
        }
    }

    public void onUserLogin(GameActivity activity, JSONObject profile) {
        // The profile goes to every provider unchanged, and a null activity is not filtered out
        // here.
        if (!_isActive) {
            return;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            ADProvider provider = _PROVIDERS.valueAt(i);
            provider.onUserLogin(activity, profile);
        }
    }

    public void onUserLogout(GameActivity activity, JSONObject profile) {
        // Mirrors onUserLogin, with the same activity handling.
        if (!_isActive) {
            return;
        }

        for (int i=0; i<_PROVIDERS.size(); i++) {
            ADProvider provider = _PROVIDERS.valueAt(i);
            provider.onUserLogout(activity, profile);
        }
    }

    /**
     * Non-null once registered, which keeps registration to at most once.
     */
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = null;

    private void registerActivityLifecycleCallbacks(GameApplication application) {
        if (activityLifecycleCallbacks != null) {
            return;
        }

        activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            // Counts activities that have started but not yet stopped across the app; 0 means the
            // app is in the background.
            private final AtomicInteger mActivityCount = new AtomicInteger(0);
            // Starts at creation time, so a first start within the interval after registration
            // does not trigger a splash.
            private long mAppStopTimeMillis = System.currentTimeMillis();

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                int activityCount = mActivityCount.addAndGet(1);

                long interval = System.currentTimeMillis() - mAppStopTimeMillis;
                boolean isGameActivity = activity instanceof GameActivity;

                Log.d(TAG, "ActivityLifecycleCallbacks.onActivityStarted => " + activityCount
                        + ", " + interval + " >? " + hotSplashIntervalInMs + ", " + isGameActivity);

                // A trigger needs all three: this is the first started activity, the app was in
                // the background longer than the interval, and the activity is a GameActivity.
                // With 10000 ms, returning to GameActivity after 12 s fires, and returning after 8
                // s does not. The LauncherActivity started as a result begins while the count is
                // already above 1, so it does not trigger again.
                if (activityCount == 1 && interval > hotSplashIntervalInMs && isGameActivity) {
                    Log.d(TAG, "ActivityLifecycleCallbacks.onActivityStarted, trigger hot splash");
                    launchHotSplashAd();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                int activityCount = mActivityCount.decrementAndGet();

                Log.d(TAG, "ActivityLifecycleCallbacks.onActivityStopped => " + activityCount);

                if (activityCount == 0) {
                    Log.d(TAG, "ActivityLifecycleCallbacks.onActivityStopped => App Enter Background.");
                    // Marks when the last visible activity stopped, which is where the background
                    // interval is measured from.
                    mAppStopTimeMillis = System.currentTimeMillis();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };

        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        Log.d(TAG, "ActivityLifecycleCallbacks Registered.");
    }

    public static void launchHotSplashAd() {
        // Static, so the lifecycle callback can call it. It flags the launcher as not a first
        // launch before starting it.
        LauncherActivity.isFirstLaunch = false;
        GameApplication application = GameApplication.getInstance();

        // Started from the application context, so the intent needs a new task.
        Intent intent = new Intent(application, LauncherActivity.class);
        // Started from the application context, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }
}
