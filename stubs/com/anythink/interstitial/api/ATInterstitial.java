package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.StandInAds;

/**
 * Stand-in for the TopOn SDK's ATInterstitial: not the real SDK; a load answers loaded, a show
 * plays a pretend ad (show, video start, video end, close) and uses the loaded ad up.
 */
public class ATInterstitial {
    private final String mPlacementId;
    private ATInterstitialListener mListener;
    private volatile ATAdInfo mReady;

    public ATInterstitial(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        mListener = listener;
    }

    /**
     * Never answers onInterstitialAdLoadFail, even after StandInAds.failNext; the real SDK reports
     * failed loads there.
     */
    public void load() {
        StandInAds.post(() -> {
            mReady = StandInAds.adInfo(mPlacementId);
            mListener.onInterstitialAdLoaded();
        });
    }

    public ATAdStatusInfo checkAdStatus() {
        ATAdInfo info = mReady;
        return new ATAdStatusInfo(info != null, info);
    }

    public void show(Activity activity) {
        final ATAdInfo info = mReady;
        mReady = null;
        if (info == null) {
            Log.w("ENJOY_AD", "ATInterstitial (stand-in) show => no ad ready: " + mPlacementId);
            return;
        }
        StandInAds.post(() -> {
            mListener.onInterstitialAdShow(info);
            mListener.onInterstitialAdVideoStart(info);
        });
        StandInAds.postPlayed(() -> {
            mListener.onInterstitialAdVideoEnd(info);
            mListener.onInterstitialAdClose(info);
        });
    }
}
