package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StandInAds;

import java.util.Map;

/**
 * Stand-in for the TopOn SDK's ATRewardVideoAd: not the real SDK; a load answers loaded, a show
 * plays a pretend video (play start, reward, play end, closed) and uses the loaded ad up; a
 * failure a test asked for (StandInAds.failNext) answers failed / play failed instead.
 */
public class ATRewardVideoAd {
    private final String mPlacementId;
    private ATRewardVideoListener mListener;
    private Map<String, Object> mLocalExtra;
    private volatile ATAdInfo mReady;

    public ATRewardVideoAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        mListener = listener;
    }

    /**
     * Extra values (e.g. "user_id") the SDK passes on with the next load.
     */
    public void setLocalExtra(Map<String, Object> localExtra) {
        mLocalExtra = localExtra;
    }

    public void load() {
        Log.d("ENJOY_AD", "ATRewardVideoAd (stand-in) load => " + mPlacementId + " : " + mLocalExtra);
        final AdError error = StandInAds.takeFailure(mPlacementId);
        StandInAds.post(() -> {
            if (error != null) {
                mListener.onRewardedVideoAdFailed(error);
                return;
            }
            mReady = StandInAds.adInfo(mPlacementId);
            mListener.onRewardedVideoAdLoaded();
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
            Log.w("ENJOY_AD", "ATRewardVideoAd (stand-in) show => no ad ready: " + mPlacementId);
            return;
        }
        final AdError error = StandInAds.takeFailure(mPlacementId);
        if (error != null) {
            StandInAds.post(() -> mListener.onRewardedVideoAdPlayFailed(error, info));
            return;
        }
        StandInAds.post(() -> mListener.onRewardedVideoAdPlayStart(info));
        StandInAds.postPlayed(() -> {
            mListener.onReward(info);
            mListener.onRewardedVideoAdPlayEnd(info);
            mListener.onRewardedVideoAdClosed(info);
        });
    }
}
