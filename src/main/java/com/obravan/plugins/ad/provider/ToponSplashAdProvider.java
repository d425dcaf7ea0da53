/*
 * Runs one splash ad from the Topon SDK inside a FragmentActivity, then hands control on through
 * toNextActivity. onActivityCreate inflates the layout and finds the container, and loadAd starts
 * a fetch. The SDK then calls back into this class as its ATSplashAdListener: a load that arrives
 * in time is shown in the container, while a timeout, an error or a dismissal moves on. Every
 * fetch gets a fresh uuid, and each report sends the milliseconds since the previous event through
 * the shared ts timestamp, so the reports from one load can be joined and timed.
 */
package com.obravan.plugins.ad.provider;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashAdListener;
import com.b.w.ep.ad.ActionType;
import com.obravan.app.App;
import com.obravan.mzc.R;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.plugins.ad.SplashADProvider;
import com.obravan.report.Reporter;

public class ToponSplashAdProvider extends SplashADProvider implements ATSplashAdListener {
    private final FragmentActivity mActivity;

    /**
     * Cached SDK object; mAdId holds the ad id it was built for, so getSplashAd can tell when the
     * elected id has changed.
     */
    private ATSplashAd mSplashAd;
    private FrameLayout mSplashContainer;
    private String mAdId = "";

    static int sLoadCount = 0;
    private String uuid = null;
    /**
     * Start of the current timing interval, set at construction and reset after each report; e.g.
     * built at 1000 ms, fetched at 1300 ms and loaded at 2100 ms gives a LOAD duration of 300 and
     * a LOADED duration of 800.
     */
    private long ts = System.currentTimeMillis();

    ToponSplashAdProvider(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onActivityCreate(FragmentActivity activity, Bundle savedInstanceState) {
        super.onActivityCreate(activity, savedInstanceState);
        // Must run before a load completes, because onAdLoaded shows the ad into the
        // mSplashContainer found here.
        mActivity.setContentView(R.layout.enjoy_topon_activity_splash);

        mSplashContainer = mActivity.findViewById(R.id.splash_container);
    }

    @Override
    public void onActivityDestroy(FragmentActivity activity) {
        super.onActivityDestroy(activity);
    }


    @Override
    public void loadAd(FragmentActivity activity) {
        super.loadAd(activity);
        // Any failure to start the fetch skips the ad and moves on, rather than leaving the splash
        // screen waiting for a callback.
        try {
            fetchSplashAD();
        } catch (Exception e) {
            Log.e("ENJOY_AD", "Topon SplashAd loadAd Error => " + e, e);
            toNextActivity(mActivity);
        }

    }

    @Override
    public boolean isAdAvailable(FragmentActivity activity) {
        return ToponAdProvider.isSplashAdAvailable();
    }

    @Override
    public String getAdId() {
        return ToponAdProvider.electAdId(ADProvider.TYPE_SPLASH, ToponAdProvider.SPLASH_AD_ID);
    }

    private void fetchSplashAD() {
        try {
            Log.d("ENJOY_AD", "Topon Splash Ad BaseConfig => " + ToponAdProvider.SPLASH_AD_DEFAULT);

            // A new id for every fetch, so the LOAD, LOADED, SHOW and CLICK reports of this
            // attempt share it.
            uuid = ToponAdProvider.genUUID();

            // Passing false lets the ad id be re-elected, so a changed id gets a fresh SDK object
            // before loading.
            getSplashAd(false).loadAd();

            // Counted only when loadAd did not throw; the report below is the only one here that
            // is also given mAdId.
            sLoadCount++;
            //上报加载时间
            long duration = System.currentTimeMillis() - ts;
            ts = System.currentTimeMillis();
            ToponAdProvider.reportAd(1, 100, ActionType.LOAD, uuid, 1, duration, null, mAdId);

        } catch (Exception e) {
            Log.e("ENJOY_AD", "Topon SplashAd loadSplashAd Error => " + e, e);
            toNextActivity(mActivity);
        }

    }

    /**
     * With keepAd true and an object cached, returns it unchanged; otherwise asks getAdId for the
     * current id and builds a new object only if that id differs from mAdId or none exists yet.
     * synchronized keeps mSplashAd and mAdId updated together.
     */
    private synchronized ATSplashAd getSplashAd(boolean keepAd) {
        if (keepAd && mSplashAd != null) {
            return mSplashAd;
        }

        String adId = getAdId();

        if (!adId.equals(mAdId) || mSplashAd == null) {
            mSplashAd = new ATSplashAd(mActivity, adId, this, 6000, ToponAdProvider.SPLASH_AD_DEFAULT);
            mAdId = adId;
        }

        return mSplashAd;
    }

    @Override
    public void onAdLoaded(boolean isTimeout) {
        Log.d("ENJOY_AD", "Topon SplashAd onAdLoaded, isTimeout => " + isTimeout);

        long duration = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        // Reports code 1 with the time since the LOAD report, even when the load came too late to
        // be shown.
        ToponAdProvider.reportAd(1, 100, ActionType.LOADED, uuid, 1, duration, null);

        // A load that finishes after the timeout is not shown.
        if (!isTimeout) {
            disableTimeOutHandler();

            // true returns the very object that just loaded; false could swap in a fresh, unloaded
            // object if the elected id changed in the meantime.
            ATSplashAd splashAd = getSplashAd(true);

            // 展示开屏广告
            splashAd.show(mActivity, mSplashContainer);
        } else {
            // 加载超时后跳转
            toNextActivity(mActivity);
        }
    }

    @Override
    public void onAdLoadTimeout() {
        Log.e("ENJOY_AD", "Topon SplashAd onAdLoadTimeout.");
        toNextActivity(mActivity);
    }

    @Override
    public void onNoAdError(AdError adError) {
        Log.e("ENJOY_AD", "Topon SplashAd onNoAdError => " + adError.getCode() + " : " + adError.getDesc() + " : " + adError.getFullErrorInfo());

        long duration = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        // Reported as LOADED, but with the SDK's error code in place of 1; -1 is handed to
        // getErrorCode as its fallback.
        ToponAdProvider.reportAd(1, 100, ActionType.LOADED, uuid, ToponAdProvider.getErrorCode(adError, -1), duration, null);

        toNextActivity(mActivity);
    }

    @Override
    public void onAdShow(ATAdInfo atAdInfo) {
        Log.d("ENJOY_AD", "Topon SplashAd onAdShow => " + atAdInfo);
        int ecpm = ToponAdProvider.getEcpm(atAdInfo);
        if (App.IS_DEBUG_MODE) {
            Log.d("ENJOY_AD", "Topon SplashAd onAdShow => " + ecpm);
        }
        // Counted against mAdId, the id the shown object was built for.
        ToponAdProvider.incAdCount(mAdId);

        long duration = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(1, 100, ActionType.SHOW, uuid, 1, duration, atAdInfo);
        // 打点
        ADManager.getInstance().onAdEvent(
                false,
                ADProvider.TYPE_SPLASH, ADProvider.EVENT_SHOW, ToponAdProvider.providerId,
                mAdId,
                Reporter.getAdEventParams(1, ecpm)
        );
    }

    @Override
    public void onAdClick(ATAdInfo atAdInfo) {
        Log.d("ENJOY_AD", "Topon SplashAd onAdClick => " + atAdInfo);

        long duration = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(1, 100, ActionType.CLICK, uuid, 1, duration, atAdInfo);
    }

    @Override
    public void onAdDismiss(ATAdInfo atEntityAdInfo, ATSplashAdExtraInfo atSplashAdExtraInfo) {
        Log.d("ENJOY_AD", "Topon SplashAd onAdDismiss => " + atEntityAdInfo);
        // 开屏广告结束倒计时或者用户点击跳过后，开发者可以在此方法里面执行相关逻辑
        toNextActivity(mActivity);
    }

    @Override
    public int getId() {
        return ToponAdProvider.providerId;
    }

    @Override
    public boolean onActivityKeyDown(FragmentActivity activity, int keyCode, KeyEvent event) {
        // Returns true for Back and Home, which tells the caller the key was handled; every other
        // key returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return false;
    }
}
