package com.anythink.banner.api;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.api.StandInAds;

/**
 * Stand-in for the TopOn SDK's ATBannerView: not the real SDK; a load fills the view with a plain
 * coloured pretend banner, then answers onBannerLoaded and onBannerShow on the main thread.
 */
public class ATBannerView extends FrameLayout {
    private String mPlacementId;
    private ATBannerListener mListener;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        mListener = listener;
    }

    /**
     * Never answers onBannerFailed, unlike the real SDK after a failed load.
     */
    public void loadAd() {
        StandInAds.post(() -> {
            // destroyed in the meantime
            if (mListener == null) return;
            removeAllViews();
            addView(StandInAds.pretendView(getContext()),
                    new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mListener.onBannerLoaded();
            if (mListener != null) {
                mListener.onBannerShow(StandInAds.adInfo(mPlacementId));
            }
        });
    }

    /**
     * Removes the banner; no callback follows.
     */
    public void destroy() {
        mListener = null;
        removeAllViews();
    }
}
