package com.anythink.rewardvideo.api;

import com.anythink.core.api.AdError;

/**
 * Stand-in for the TopOn SDK's ATRewardVideoAutoLoadListener: not the real SDK.
 */
public interface ATRewardVideoAutoLoadListener {
    void onRewardVideoAutoLoaded(String placementId);

    void onRewardVideoAutoLoadFail(String placementId, AdError adError);
}
