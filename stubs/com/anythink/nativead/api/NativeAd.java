package com.anythink.nativead.api;

import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.StandInAds;

/**
 * Stand-in for the TopOn SDK's NativeAd: not the real SDK; an express ad that renders as a plain
 * coloured view and answers onAdImpressed on the main thread.
 */
public class NativeAd {
    private final ATAdInfo mAdInfo;
    private ATNativeEventListener mListener;

    public NativeAd(ATAdInfo adInfo) {
        mAdInfo = adInfo;
    }

    public void setNativeEventListener(ATNativeEventListener listener) {
        mListener = listener;
    }

    public boolean isNativeExpress() {
        return true;
    }

    /**
     * An express ad draws itself into view; selfRenderView is not used.
     */
    public void renderAdContainer(ATNativeAdView view, View selfRenderView) {
        view.removeAllViews();
        view.addView(StandInAds.pretendView(view.getContext()),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        StandInAds.post(() -> {
            if (mListener != null) {
                mListener.onAdImpressed(view, mAdInfo);
            }
        });
    }
}
