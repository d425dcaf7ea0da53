/*
 * Contract for a rewarded-ad provider: load, periodic update, show with options, ad info, status.
 */
package com.obravan.plugins.ad.provider;

import org.json.JSONObject;

public interface IToponRewardAdProvider {
    int loadAd();

    void onUpdate();

    int showRewardAd(JSONObject jsonObject);

    JSONObject getAdInfo();

    int getAdStatus();
}
