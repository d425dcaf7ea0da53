/*
 * Contract between the app and one ad provider, covering application and activity lifecycle hooks,
 * per-type ad load, show, hide and status calls, and user protocol, login and permission hooks.
 * ADProvider implements every method except getId, getAdId and loadAd, so a concrete provider
 * supplies those three. Ad calls report int codes, and ADProvider's defaults return -1.
 */
package com.obravan.plugins.ad;

import android.content.Context;
import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

public interface IADProvider {
  /**
   * Matched against the "id" field of each adconfig entry in ADProvider.loadLatestConfig.
   */
  int getId();
  
  /**
   * ADProvider requires config to be non-null here; its optional CONFIG object may carry
   * TEST_MODE.
   */
  void onApplicationAttachBaseContext(GameApplication application, Context base, JSONObject config);
  
  void onApplicationCreate(GameApplication application);
  
  void onActivityCreate(GameActivity activity, Bundle bundle);
  
  void onActivityStart(GameActivity activity);
  
  void onActivityResume(GameActivity activity);
  
  void onActivityPause(GameActivity activity);
  
  void onActivityStop(GameActivity activity);
  
  void onActivityDestroy(GameActivity activity);
  
  void onActivityRestart(GameActivity activity, boolean firstForeground, long duration);
  
  boolean onActivityBackPressed(GameActivity activity);
  
  /**
   * ADProvider keeps config as the online config that its is*Enabled checks read.
   */
  int initAd(GameActivity activity, ADConfig config);
  
  boolean isTestMode();
  
  String getAdId(int adType);
  
  int onUpdate(GameActivity activity);
  
  /**
   * Not implemented by ADProvider, so each concrete provider must supply it.
   */
  int loadAd(GameActivity activity, int adType);
  
  int getAdStatus(GameActivity activity, int adType);
  
  /**
   * actionTag is the tag the banner or native ad was shown with.
   */
  int isAdVisible(GameActivity activity, int adType, int actionTag);
  
  int showInterstitialAd(GameActivity activity, JSONObject args);
  
  int hideInterstitialAd(GameActivity activity, JSONObject args);
  
  /**
   * align takes an ALIGN_* code: which point of the banner sits at (x, y). showMode adds a click
   * hint (1), a close button (2) or both (3); actionTag marks the shown ad for isAdVisible.
   */
  int showBannerAd(GameActivity activity, JSONObject args, int showMode, final int align, final int x, final int y, final int width, final int height, final int actionTag);
  
  int closeBannerAd(GameActivity activity, JSONObject args, int actionTag);
  
  String getBannerAdSize(GameActivity activity, JSONObject args);
  
  /**
   * Takes the same layout, mode and tag arguments as showBannerAd.
   */
  int showNativeAd(GameActivity activity, JSONObject args, int showMode, final int align, final int x, final int y, final int width, final int height, final int actionTag);
  
  int closeNativeAd(GameActivity activity, JSONObject args, int actionTag);
  
  String getNativeAdSize(GameActivity activity, JSONObject args);
  
  int showRewardAd(GameActivity activity, JSONObject args);
  
  int hideRewardAd(GameActivity activity, JSONObject args);
  
  int showFloatingAd(GameActivity activity, JSONObject args);
  
  int hideFloatingAd(GameActivity activity, JSONObject args);
  
  JSONObject getAdInfo(GameActivity activity, int adType);
  
  int showUserProtocol(GameActivity activity);
  
  String getUserProtocolStatus(GameActivity activity);
  
  void onUserAgreeProtocol(GameActivity activity, String status);
  
  void onUserLogin(GameActivity activity, JSONObject args);
  
  void onUserLogout(GameActivity activity, JSONObject args);
  
  void onPermissionRequested();
}
