/*
 * Base class for ad providers that implements every IADProvider method except getId, getAdId and
 * loadAd, so a subclass overrides only the ad types it supports. Apart from
 * onApplicationAttachBaseContext, the lifecycle hooks are empty. initAd returns 1, the other
 * int-returning ad calls return -1, and the String and JSONObject queries return null. The class
 * keeps three pieces of state: the raw plugin config and its test-mode flag, both captured in
 * onApplicationAttachBaseContext, and the online ADConfig stored by initAd. The is*Enabled checks
 * read the flag and the online config, so initAd must run before them unless test mode is on.
 */
package com.obravan.plugins.ad;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import androidx.fragment.app.FragmentActivity;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ExConfigUpdater;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ADProvider implements IADProvider {
  /**
   * Log tag shared with SplashADProvider, which declares the same string.
   */
  public static final String TAG = "ENJOY_AD";
  
  /**
   * Ad status codes; the default getAdStatus returns -1, which matches none of them.
   */
  public static final int STATUS_DISABLED = 0;
  public static final int STATUS_IDLE = 1;
  public static final int STATUS_LOADING = 2;
  public static final int STATUS_READY = 3;
  public static final int STATUS_SHOWING = 4;
  public static final int STATUS_CLOSED = 5;
  
  /**
   * Error codes start at 1; this class uses none of them itself.
   */
  public static final int ERROR_NO_AD = 1;
  public static final int ERROR_LOAD = 2;
  public static final int ERROR_PLAY = 3;
  public static final int ERROR_REWARD = 4;
  
  /**
   * Event codes start at 0 with EVENT_LAUNCH; none is raised in this class.
   */
  public static final int EVENT_LAUNCH = 0;
  public static final int EVENT_FAIL = 1;
  public static final int EVENT_READY = 2;
  public static final int EVENT_SHOW = 3;
  public static final int EVENT_CLICK = 4;
  public static final int EVENT_CLOSE = 5;
  public static final int EVENT_REWARD = 6;
  public static final int EVENT_COMPLETE = 7;
  public static final int EVENT_SKIP = 8;
  
  /**
   * Ad type codes run from 1 to 7, so 0 is not a valid type.
   */
  public static final int TYPE_SPLASH = 1;
  public static final int TYPE_FLOAT = 2;
  public static final int TYPE_INTERSTITIAL = 3;
  public static final int TYPE_BANNER = 4;
  public static final int TYPE_NATIVE = 5;
  public static final int TYPE_VIDEO = 6;
  public static final int TYPE_REWARD = 7;
  
  /**
   * Alignment codes are not in reading order: ALIGN_CENTER is 1, and bottom-center is 9 while
   * bottom-right is 8, so code must match the named constants rather than numeric ranges.
   */
  public static final int ALIGN_LEFT_TOP = 2;
  public static final int ALIGN_CENTER_TOP = 3;
  public static final int ALIGN_RIGHT_TOP = 4;
  public static final int ALIGN_LEFT_CENTER = 5;
  public static final int ALIGN_CENTER = 1;
  public static final int ALIGN_RIGHT_CENTER = 6;
  public static final int ALIGN_LEFT_BOTTOM = 7;
  public static final int ALIGN_CENTER_BOTTOM = 9;
  public static final int ALIGN_RIGHT_BOTTOM = 8;
  
  /**
   * Raw plugin config from onApplicationAttachBaseContext; null until that hook runs.
   */
  private JSONObject _config = null;
  /**
   * Read from CONFIG.TEST_MODE; stays false when CONFIG or the key is absent.
   */
  private boolean _isTestMode = false;
  /**
   * Set by initAd and null before it; loadLatestConfig does not update this field.
   */
  private ADConfig _configOnline = null;
  
  @Override
  public void onApplicationAttachBaseContext(GameApplication application, Context base, JSONObject config) {
    // config must be non-null, because the next line dereferences it.
    this._config = config;
    JSONObject configJson = config.optJSONObject("CONFIG");
    if (configJson != null) {
      this._isTestMode = configJson.optBoolean("TEST_MODE", false);
      
      // In test mode the whole config is logged as a warning, so everything it holds appears in
      // the log.
      if (this._isTestMode == true) {
        Log.w(TAG, "RUNNING in Test Mode : \n" + config);
      }
    }
  }

  @Override
  public void onApplicationCreate(GameApplication application) {
  }

  @Override
  public void onActivityCreate(GameActivity activity, Bundle bundle) {
  }

  @Override
  public void onActivityStart(GameActivity activity) {
  }

  @Override
  public void onActivityResume(GameActivity activity) {
  }

  @Override
  public void onActivityPause(GameActivity activity) {
  }

  @Override
  public void onActivityStop(GameActivity activity) {
  }

  @Override
  public void onActivityDestroy(GameActivity activity) {
  }

  @Override
  public void onActivityRestart(GameActivity activity, boolean firstForeground, long duration) {
    
  }

  @Override
  public int initAd(GameActivity activity, ADConfig config) {
    // The provider id and config are logged only in debug mode; in every mode the config replaces
    // any earlier one and the method returns 1.
    if (App.IS_DEBUG_MODE == true) {
      Log.d(TAG, "InitAd : " + this.getId() + " => " + config.toString());
    }
    this._configOnline = config;
    return 1;
  }

  @Override
  public boolean onActivityBackPressed(GameActivity activity) {
    return false; // 应用内部未处理返回事件，则交给SDK或者系统进行处理
  }

  @Override
  public int onUpdate(GameActivity activity) {
    return -1;
  }

  @Override
  public int getAdStatus(GameActivity activity, int adType) {
    return -1;
  }
  
  @Override
  public int isAdVisible(GameActivity activity, int adType, int actionTag) {
    return -1;
  }
  
  @Override
  public int showInterstitialAd(GameActivity activity, JSONObject args) {
    return -1;
  }
  
  @Override
  public int hideInterstitialAd(GameActivity activity, JSONObject args) {
    return -1;
  }
  
  @Override
  public int showBannerAd(GameActivity activity, JSONObject args, int showMode, final int align, final int x, final int y, final int width, final int height, final int actionTag) {
    return -1;
  }
  
  @Override
  public int closeBannerAd(GameActivity activity, JSONObject args, int actionTag) {
    return -1;
  }
  
  @Override
  public String getBannerAdSize(GameActivity activity, JSONObject args) {
    return null;
  }
  
  @Override
  public int showNativeAd(GameActivity activity, JSONObject args, int showMode, final int align, final int x, final int y, final int width, final int height, final int actionTag) {
    return -1;
  }
  
  @Override
  public int closeNativeAd(GameActivity activity, JSONObject args, int actionTag) {
    return -1;
  }
  
  @Override
  public String getNativeAdSize(GameActivity activity, JSONObject args) {
    return null;
  }
  
  @Override
  public int showRewardAd(GameActivity activity, JSONObject args) {
    return -1;
  }
  
  @Override
  public int hideRewardAd(GameActivity activity, JSONObject args) {
    return -1;
  }
  
  @Override
  public int showFloatingAd(GameActivity activity, JSONObject args) {
    return -1;
  }
  
  @Override
  public int hideFloatingAd(GameActivity activity, JSONObject args) {
    return -1;
  }
  
  @Override
  public JSONObject getAdInfo(GameActivity activity, int adType) {
    return null;
  }
  
  @Override
  public int showUserProtocol(GameActivity activity) {
    return -1;
  }
  
  @Override
  public String getUserProtocolStatus(GameActivity activity) {
    return null;
  }
  
  @Override
  public void onUserAgreeProtocol(GameActivity activity, String status) {
  }
  
  @Override
  public void onUserLogin(GameActivity activity, JSONObject args) {
  }
  
  @Override
  public void onUserLogout(GameActivity activity, JSONObject args) {
  }
  
  @Override
  public void onPermissionRequested() {
  }
  
  /**
   * Looks up this provider's entry in the locally stored online config: the first element of the
   * "adconfig" array whose "id" equals getId() is parsed into an ADConfig. Returns null when there
   * is no local config, no array, no match or an exception, and the result is not stored in
   * _configOnline. optInt yields 0 for a missing id, so such an entry matches only a provider
   * whose id is 0.
   */
  public ADConfig loadLatestConfig() {
    try {
      JSONObject onlineConfig = ExConfigUpdater.getLocalConfig();
      if (onlineConfig == null) {
        return null;
      }
      
      JSONArray adconfigArray = onlineConfig.optJSONArray("adconfig");
      if (adconfigArray == null) {
        return null;
      }
      
      final int adconfigLength = adconfigArray.length();
      for (int i = 0; i < adconfigLength; ++i) {
        // getJSONObject throws for a non-object element, which lands in the catch and ends the
        // search with null.
        JSONObject adconfig = adconfigArray.getJSONObject(i);
        if (getId() == adconfig.optInt("id")) {
          return ADConfig.parse(adconfig);
        }
      }
     
    } catch (Exception e) {
      Log.e(TAG, "loadOnlineConfig Error => " + e, e);
    }
    return null;
  }
  
  /**
   * Test mode short-circuits, so the online config is read only outside test mode, where initAd
   * must already have set it. A flag of 1 or more enables the type, and 0 or a negative flag
   * disables it; the other is*Enabled methods follow the same rule.
   */
  public boolean isFloatEnabled() {
    return isTestMode() || this._configOnline.getFloatFlag() > 0;
  }
  
  public boolean isBannerEnabled() {
    return isTestMode() || this._configOnline.getBannerFlag() > 0;
  }
  
  public boolean isNativeEnabled() {
    return isTestMode() || this._configOnline.getNativeFlag() > 0;
  }
  
  public boolean isSplashEnabled() {
    return isTestMode() || this._configOnline.getSplashFlag() > 0;
  }
  
  public boolean isInterstitialEnabled() {
    return isTestMode() || this._configOnline.getInterstitialFlag() > 0;
  }
  
  public boolean isRewardEnabled() {
    return isTestMode() || this._configOnline.getRewardFlag() > 0;
  }
  
  @Override
  public boolean isTestMode() {
    return this._isTestMode;
  }
  
  public JSONObject getConfig() {
    return this._config;
  }
  
  public ADConfig getConfigOnline() {
    return this._configOnline;
  }
  
  /**
   * Returns null by default, so callers get no splash provider unless a subclass overrides this.
   */
  public SplashADProvider getSplashAdProvider(FragmentActivity activity) {
    return null;
  }
}
