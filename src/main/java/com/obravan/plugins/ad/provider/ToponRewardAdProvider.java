/*
 * Wraps one TopOn rewarded-video placement behind the provider interface: the game calls loadAd,
 * showRewardAd, getAdStatus and onUpdate, and the SDK answers through the listener methods on this
 * same object. Load and show post their SDK work to the UI thread and return at once. Their
 * results arrive later through the callbacks, which update adStatus, send reports through
 * ToponAdProvider and forward events to ADManager. adPosTag, uuid and ts are shared by all calls:
 * uuid ties one load to its later reports, ts times the gap between reported actions, and adPosTag
 * carries the tag from show to the play, click and close events.
 */
package com.obravan.plugins.ad.provider;

import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.b.w.ep.ad.ActionType;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.StrUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/***
 * 激励视频广告提供者
 * for TopOn
 *
 */
 public class ToponRewardAdProvider implements IToponRewardAdProvider, ATRewardVideoListener {

    /**
     * Rewarded video provider for one TopOn placement, driven by a small state machine in
     * adStatus: loadAd moves it to Loading, the load callback to Ready, showRewardAd to Showing,
     * close or a failed play to 5, and load failures back to 1 or to 0 once the retry limit is
     * passed.
     */
    private static final String TAG = "ENJOY_AD";
    private final GameActivity _activity;
    private final String _rawId;
    private String mAdId = "";
    private ATRewardVideoAd mRewardVideoAd;
    private long adLoadTimestamp = 0;// 广告加载的时间
    private long failTimestamp = 0;// 失败的时间，重置
    /**
     * Number of failures since the last successful load or error reset; onFail compares it with
     * ToponAdProvider.AD_ERROR_MAX.
     */
    private int failCount = 0;
    private int adStatus = 1;// 广告状态 0.error, 1.uninitialized 2.Loading 3.Ready 4.Showing 5.closed/played
    private Integer adPosTag = null;// 广告位
    /**
     * A fresh value is made by each loadAd and passed to every reportAd until the next load, so
     * the load, loaded, show and click reports of one cycle share it.
     */
    private String uuid = null;
    /**
     * Each report sets cost to now minus ts and then resets ts, so cost is the time since the
     * previous reported action; a load at 1000 ms followed by a loaded callback at 1800 ms reports
     * 800.
     */
    private long ts = System.currentTimeMillis();// Timestamp for cost statistics

    /**
     * Only stores its arguments; the SDK ad object is created lazily by getRewardAd.
     */
    ToponRewardAdProvider(final GameActivity activity, final String rawId) {
        _activity = activity;
        _rawId = rawId;
    }

    // 未初始化或者ID已变更才重建视频广告
    private synchronized ATRewardVideoAd getRewardAd(final boolean keepAd) {
        // With keepAd set, an existing ad is reused even if the elected id has since changed, so
        // show and status checks use the ad that was actually loaded.
        if (keepAd && mRewardVideoAd != null) {
            return mRewardVideoAd;
        }

        // The elected id can change between calls, so it is compared with mAdId to decide whether
        // the held ad object still matches.
        final String adId = ToponAdProvider.electAdId(ADProvider.TYPE_REWARD, _rawId);
        // A new ad is built only when none exists or the elected id differs; mAdId is updated with
        // it, so later events are reported under the id actually in use.
        if (!adId.equals(mAdId) || mRewardVideoAd == null) {
            mRewardVideoAd = new ATRewardVideoAd(_activity, adId);
            mRewardVideoAd.setAdListener(this);
            mAdId = adId;
        }
        return mRewardVideoAd;
    }

    @Override
    public int loadAd() {
        // Cleared at load time, so the load report normally carries a null tag until showRewardAd
        // sets it again.
        adPosTag = null;
        // A repeated call while a load is pending returns 2 and starts nothing, keeping one
        // outstanding SDK load per provider.
        if (adStatus == 2/*Loading*/) {
            Log.w(TAG, "Topon RewardAd is in Loading");
            return 2;
        }

        // Set on the calling thread before the UI-thread task runs, so a call arriving in between
        // is already refused by the check above.
        adStatus = 2;

        uuid = ToponAdProvider.genUUID();
        // Any exception inside the task goes through onFail, which moves adStatus off Loading so
        // later loads are not blocked.
        _activity.runOnUiThread(() -> {
            try {
                // Passing false lets a newly elected id replace the ad object before loading.
                final ATRewardVideoAd rewardAd = getRewardAd(false);

                Log.d(TAG, "Topon RewardAd Loading Ad => " + mAdId);
                // The user id is attached only when known; otherwise the ad loads without local
                // extras.
                if (StrUtils.isNotEmpty(GameActivity.s_uid)) {
                    final Map<String, Object> localParams = new HashMap<>();
                    localParams.put("user_id", GameActivity.s_uid);
                    rewardAd.setLocalExtra(localParams);
                }

                // Start load.
                rewardAd.load();

                // Report loading.
                final long cost = System.currentTimeMillis() - ts;
                ts = System.currentTimeMillis();
                ToponAdProvider.reportAd(adPosTag, 400, ActionType.LOAD, uuid, 1, cost, null);

                // Recorded after load() returns; onUpdate measures expiry from here, and the
                // callbacks log load duration against it.
                adLoadTimestamp = System.currentTimeMillis();

            } catch (Exception ex) {
                Log.e(TAG, "Topon RewardAd loadRewardVideoAd Error.", ex);
                onFail();
            }
        });
        // Returns 1 as soon as the task is posted; success or failure is known only from the
        // listener callbacks.
        return 1;
    }

    /**
     * Polled by the caller; it changes state only through two timeouts.
     */
    @Override
    public void onUpdate() {
        // OnReady Expired => Loading.
        if (adStatus == 3 /*Ready*/ && System.currentTimeMillis() - adLoadTimestamp > ToponAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "Topon RewardAd Load Expired : " + (System.currentTimeMillis() - adLoadTimestamp) + " > " + ToponAdProvider.AD_EXPIRE_MS);
            // An expired Ready ad drops back to uninitialized so it can be loaded again; the ad
            // object is kept for reuse by getRewardAd(false).
            adStatus = 1;
            return;
        }

        // OnFail Reset
        if (adStatus == 0 && System.currentTimeMillis() - failTimestamp > ToponAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "Topon RewardAd Error Reset => " + (System.currentTimeMillis() - failTimestamp) / 1000 + " > " + ToponAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000);
            // The counter is cleared as well, so after the reset a single failure no longer
            // disables the provider at once.
            failCount = 0;
            adStatus = 1;// Init.
        }
    }

    private void onFail() {
        onFail(null, null);
    }

    /**
     * If AD_ERROR_MAX were 3, failures one to three set status 1 so loading can be retried, and
     * the fourth sets 0 until onUpdate's reset interval has passed.
     */
    private void onFail(final Integer errorCode, final String errorMsg) {
        Log.e(TAG, "Topon RewardAd onFail => " + failCount + " : " + errorCode + " : " + errorMsg);

        failCount++;
        failTimestamp = System.currentTimeMillis();
        if (failCount > ToponAdProvider.AD_ERROR_MAX) {
            adStatus = 0;
            Log.e(TAG, "Topon RewardAd Fail Retry exceed max limit  => " + ToponAdProvider.AD_ERROR_MAX + ", disabled for " + ToponAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000 + " seconds");
        } else {
            adStatus = 1;
        }
        // Report Error to App Server.
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_FAIL, ToponAdProvider.providerId, mAdId, Reporter.getAdEventParams(adPosTag, errorCode, errorMsg));
        // Dropped after the failure event so it does not carry into the next load or show.
        adPosTag = null;
    }

    @Override
    public int showRewardAd(JSONObject params) {
        // Only Ready allows a show; in any other state the player sees a toast and 0 is returned
        // without touching the SDK.
        if (adStatus != 3/*Ready*/) {
            Log.e(TAG, "Topon RewardAd is not ready.");
            App.showToast("奖励视频加载失败，请稍后再试...", true);
            return 0;
        }

        // Set before the UI task so a second call is refused at once; Showing is left only through
        // the close or play-failed callbacks, or onFail.
        adStatus = 4;// => SHOW会回调OnClose

        // Clear last parameter.
        adPosTag = null;
        if (params != null) {
            try {
                // A missing or non-integer adPosTag is logged and leaves the tag null; the show
                // still goes ahead.
                adPosTag = params.getInt("adPosTag");
            } catch (Exception ex) {
                Log.e(TAG, "Topon RewardAd showRewardVideoAd Param Error => " + params, ex);
            }
        }

        // getRewardAd(true) shows the object that was loaded, even if the elected id has changed
        // since.
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "Topon RewardAd showRewardVideoAd => " + adPosTag);
            try {
                // Start show.
                getRewardAd(true).show(_activity);
            } catch (Exception ex) {
                Log.e(TAG, "Topon RewardAd showRewardVideoAd Error => " + params, ex);
                onFail();
            }
        });

        return 1;
    }

    // ========= Reward ATRewardVideoListener

    // 广告缓存成功，可以调用show()进行广告展示
    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d(TAG, "Topon RewardAd onRewardVideoAdLoad in " + (System.currentTimeMillis() - adLoadTimestamp) + " ms");
        // A successful load clears the failure streak, so only consecutive failures count toward
        // the limit.
        failCount = 0;
        adStatus = 3; // 加载完成
        if (App.IS_DEBUG_MODE) {
            // In debug mode getAdInfo only logs the top ad's details; its result is ignored.
            getAdInfo();
        }

        // 上报
        final long cost = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(adPosTag, 400, ActionType.LOADED, uuid, 1, cost, null);
        // The ready event is sent under mAdId, the id chosen by the latest getRewardAd(false).
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_READY, ToponAdProvider.providerId, mAdId, Reporter.getAdEventParams(adPosTag));
    }

    // 广告加载失败，回调说明加载失败的原因
    @Override
    public void onRewardedVideoAdFailed(AdError adError) {
        Log.e(TAG, "Topon RewardAd onRewardedVideoAdFailed in " + (System.currentTimeMillis() - adLoadTimestamp) + " ms => " + adError + " : " + adError.getFullErrorInfo());
        // 上报
        final long cost = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        // The LOADED action is reported with the result of ToponAdProvider.getErrorCode, given -1
        // as fallback, in place of the success value 1.
        ToponAdProvider.reportAd(adPosTag, 400, ActionType.LOADED, uuid, ToponAdProvider.getErrorCode(adError, -1), cost, null);

        onFail(1, adError.getCode());
    }

    // 广告开始播放,参数说明广告基本信息
    @Override
    public void onRewardedVideoAdPlayStart(final ATAdInfo adInfo) {
        Log.d(TAG, "Topon RewardAd onRewardedVideoAdPlayStart => " + adInfo);
        ToponAdProvider.reportKeyAd(400, adPosTag, adInfo);
        // 上报
        final long cost = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        // Uses the uuid of the last loadAd, linking this show report to that load.
        ToponAdProvider.reportAd(adPosTag, 400, ActionType.SHOW, uuid, 1, cost, adInfo);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_SHOW, ToponAdProvider.providerId, mAdId, Reporter.getAdEventParams(adPosTag));
    }

    // 广告停止播放，参数说明广告基本信息
    @Override
    public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
        Log.d(TAG, "Topon RewardAd onRewardedVideoAdPlayEnd => " + adInfo);
    }

    // 广告被点击，参数说明广告基本信息
    @Override
    public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
        Log.d(TAG, "Topon RewardAd onRewardedVideoAdPlayClicked => " + adInfo);
        // 上报
        final long cost = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(adPosTag, 400, ActionType.CLICK, uuid, 1, cost, adInfo);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_CLICK, ToponAdProvider.providerId, mAdId, Reporter.getAdEventParams(adPosTag));
    }

    // 广告被关闭，参数说明广告基本信息
    @Override
    public void onRewardedVideoAdClosed(final ATAdInfo adInfo) {
        // The reward event is sent from this close callback, not from onReward, so it goes out on
        // each close, ahead of the close event.
        Log.d(TAG, "Topon RewardAd onRewardedVideoAdClosed => " + adInfo);

        // getEcpm turns the closing ad's info into the integer ecpm shown in debug mode and sent
        // with the reward event.
        final int ecpm = ToponAdProvider.getEcpm(adInfo);
        if (App.IS_DEBUG_MODE) {
            App.showToast("RewardAd ECPM : " + ecpm, true);
            Log.d(TAG, "Topon RewardAd onReward ECPM => " + ecpm);
        }

        // The play count is increased under the id currently held in mAdId.
        ToponAdProvider.incAdCount(mAdId);

        // 上报激励广告结算
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_REWARD, ToponAdProvider.providerId, mAdId, Reporter.getAdEventParams(adPosTag, ecpm));
        // 上报SDK关闭
        adStatus = 5;// 关闭广告
        // Status 5 is neither Ready nor Loading, so a show is refused and the next loadAd is
        // accepted.
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_CLOSE, ToponAdProvider.providerId, mAdId, Reporter.getAdEventParams(adPosTag));
        // 清除携带的广告位参数
        adPosTag = null;
    }

    // 广告播放失败
    @Override
    public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
        Log.e(TAG, "Topon RewardAd onRewardedVideoAdPlayFailed => " + adError);
        // As on a close, status becomes 5 and EVENT_CLOSE is sent, but with no reward event and no
        // play-count increase.
        adStatus = 5;
        ADManager.getInstance().logAdError(ADProvider.TYPE_REWARD, ToponAdProvider.providerId, mAdId, ADProvider.ERROR_PLAY, 66602, null);
        // The game waits for the close of the ad it asked to show.
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_REWARD, ADProvider.EVENT_CLOSE, ToponAdProvider.providerId, mAdId, Reporter.getAdEventParams(adPosTag));
    }

    // 广告奖励验证回调，参数说明广告基本信息
    @Override
    public void onReward(ATAdInfo adInfo) {
        Log.d(TAG, "Topon RewardAd onReward => " + adInfo);
    }

    @Override
    public JSONObject getAdInfo() {
        try {
            // Init only.
            final ATAdStatusInfo adStatusInfo = getRewardAd(true).checkAdStatus();
            if (!adStatusInfo.isReady()) {
                Log.d(TAG, "Topon RewardAd getAdInfo => Not Ready.");
                return null;
            }

            final ATAdInfo adInfo = adStatusInfo.getATTopAdInfo();
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("network_id", adInfo.getNetworkFirmId());
            jsonObject.put("placement_id", adInfo.getNetworkPlacementId());
            // ecpm is scaled by 100 and truncated toward zero, so 3.5 becomes 350.
            jsonObject.put("ecpm", (int) (adInfo.getEcpm() * 100));
            jsonObject.put("currency", adInfo.getCurrency());
            jsonObject.put("precision", adInfo.getEcpmPrecision());
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Topon RewardAd getAdInfo => " + jsonObject);
            }
            return jsonObject;
        } catch (Exception ex) {
            // Any SDK or JSON error is logged and gives null, the same result as not ready.
            Log.e(TAG, "Topon RewardAd getAdInfo Error.", ex);
            return null;
        }
    }

    @Override
    public int getAdStatus() {
        // Returns the raw state code 0 to 5 listed on adStatus.
        return adStatus;
    }
}
