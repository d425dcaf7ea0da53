/*
 * Drives one interstitial through a status machine held in adStatus. loadAd sets loading, the SDK
 * callbacks set loaded, idle or disabled, showInterstitialAd sets showing, and close sets closed.
 * onUpdate, called repeatedly from outside, returns a stale loaded ad to idle. It also re-enables
 * the provider once the error-reset interval has passed. Each load elects the ad id again, so the
 * SDK instance can change between loads. Each step is reported with the time since the previous
 * step and forwarded to ADManager.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.b.w.ep.ad.ActionType;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.report.Reporter;

import org.json.JSONObject;

public class ToponInterstitialAdProvider implements ATInterstitialListener {
    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final int _minEcpm;
    private final String _rawId;
    /**
     * Id the current instance was built with; every event and incAdCount use it.
     */
    private String mAdId = "";
    private ATInterstitial mInterstitialAd;

    /**
     * Set when load() is issued, not when the ad arrives, so expiry counts from the start of
     * loading.
     */
    private long adLoadTimestamp = System.currentTimeMillis();
    private long failTimestamp = 0;
    /**
     * Consecutive failures; any successful load that passes the eCPM filter sets it back to 0.
     */
    private int failCount = 0;
    private int adStatus = 1; //1 idle, 2 loading, 3 loaded, 4 showing, 5 closed, 0 error/disabled

    private String uuid = null;
    private long ts = System.currentTimeMillis();

    ToponInterstitialAdProvider(GameActivity activity, String rawId, int minEcpm) {
        this._activity = activity;
        this._minEcpm = minEcpm;
        this._rawId = rawId;
    }

    /**
     * With keepAd true the current instance is reused; otherwise the ad id is re-elected and a
     * new instance is made only when the id changes or none exists.
     */
    private synchronized ATInterstitial getInterstitialAd(boolean keepAd) {
        if (keepAd && this.mInterstitialAd != null) {
            return this.mInterstitialAd;
        }
        String adId = ToponAdProvider.electAdId(ADProvider.TYPE_INTERSTITIAL, this._rawId);
        // A null instance or a different elected id builds a fresh instance with this object as
        // its listener.
        if (!adId.equals(this.mAdId) || this.mInterstitialAd == null) {
            this.mInterstitialAd = new ATInterstitial(this._activity, adId);
            this.mInterstitialAd.setAdListener(this);
            this.mAdId = adId;
        }
        return this.mInterstitialAd;
    }

    /**
     * Returns 2 without action while already loading; otherwise returns 1 at once. Status is set
     * to 2 before the post, so a repeat call made before the runnable runs is rejected. Any other
     * status, including 0 and 3, starts a new load.
     */
    int loadAd() {
        if (adStatus == 2) {
            Log.w(TAG, "Topon InterstitialAd is in Loading");
            return 2;
        }

        adStatus = 2;

        // A fresh id per load cycle, shared by that cycle's LOAD, LOADED, SHOW and CLICK reports.
        uuid = ToponAdProvider.genUUID();

        _activity.runOnUiThread(() -> {
            try {
                // false re-elects the ad id, so a load can switch to another id.
                ATInterstitial interstitialAd = getInterstitialAd(false);
                interstitialAd.load();
                Log.d(TAG, "Topon InterstitialAd Loading Ad => " + mAdId);
                long loadTs = System.currentTimeMillis() - ts;
                ts = System.currentTimeMillis();
                ToponAdProvider.reportAd(1, 200, ActionType.LOAD, uuid, 1, loadTs, null);
                adLoadTimestamp = System.currentTimeMillis();
            } catch (Exception e) {
                Log.e(TAG, "Topon InterstitialAd loadInteractionExpressAd Error => " + e, e);
                onFail();
            }
        });
        return 1;
    }

    void onUpdate() {
        // Example: if AD_EXPIRE_MS were 30 minutes and loading began 31 minutes ago, status falls
        // back to 1 so the caller reloads.
        if (adStatus == 3 && (System.currentTimeMillis() - adLoadTimestamp) > ToponAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "Topon InterstitialAd Expired => " + (System.currentTimeMillis() - adLoadTimestamp)/1000 + " > " + (ToponAdProvider.AD_EXPIRE_MS/1000));
            adStatus = 1;
        }
        // Only status 0 resets here; the interval is counted from failTimestamp, which a rejected
        // low-eCPM ad also sets.
        if (adStatus == 0 && (System.currentTimeMillis() - failTimestamp) > ToponAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "Topon InterstitialAd Error Reset => " + (System.currentTimeMillis() - failTimestamp)/1000 + " > " + (ToponAdProvider.AD_ERROR_RESET_INTERVAL_MS/1000));
            failCount = 0;
            adStatus = 1;
        }
    }

    private void onFail() {
        onFail(null, null);
    }

    /**
     * Each call adds one failure. Status becomes 0 only when failCount exceeds AD_ERROR_MAX, e.g.
     * the fourth consecutive failure with a maximum of 3; earlier failures return to 1. EVENT_FAIL
     * is always sent, with null code and message from the no-argument form.
     */
    private void onFail(Integer errCode, String errMsg) {
        Log.e(TAG, "Topon InterstitialAd onFail => " + failCount + " : " + errCode + " : " + errMsg);
        failCount++;
        failTimestamp = System.currentTimeMillis();
        if (failCount > ToponAdProvider.AD_ERROR_MAX) {
            adStatus = 0;
            Log.e(TAG, "Topon InterstitialAd Fail Retry exceed max limit  => " + ToponAdProvider.AD_ERROR_MAX + ", disabled for " + ToponAdProvider.AD_ERROR_RESET_INTERVAL_MS/1000 + " seconds");
        } else {
            adStatus = 1;
        }

        ADManager.getInstance().onAdEvent(ADProvider.TYPE_INTERSTITIAL, ADProvider.EVENT_FAIL, ToponAdProvider.providerId, mAdId, Reporter.getAdEventParams(errCode, errMsg));
    }

    /**
     * Returns 0 unless an ad is loaded. Otherwise it marks the ad as showing before posting and
     * returns 1, which means only that the show was requested.
     */
    int showInterstitialAd() {
        if (adStatus != 3) {
            Log.w(TAG, "Topon InterstitialAd is not ready.");
            return 0;
        } else {
            adStatus = 4;
            _activity.runOnUiThread(() -> {
                Log.d(TAG, "Topon InterstitialAd showInterstitialAd.");
                try {
                    // true reuses the loaded instance instead of electing an id again.
                    getInterstitialAd(true).show(_activity);
                } catch (Exception e) {
                    Log.e(TAG, "Topon InterstitialAd showInterstitialAd Error => " + e, e);
                    onFail();
                }
            });
            return 1;
        }
    }

    /**
     * With a positive _minEcpm, the ad must beat it in hundredths: eCPM 1.234 becomes 123, and a
     * value equal to the minimum is rejected. getCurEcpm gives -1 when not ready, so such an ad is
     * rejected too.
     */
    @Override
    public void onInterstitialAdLoaded() {
        Log.d(TAG, "Topon InterstitialAd onInterstitialAdLoaded");

        if (_minEcpm > 0) {
            int ecpm = getCurEcpm();
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Topon InterstitialAd ECPM Filter => cur: " + ecpm + " min: " + _minEcpm);
            }
            if (ecpm <= _minEcpm) {
                Log.w(TAG, "Topon InterstitialAd ecpm is too low, ignored.");
                // A rejected ad disables the provider without counting a failure; onUpdate clears
                // it after the error-reset interval, counted from now.
                failTimestamp = System.currentTimeMillis();
                adStatus = 0;
                return;
            }
        }

        // Only accepted ads clear failures, report LOADED and send the ready event.
        failCount = 0;
        adStatus = 3;
        long loadedTs = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(1, 200, ActionType.LOADED, uuid, 1, loadedTs, null);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_INTERSTITIAL, ADProvider.EVENT_READY, ToponAdProvider.providerId, mAdId, null);
    }

    @Override
    public void onInterstitialAdLoadFail(AdError adError) {
        Log.e(TAG, "Topon InterstitialAd onInterstitialAdLoadFail => " + adError.getFullErrorInfo());

        long loadedTs = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        // The LOADED report carries the SDK error code, or -1 when there is none. onFail then
        // receives the code as its message.
        ToponAdProvider.reportAd(1, 200, ActionType.LOADED, uuid, ToponAdProvider.getErrorCode(adError, -1), loadedTs, null);

        onFail(1, adError.getCode());
    }

    @Override
    public void onInterstitialAdShow(ATAdInfo atAdInfo) {
        Log.d(TAG, "Topon InterstitialAd onInterstitialAdShow => " + atAdInfo);
        // The eCPM goes into the SHOW event's params.
        final int ecpm = ToponAdProvider.getEcpm(atAdInfo);
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "Topon InterstitialAd onInterstitialAdShow => " + ecpm);
        }
        long showTs = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(1, 200, ActionType.SHOW, uuid, 1, showTs, atAdInfo);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_INTERSTITIAL, ADProvider.EVENT_SHOW, ToponAdProvider.providerId, mAdId, Reporter.getAdEventParams(1, ecpm));
    }

    @Override
    public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
        Log.d(TAG, "Topon InterstitialAd onInterstitialAdClicked => " + atAdInfo);

        long clickTs = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(1, 200, ActionType.CLICK, uuid, 1, clickTs, atAdInfo);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_INTERSTITIAL, ADProvider.EVENT_CLICK, ToponAdProvider.providerId, mAdId, null);
    }

    @Override
    public void onInterstitialAdClose(ATAdInfo atAdInfo) {
        Log.d(TAG, "Topon InterstitialAd onInterstitialAdClose => " + atAdInfo);

        // Status 5 is not 2, so loadAd can start the next load right after a close.
        adStatus = 5;
        // The close is counted against the id the ad was loaded with.
        ToponAdProvider.incAdCount(mAdId);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_INTERSTITIAL, ADProvider.EVENT_CLOSE, ToponAdProvider.providerId, mAdId, null);
    }

    @Override
    public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
        Log.d(TAG, "Topon InterstitialAd onInterstitialAdVideoStart => " + atAdInfo);
    }

    @Override
    public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
        Log.d(TAG, "Topon InterstitialAd onInterstitialAdVideoEnd => " + atAdInfo);
    }

    @Override
    public void onInterstitialAdVideoError(AdError adError) {
        Log.e(TAG, "Topon InterstitialAd onInterstitialAdVideoError => " + adError);
        // A video error is counted as a failure, so the status moves from showing to idle or
        // disabled.
        onFail(1, adError.getCode());
    }

    /**
     * Reads the current instance without electing a new id. It returns null when no ad is ready or
     * anything throws. eCPM is scaled by 100 and truncated, as in getCurEcpm.
     */
    public JSONObject getAdInfo() {
        try {
            ATAdStatusInfo adStatusInfo = getInterstitialAd(true).checkAdStatus();
            if (!adStatusInfo.isReady()) {
                Log.d(TAG, "Topon InterstitialAd getAdInfo => Not Ready.");
                return null;
            }

            ATAdInfo topAdInfo = adStatusInfo.getATTopAdInfo();

            JSONObject outJson = new JSONObject();
            outJson.put("network_id", topAdInfo.getNetworkFirmId());
            outJson.put("placement_id", topAdInfo.getNetworkPlacementId());
            outJson.put("ecpm", (int)(topAdInfo.getEcpm() * 100));
            outJson.put("currency", topAdInfo.getCurrency());
            outJson.put("precision", topAdInfo.getEcpmPrecision());

            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Topon InterstitialAd getAdInfo => " + outJson);
            }

            return outJson;

        } catch (Exception e) {
            Log.e(TAG, "Topon InterstitialAd getAdInfo Error.", e);
            return null;
        }
    }

    /**
     * -1 marks "not ready" or an error; onInterstitialAdLoaded treats it as too low.
     */
    private int getCurEcpm() {
        try {
            ATAdStatusInfo adStatusInfo = getInterstitialAd(true).checkAdStatus();
            if (!adStatusInfo.isReady()) {
                Log.w(TAG, "Topon InterstitialAd getCurEcpm => Not Ready.");
                return -1;
            }

            ATAdInfo topAdInfo = adStatusInfo.getATTopAdInfo();
            return (int)(topAdInfo.getEcpm() * 100);

        } catch (Exception e) {
            Log.e(TAG, "Topon InterstitialAd getCurEcpm Error.", e);
            return -1;
        }
    }

    /**
     * The raw status codes listed at adStatus.
     */
    public int getAdStatus() {
        return adStatus;
    }
}
