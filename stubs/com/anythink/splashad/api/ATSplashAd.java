package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInAds;

/**
 * Stand-in for the TopOn SDK's ATSplashAd: not the real SDK; a load answers onAdLoaded(false)
 * (within any fetch timeout), a show puts a plain coloured view in the container, answers onAdShow,
 * then onAdDismiss once the pretend ad has played.
 */
public class ATSplashAd {
    private final String mPlacementId;
    private final ATSplashAdListener mListener;
    private volatile ATAdInfo mReady;

    /**
     * fetchTimeoutMs and defaultConfig matter only to a real network fetch.
     */
    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener, int fetchTimeoutMs, String defaultConfig) {
        mPlacementId = placementId;
        mListener = listener;
    }

    public void loadAd() {
        StandInAds.post(() -> {
            mReady = StandInAds.adInfo(mPlacementId);
            mListener.onAdLoaded(false);
        });
    }

    public void show(Activity activity, ViewGroup container) {
        final ATAdInfo info = mReady;
        mReady = null;
        if (info == null) {
            Log.w("ENJOY_AD", "ATSplashAd (stand-in) show => no ad ready: " + mPlacementId);
            return;
        }
        container.addView(StandInAds.pretendView(activity),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        StandInAds.post(() -> mListener.onAdShow(info));
        StandInAds.postPlayed(() -> mListener.onAdDismiss(info, new ATSplashAdExtraInfo()));
    }
}
