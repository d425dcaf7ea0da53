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

    /** Releases the ad: it calls back no more. */
    public void destory() {
        mListener = null;
    }

    /**
     * One flag for every ad here; the real SDK answers for each ad.
     */
    public boolean isNativeExpress() {
        return !StandInAds.selfRender;
    }

    /**
     * An express ad draws itself into view; a self-render ad puts selfRenderView into view and
     * draws into it.
     */
    public void renderAdContainer(ATNativeAdView view, View selfRenderView) {
        view.removeAllViews();
        ViewGroup target = view;
        if (!isNativeExpress()) {
            view.addView(selfRenderView);
            target = (ViewGroup) selfRenderView;
        }
        target.addView(StandInAds.pretendView(view.getContext()),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        StandInAds.post(() -> {
            if (mListener != null) {
                mListener.onAdImpressed(view, mAdInfo);
            }
        });
    }
}
