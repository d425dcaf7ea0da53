/*
 * Shows rewarded videos from a comma-separated list of TopOn placements that the SDK's auto-load
 * mode keeps filled: the constructor registers all placements once, and loadAd and onUpdate do
 * nothing. Readiness is computed on demand by scanning every placement and picking the ready one
 * with the highest ecpm, which showRewardAd shows and getAdStatus reports. The same object is both
 * load listener and playback listener; its callbacks report actions through ToponAdProvider and
 * forward events to ADManager under the placement id of the ad involved. adPosTag and ts are
 * shared across all placements, and uuidMap keeps one report id per placement from its last load
 * to its show and click.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoEventListener;
import com.anythink.rewardvideo.api.ATRewardVideoAutoLoadListener;
import com.b.w.ep.ad.ActionType;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.StrUtils;
import com.obravan.sdk.common.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/***
 * 激励视频广告管理
 *
 */
 public class ToponRewardAutoAdProvider extends ATRewardVideoAutoEventListener implements IToponRewardAdProvider, ATRewardVideoAutoLoadListener {
    private static final String TAG = "ENJOY_AD";
    private final GameActivity _activity;
    /**
     * Split on commas without trimming; "a,b" gives two ids, and an empty rawId gives one empty
     * id.
     */
    private final String[] _adIds;
    private Integer adPosTag = null;// 广告位
    /**
     * Shared by every placement, so cost is the time since the previous reported action of any
     * placement.
     */
    private long ts = System.currentTimeMillis();// Timestamp for cost statistics
    /**
     * Maps a placement id to the uuid of its latest load, so later show and click reports join
     * that load.
     */
    private final Map<String, String> uuidMap = new HashMap<>();

    /**
     * setLocalExtra is called before init and again after each load.
     */
    ToponRewardAutoAdProvider(final GameActivity activity, final String rawId) {
        _activity = activity;
        _adIds = rawId.split(",");
        if (App.IS_DEBUG_MODE) {
            for (final String adId : _adIds) {
                Log.d(TAG, "Topon RewardAutoAd Initializing => " + adId);
            }
        }
        setLocalExtra();
        ATRewardVideoAutoAd.init(activity, _adIds, this);
    }

    @Override
    public int showRewardAd(JSONObject params) {
        // Election runs on the calling thread; null means no placement is ready and nothing is
        // shown.
        String adId = electAd();
        if (StrUtils.isEmpty(adId)) {
            Log.e(TAG, "Topon RewardAutoAd is not ready.");
            App.showToast("奖励视频加载失败，请稍后再试...", true);
            return 0;
        }

        // Clear last parameter.
        adPosTag = null;
        if (params != null) {
            try {
                adPosTag = params.getInt("adPosTag");
            } catch (Exception ex) {
                Log.e(TAG, "Topon RewardAutoAd showRewardVideoAd Param Error => " + params, ex);
            }
        }

        // Exceptions from show are only logged here.
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "Topon RewardAutoAd show => " + adId + " : " + adPosTag);
            try {
                // Start show.
                ATRewardVideoAutoAd.show(_activity, adId, ToponRewardAutoAdProvider.this);
            } catch (Exception ex) {
                Log.e(TAG, "Topon RewardAutoAd showRewardVideoAd Error => " + params, ex);
            }
        });
        // Returns 1 once the show is posted; the outcome arrives through the playback callbacks.
        return 1;
    }

    // 选择最优的一个已经加载成功的激励广告
    private String electAd() {
        // Keeps the ready placement with the strictly highest ecpm, so on a tie the earlier id
        // wins; starting at -1 lets a ready ad with ecpm 0 qualify. With a and b both ready at
        // 5.0, a is elected; with only b ready at 2.0, b is.
        String adId = null;
        double ecpm = -1;
        try {
            for (final String placementId : _adIds) {
                final ATAdStatusInfo atTopAdStatusInfo = ATRewardVideoAutoAd.checkAdStatus(placementId);
                Utils.debugLog(TAG, "Topon RewardAutoAd Electing Ad => " + placementId + " : " + atTopAdStatusInfo);
                if (atTopAdStatusInfo.isReady()) {
                    final ATAdInfo atAdInfo = atTopAdStatusInfo.getATTopAdInfo();
                    if (atAdInfo.getEcpm() > ecpm) {
                        ecpm = atAdInfo.getEcpm();
                        adId = placementId;
                        Utils.debugLog(TAG, "Topon RewardAutoAd Elected AdInfo => " + atAdInfo);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Topon RewardAutoAd ElectAd Error.", ex);
        }
        Utils.debugLog(TAG, "Topon RewardAutoAd Elected Ad => " + adId + " : " + ecpm);
        return adId;
    }


    // ============================
    // ATRewardVideoAutoLoadListener Start.
    // ============================
    @Override
    public void onRewardVideoAutoLoaded(String placementId) {
        // 广告加载成功
        Log.d(TAG, "Topon RewardAutoAd onRewardVideoAutoLoaded => " + placementId);
        // Extras are set again after every load, so a user id that was empty at construction is
        // applied once known.
        setLocalExtra();// Reset for new ad.
        if (App.IS_DEBUG_MODE) {
            getAdInfo();
        }

        // 上报
        final long cost = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        // Each load makes a new uuid for this placement, replacing the one in uuidMap.
        ToponAdProvider.reportAd(adPosTag, 400, ActionType.LOADED, getUUID(placementId, true), 1, cost, getAdInfo(placementId));
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_READY, ToponAdProvider.providerId, placementId, Reporter.getAdEventParams(adPosTag));
    }

    /**
     * Returns the placement's top ad info, or null when the SDK returns no status.
     */
    private ATAdInfo getAdInfo(final String placementId) {
        final ATAdStatusInfo atAdStatusInfo = ATRewardVideoAutoAd.checkAdStatus(placementId);
        return atAdStatusInfo == null ? null : atAdStatusInfo.getATTopAdInfo();
    }

    /**
     * An empty id gets the current time as a one-off id that is not stored. Otherwise isNew forces
     * a fresh uuid, while false reuses the stored one and creates it only if absent, as when a
     * show is reported for a placement whose load callback never ran.
     */
    private String getUUID(final String placementId, final boolean isNew) {
        if (StrUtils.isEmpty(placementId)) {
            return String.valueOf(System.currentTimeMillis());
        }
        String uuid = uuidMap.get(placementId);
        if (isNew || StrUtils.isEmpty(uuid)) {
            uuid = ToponAdProvider.genUUID();
            uuidMap.put(placementId, uuid);
        }
        return uuid;
    }


    @Override
    public void onRewardVideoAutoLoadFail(final String placementId, final AdError adError) {
        // 广告加载失败
        Log.e(TAG, "Topon RewardAutoAd onRewardVideoAutoLoadFail => " + placementId + " : " + adError);
        // 上报
        final long cost = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        // Failures are only reported: no event reaches ADManager and no state changes, since this
        // provider keeps no load state.
        ToponAdProvider.reportAd(adPosTag, 400, ActionType.LOADED, getUUID(placementId, true), ToponAdProvider.getErrorCode(adError, -1), cost, getAdInfo(placementId));
    }


    @Override
    public void onRewardedVideoAdPlayStart(final ATAdInfo adInfo) {
        Log.d(TAG, "Topon RewardAutoAd onRewardedVideoAdPlayStart => " + adInfo);
        ToponAdProvider.reportKeyAd(400, adPosTag, adInfo);
        // 上报
        final long cost = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        // isNew false reuses the uuid from this placement's last load.
        ToponAdProvider.reportAd(adPosTag, 400, ActionType.SHOW, getUUID(adInfo.getTopOnPlacementId(), false), 1, cost, adInfo);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_SHOW, ToponAdProvider.providerId, adInfo.getTopOnPlacementId(), Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
        Log.d(TAG, "Topon RewardAutoAd onRewardedVideoAdPlayEnd => " + adInfo);
    }

    @Override
    public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
        Log.d(TAG, "Topon RewardAutoAd onRewardedVideoAdPlayClicked => " + adInfo);
        // 上报
        final long cost = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(adPosTag, 400, ActionType.CLICK, getUUID(adInfo.getTopOnPlacementId(), false), 1, cost, adInfo);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_CLICK, ToponAdProvider.providerId, adInfo.getTopOnPlacementId(), Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onRewardedVideoAdClosed(final ATAdInfo adInfo) {
        Log.d(TAG, "Topon RewardAutoAd onRewardedVideoAdClosed => " + adInfo);
        // 上报SDK关闭
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_CLOSE, ToponAdProvider.providerId, adInfo.getTopOnPlacementId(), Reporter.getAdEventParams(adPosTag));
        // 清除携带的广告位参数
        adPosTag = null;
    }

    @Override
    public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
        Log.e(TAG, "Topon RewardAutoAd onRewardedVideoAdPlayFailed => " + adError);
        // EVENT_CLOSE follows the error log, as on a normal close; adPosTag stays set until the
        // next show or close.
        ADManager.getInstance().logAdError(ADProvider.TYPE_REWARD, ToponAdProvider.providerId, adInfo.getTopOnPlacementId(), ADProvider.ERROR_PLAY, 66602, null);
        // The game waits for the close of the ad it asked to show.
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_CLOSE, ToponAdProvider.providerId, adInfo.getTopOnPlacementId(), Reporter.getAdEventParams(adPosTag));
    }

    @Override
    public void onReward(ATAdInfo adInfo) {
        Log.d(TAG, "Topon RewardAutoAd onReward => " + adInfo);
        // Here the reward event is sent from onReward itself, while ToponRewardAdProvider sends it
        // from its close callback.
        final int ecpm = ToponAdProvider.getEcpm(adInfo);
        if (App.IS_DEBUG_MODE) {
            App.showToast("RewardAd ECPM : " + ecpm, true);
            Log.d(TAG, "Topon RewardAutoAd onReward ECPM => " + ecpm);
        }
        // 上报激励广告结算
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_REWARD, ToponAdProvider.providerId, adInfo.getTopOnPlacementId(), Reporter.getAdEventParams(adPosTag, ecpm));
    }
    // ============================
    // ATRewardVideoAutoLoadListener End.
    // ============================

    @Override
    public JSONObject getAdInfo() {
        // Repeats electAd's scan but keeps the full ad info of the highest ready ecpm; ecpm is
        // then stored times 100 and truncated, so 3.5 becomes 350.
        double ecpm = -1;
        ATAdInfo atAdInfo = null;
        try {
            for (final String placementId : _adIds) {
                final ATAdStatusInfo atTopAdStatusInfo = ATRewardVideoAutoAd.checkAdStatus(placementId);
                Utils.debugLog(TAG, "Topon RewardAutoAd getAdInfo Electing Ad => " + placementId + " : " + atTopAdStatusInfo);
                if (atTopAdStatusInfo.isReady()) {
                    final ATAdInfo candidate = atTopAdStatusInfo.getATTopAdInfo();
                    if (candidate.getEcpm() > ecpm) {
                        ecpm = candidate.getEcpm();
                        atAdInfo = candidate;
                    }
                }
            }

            // No ready placement gives null; an exception in the scan is caught below and also
            // gives null.
            if (atAdInfo == null) {
                Log.d(TAG, "Topon RewardAutoAd getAdInfo => Not Ready.");
                return null;
            }

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("network_id", atAdInfo.getNetworkFirmId());
            jsonObject.put("placement_id", atAdInfo.getNetworkPlacementId());
            jsonObject.put("ecpm", (int) (atAdInfo.getEcpm() * 100));
            jsonObject.put("currency", atAdInfo.getCurrency());
            jsonObject.put("precision", atAdInfo.getEcpmPrecision());
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Topon RewardAutoAd getAdInfo => " + jsonObject);
            }
            return jsonObject;
        } catch (Exception ex) {
            Log.e(TAG, "Topon RewardAutoAd getAdInfo Error.", ex);
            return null;
        }
    }

    /**
     * Does nothing until the user id is known; the same map instance is given to each placement.
     */
    private void setLocalExtra() {
        if (StrUtils.isEmpty(GameActivity.s_uid)) {
            return;
        }
        final Map<String, Object> localParams = new HashMap<>();
        localParams.put("user_id", GameActivity.s_uid);
        for (final String placementId : _adIds) {
            // 设置玩家信息，不同ad无区别
            ATRewardVideoAutoAd.setLocalExtra(placementId, localParams);
        }
    }

    /**
     * Left empty: this provider keeps no local state to expire or reset.
     */
    @Override
    public void onUpdate() {
    }

    @Override
    public int getAdStatus() {
        // STATUS_READY when any placement is ready, else STATUS_LOADING; an error state is never
        // reported, and each call runs a full election scan.
        return StrUtils.isNotEmpty(electAd()) ? ADProvider.STATUS_READY : ADProvider.STATUS_LOADING;
    }

    @Override
    public int loadAd() {
        // Always 1 with no action, as loading is left to the auto mode set up in the constructor.
        return 1;
    }
}
