/*
 * Base for a splash-screen ad. onActivityCreate fixes the orientation and builds a main-thread
 * handler. loadAd arms a timeout, 7000 ms unless overridden, whose expiry calls toNextActivity;
 * onActivityStop cancels the timeout and onActivityDestroy drops the handler. toNextActivity only
 * finishes the activity when this is not the first launch; otherwise it opens the update screen or
 * the game activity named in manifest meta-data.
 */
package com.obravan.plugins.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import androidx.fragment.app.FragmentActivity;

import com.obravan.app.LauncherActivity;
import com.obravan.app.UpdateActivity;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.updater.UpdateAgent;

public abstract class SplashADProvider {
  protected static final String TAG = "ENJOY_AD";
  
  /**
   * Identifies the timeout message; the callback itself reacts to any message it receives.
   */
  private static final int MSG_AD_TIMEOUT = 1001;
  
  /**
   * Exists only between onActivityCreate and onActivityDestroy, so loadAd does nothing outside
   * that window.
   */
  private Handler timeoutHandler = null;
  
  public abstract int getId();
  
  public abstract String getAdId();

  public abstract boolean isAdAvailable(FragmentActivity activity);
  
  public void onActivityCreate(final FragmentActivity activity, Bundle savedInstanceState) {
    activity.setRequestedOrientation(getScreenOrientation());
    
    // Returning false lets the Handler also run its own handleMessage, which a plain Handler
    // leaves empty.
    this.timeoutHandler = new Handler(activity.getMainLooper(), new Handler.Callback() {

      @Override
      public boolean handleMessage(Message msg) {
        Log.w(TAG, "SplashADProvider timeout.");
        toNextActivity(activity);
        return false;
      }
    });
  }
  
  public void onActivityResume(FragmentActivity activity) {
  }
  
  public void onActivityPause(FragmentActivity activity) {
    // do nothing
  }
  
  public void onActivityRequestPermissionsResult(FragmentActivity activity, int requestCode, String[] permissions, int[] grantResults) {
    // do nothing
  }
  
  public void onActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
    // do nothing
  }
  
  /**
   * Cancels a pending timeout, and nothing here rearms it on restart or resume, so moving on later
   * depends on another loadAd or a direct toNextActivity call.
   */
  public void onActivityStop(FragmentActivity activity) {
    disableTimeOutHandler();
  }
  
  public void onActivityRestart(FragmentActivity activity) {
    // do nothing
  }
  
  public boolean onActivityKeyDown(FragmentActivity activity, int keyCode, KeyEvent event) {
    return false;
  }
  
  public void onActivityDestroy(FragmentActivity activity) {
    if (this.timeoutHandler != null) {
      this.timeoutHandler.removeCallbacksAndMessages(null);
      this.timeoutHandler = null;
    }
  }
  
  /**
   * Each call restarts the timer, because a pending timeout is removed before a new one is posted;
   * with the default, two calls 3 s apart move on at 3 + 7 = 10 s after the first.
   */
  public void loadAd(FragmentActivity activity) {
    if (this.timeoutHandler != null) {
      this.timeoutHandler.removeMessages(MSG_AD_TIMEOUT);
    
      Log.d(TAG, "SplashADProvider timeout => " + getAdTimeoutInMs());
      this.timeoutHandler.sendEmptyMessageDelayed(MSG_AD_TIMEOUT, getAdTimeoutInMs());
    }
  }
  
  protected int getScreenOrientation() {
    return BaseUtils.getGameOrientation();
  }
  
  /**
   * Delay in ms for the timer armed by loadAd; subclasses may override it.
   */
  protected int getAdTimeoutInMs() {
    return 7000;
  }

  protected void disableTimeOutHandler() {
    if (this.timeoutHandler != null) {
      this.timeoutHandler.removeMessages(MSG_AD_TIMEOUT);
    }
  }
  
  /**
   * Returns at once for an activity that BaseUtils.isValidActivity rejects.
   */
  public static void toNextActivity(FragmentActivity activity) {
    if (!BaseUtils.isValidActivity(activity)) {
      return;
    }
    
    Log.d(ADProvider.TAG, "SplashADProvider isFirstLaunch => " + LauncherActivity.isFirstLaunch);
    // When LauncherActivity.isFirstLaunch is false, the splash activity finishes and no new
    // activity is started.
    if (LauncherActivity.isFirstLaunch == false) {
      activity.finish();
      return;
    }
    
    // 动态更新
    if (UpdateAgent.getUpdateInfo() != null && UpdateAgent.getUpdateInfo().getResourceUpdateMode() >= 7) {
      // Reached when update info exists and its resource update mode is 7 or higher; getUpdateInfo
      // is called twice, once for the null check.
      Intent intent = new Intent();
      intent.setClass(activity, UpdateActivity.class);
      activity.startActivity(intent);
      activity.finish();
    } else {
      startGameActivity(activity);
    }
  }
  
  /**
   * Reads the class name from the GAME_ACTIVITY meta-data of the calling activity's own manifest
   * entry, starts that activity and finishes the caller. Any failure, such as null metaData, a
   * missing key or an unknown class, is logged and then ends the process with System.exit(0).
   */
  public static void startGameActivity(Activity activity) {
    try {
      if (!BaseUtils.isValidActivity(activity)) {
        return;
      }
      
      ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
      String gameActivity = info.metaData.getString("GAME_ACTIVITY");
      Log.d(TAG, "SplashADProvider GameActivity Config => " + gameActivity);
      Intent intent = new Intent();
      intent.setClass(activity, Class.forName(gameActivity));
      activity.startActivity(intent);
      activity.finish();
    } catch (Exception e) {
      Log.e(TAG, "SplashADProvider GameActivity Launch Error => " + e, e);
      System.exit(0);
    }
  }
}
