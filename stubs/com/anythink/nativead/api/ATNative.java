package com.anythink.nativead.api;

import android.content.Context;
import android.util.Log;

import com.anythink.core.api.StandInAds;

import java.util.Map;

/**
 * Stand-in for the TopOn SDK's ATNative: not the real SDK; a request answers onNativeAdLoaded on
 * the main thread with one pretend NativeAd, which getNativeAd hands out once.
 */
public class ATNative {
    private final String mPlacementId;
    private final ATNativeNetworkListener mListener;
    private Map<String, Object> mLocalExtra;
    private volatile NativeAd mNativeAd;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        mPlacementId = placementId;
        mListener = listener;
    }

    /**
     * Extra values (e.g. "key_width", "key_height") passed on with the next request.
     */
    public void setLocalExtra(Map<String, Object> localExtra) {
        mLocalExtra = localExtra;
    }

    /**
     * Only logs local extra, which the real SDK applies to requests.
     */
    public void makeAdRequest() {
        Log.d("ENJOY_AD", "ATNative (stand-in) request => " + mPlacementId + " : " + mLocalExtra);
        StandInAds.post(() -> {
            mNativeAd = new NativeAd(StandInAds.adInfo(mPlacementId));
            mListener.onNativeAdLoaded();
        });
    }

    public NativeAd getNativeAd() {
        NativeAd ad = mNativeAd;
        mNativeAd = null;
        return ad;
    }
}
