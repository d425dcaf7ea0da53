package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.StandInAds;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the TopOn SDK's ATRewardVideoAutoAd: not the real SDK; every placement given to
 * init loads by itself (onRewardVideoAutoLoaded), a show plays a pretend video (play start, reward,
 * play end, closed) and the placement then loads again.
 */
public class ATRewardVideoAutoAd {
    private static final Map<String, ATAdInfo> READY = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> LOCAL_EXTRA = new ConcurrentHashMap<>();
    private static ATRewardVideoAutoLoadListener sLoadListener;

    public static void init(Context context, String[] placementIds, ATRewardVideoAutoLoadListener listener) {
        sLoadListener = listener;
        for (String placementId : placementIds) {
            autoLoad(placementId);
        }
    }

    /**
     * Never answers onRewardVideoAutoLoadFail, unlike the real SDK; StandInAds.failNext does not
     * reach it.
     */
    private static void autoLoad(String placementId) {
        Log.d("ENJOY_AD", "ATRewardVideoAutoAd (stand-in) load => " + placementId + " : " + LOCAL_EXTRA.get(placementId));
        StandInAds.post(() -> {
            READY.put(placementId, StandInAds.adInfo(placementId));
            sLoadListener.onRewardVideoAutoLoaded(placementId);
        });
    }

    public static ATAdStatusInfo checkAdStatus(String placementId) {
        ATAdInfo info = READY.get(placementId);
        return new ATAdStatusInfo(info != null, info);
    }

    /**
     * Extra values (e.g. "user_id") passed on with the placement's next load.
     */
    public static void setLocalExtra(String placementId, Map<String, Object> localExtra) {
        LOCAL_EXTRA.put(placementId, localExtra);
    }

    public static void show(Activity activity, String placementId, ATRewardVideoAutoEventListener listener) {
        final ATAdInfo info = READY.remove(placementId);
        if (info == null) {
            Log.w("ENJOY_AD", "ATRewardVideoAutoAd (stand-in) show => no ad ready: " + placementId);
            return;
        }
        StandInAds.post(() -> listener.onRewardedVideoAdPlayStart(info));
        StandInAds.postPlayed(() -> {
            listener.onReward(info);
            listener.onRewardedVideoAdPlayEnd(info);
            listener.onRewardedVideoAdClosed(info);
            autoLoad(placementId);
        });
    }
}
