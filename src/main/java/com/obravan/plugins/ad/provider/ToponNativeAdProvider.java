/*
 * Loads and displays native ads from the AnyThink (TopOn) SDK for the game, scaling a design-sized
 * slot to the screen and drawing it in an overlay above the activity's frame layout. An integer
 * state moves from idle to loading through the SDK callbacks, then to loaded, showing and closed,
 * with a failure path that backs off after repeated errors. The game calls loadAd, waits for the
 * ready event, then calls showNativeAd, which builds the overlay and asks the SDK to render into
 * it. The impression, click and close callbacks feed both a timing report and ADManager events.
 * Work that touches views is posted to the UI thread, while state flags are set on the calling
 * thread first.
 */
package com.obravan.plugins.ad.provider;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeEventListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.NativeAd;
import com.b.w.ep.ad.ActionType;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.mzc.R;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance serves one ad unit id and acts as its own network and event listener, so every SDK
 * callback lands on this object and shares its state fields.
 */
public class ToponNativeAdProvider implements ATNativeNetworkListener, ATNativeEventListener {
    private static final String TAG = "ENJOY_AD";
    private final GameActivity _activity;
    private final String _adId;
    private final int _adWidthDesign;
    private final int _adHeightDesign;
    /**
     * Screen height divided by the game's design height, so that design units times _scale give
     * pixels; it also sizes the flag, hint and close images.
     */
    private final float _scale;
    /**
     * Rounded up so a fractional pixel is never lost: with a scale of 1.5, a design width of 301
     * gives ceil(451.5) = 452.
     */
    private final int _adWidth;
    private final int _adHeight;

    private final ATNative mAdNative;

    /**
     * The ad currently held; it is kept after expiry or close and is released only when the next
     * load replaces it.
     */
    private NativeAd mNativeAd = null;
    /**
     * Set once the request has been sent, so onUpdate measures expiry from the request, not from
     * the loaded callback.
     */
    private long adLoadTimestamp = 0L;
    /**
     * Time of the latest failure; failCount counts failures since the last successful load or
     * error reset.
     */
    private long failTimestamp = 0L;
    private int failCount = 0;

    // 0 = error, 1 = idle, 2 = loading, 3 = loaded, 4 = showing, 5 = closed
    private int adStatus = 1;

    /**
     * Id shared by the load, loaded, show and click reports of one load cycle, so they can be
     * matched.
     */
    private String uuid = null;
    /**
     * Time of the previous report; each report sends the milliseconds since it and then resets it,
     * so consume is the gap between events.
     */
    private long ts = System.currentTimeMillis();

    /**
     * Overlay created lazily by getAdLayout and reused for every show.
     */
    private RelativeLayout _adLayout = null;

    ToponNativeAdProvider(GameActivity activity, String adId, int adWidthDesign, int adHeightDesign) {
        this._activity = activity;
        this._adId = adId;
        this._adWidthDesign = adWidthDesign;
        this._adHeightDesign = adHeightDesign;
        this._scale = BaseUtils.getScreenSize(activity).y / (float) ADManager.GAME_DESIGN_HEIGHT;
        this._adWidth = (int) Math.ceil(_adWidthDesign * _scale);
        this._adHeight = (int) Math.ceil(_adHeightDesign * _scale);

        mAdNative = new ATNative(activity, _adId, this);
    }

    /**
     * Returns 2 when a load is already running and 1 once a request has been posted; only state 2
     * is refused here.
     */
    int loadAd() {
        if (adStatus == 2) {
            Log.w(TAG, "Topon NativeAd is in Loading.");
            return 2;
        }

        // Set before the request is posted to the UI thread, so a second call arriving before the
        // runnable runs still sees the loading state.
        adStatus = 2;

        uuid = ToponAdProvider.genUUID();

        _activity.runOnUiThread(() -> {
            Log.d(TAG, "Topon NativeAd Loading Ad => " + _adId);

            try {
                Map<String, Object> map = new HashMap<>();
                // The SDK receives the scaled pixel size, while getNativeAdSize reports the
                // unscaled design size.
                map.put("key_width", _adWidth);
                map.put("key_height", _adHeight);
                map.put("tt_image_height", 0);
                map.put("gdtad_height", -2);
                mAdNative.setLocalExtra(map);
                mAdNative.makeAdRequest();

                long now = System.currentTimeMillis();
                long consume = now - ts;
                ts = System.currentTimeMillis();
                ToponAdProvider.reportAd(1, 500, ActionType.LOAD, uuid, 1, consume, null);

                adLoadTimestamp = System.currentTimeMillis();
            } catch (Exception ex) {
                Log.e(TAG, "Topon NativeAd loadNativeExpressAd Error => " + ex, ex);
                // A throw while building the request counts as a failure, which also takes the
                // state out of loading.
                onFail();
            }
        });

        return 1;
    }

    /**
     * Expiry only returns the state to idle so a new load is allowed; the stale mNativeAd stays
     * until a later load replaces it.
     */
    void onUpdate() {
        // 广告超时，则丢弃
        if (adStatus == 3 &&
                (System.currentTimeMillis() - adLoadTimestamp) > ToponAdProvider.AD_EXPIRE_MS) {
            Log.w(TAG, "Topon NativeAd Load Expired : " + (System.currentTimeMillis() - adLoadTimestamp) + " > " + ToponAdProvider.AD_EXPIRE_MS);
            adStatus = 1;
        } else if (adStatus == 0 && (System.currentTimeMillis() - failTimestamp) > ToponAdProvider.AD_ERROR_RESET_INTERVAL_MS) {
            Log.w(TAG, "Topon NativeAd Error Reset => " + (System.currentTimeMillis() - failTimestamp) / 1000 + " > " + (ToponAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000));
            // 重置错误状态
            failCount = 0;
            adStatus = 1;
        }
    }

    private void onFail() {
        onFail(null, null);
    }

    /**
     * With AD_ERROR_MAX of N, failures 1 to N leave the provider idle for a retry, and failure N+1
     * puts it into the error state.
     */
    private void onFail(Integer errorCode, String errorMsg) {
        Log.e(TAG, "Topon NativeAd onFail => " + failCount + " : " + errorCode + " : " + errorMsg);

        failCount++;
        // 连错后，一段时间内不再请求
        failTimestamp = System.currentTimeMillis();
        if (failCount > ToponAdProvider.AD_ERROR_MAX) {
            adStatus = 0;
            Log.e(TAG, "Topon NativeAd Fail Retry exceed max limit  => " + ToponAdProvider.AD_ERROR_MAX + ", disabled for " + ToponAdProvider.AD_ERROR_RESET_INTERVAL_MS / 1000 + " seconds");
        } else {
            adStatus = 1;
        }

        ADManager.getInstance().onAdEvent(ADProvider.TYPE_NATIVE, ADProvider.EVENT_FAIL, ToponAdProvider.providerId, _adId, Reporter.getAdEventParams(errorCode, errorMsg));
    }

    /**
     * mode 1 or 3 adds the click hint and mode 2 or 3 adds the close button; (x, y) is the anchor
     * point given by position, measured from the left and bottom edges.
     */
    int showNativeAd(int mode, int position, int x, int y, int width, int height, int uniqueId) {
        if (adStatus != 3) {
            Log.e(TAG, "Topon NativeAd is not ready.");
            return 0;
        }

        // Mark the ad as being shown
        adStatus = 4;

        _activity.runOnUiThread(() -> {
            Log.d(TAG, "Topon NativeAd showNativeAd.");
            try {
                // Events are attached to the ad being shown, so its impression and click callbacks
                // come back to this object.
                mNativeAd.setNativeEventListener(this);
                ATNativeAdView atNativeAdView = new ATNativeAdView(_activity);
                // Running on the UI thread here, the clearAdLayout call inside getAdContainer
                // takes effect at once, before the new views are added.
                RelativeLayout adContainer = getAdContainer(mode, position, x, y, width, height, uniqueId);
                adContainer.addView(atNativeAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (mNativeAd.isNativeExpress()) {
                    Log.d(TAG, "Topon NativeAd showNativeAd => isNativeExpress.");
                    // An express ad draws itself. A self-render ad is also given a content
                    // layout of its own to render into, inside the ad view.
                    mNativeAd.renderAdContainer(atNativeAdView, null);
                } else { //self render view
                    Log.d(TAG, "Topon NativeAd showNativeAd => isSelfRender.");
                    mNativeAd.renderAdContainer(atNativeAdView, _activity.getLayoutInflater().inflate(R.layout.enjoy_topon_native_ad_layout, atNativeAdView, false));
                }
            } catch (Exception ex) {
                Log.e(TAG, "Topon NativeAd render Error => " + ex, ex);
                onFail();
            }
        });
        return 1;
    }

    /**
     * Fires the close event and sets the closed state only if the overlay was visible; it returns
     * 1 either way, and a new load is needed before another show.
     */
    int closeNativeAd() {
        Log.d(TAG, "Topon NativeAd closeNativeAd.");
        if (clearAdLayout()) {
            adStatus = 5;
            ADManager.getInstance().onAdEvent(ADProvider.TYPE_NATIVE, ADProvider.EVENT_CLOSE, ToponAdProvider.providerId, _adId, null);
        }

        return 1;
    }

    /**
     * Builds the ad box and its decorations in the shared overlay, tags the overlay with uniqueId
     * for isAdVisible, and returns the content layout the ad view goes into.
     */
    private RelativeLayout getAdContainer(int mode, int position, int x, int y, int width, int height, int uniqueId) {
        clearAdLayout();

        RelativeLayout adLayout = getAdLayout(_activity);
        adLayout.removeAllViews();
        adLayout.setTag(uniqueId);

        RelativeLayout adContentLayout = (RelativeLayout) _activity.getLayoutInflater().inflate(R.layout.enjoy_topon_native_ad_layout, adLayout, false);
        adContentLayout.setBackgroundColor(Color.TRANSPARENT);
        // The box takes the caller's width and height as given; the design size is not applied
        // here.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(width, height);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // Convert the anchor point to the bottom-left corner
        switch (position) {
            case ADProvider.ALIGN_CENTER:
                x = x - width / 2;
                y = y - height / 2;
                break;
            case ADProvider.ALIGN_LEFT_TOP:
                y = y - height;
                break;
            case ADProvider.ALIGN_CENTER_TOP:
                x = x - width / 2;
                y = y - height;
                break;
            case ADProvider.ALIGN_RIGHT_TOP:
                x = x - width;
                y = y - height;
                break;
            case ADProvider.ALIGN_LEFT_CENTER:
                y = y - height / 2;
                break;
            case ADProvider.ALIGN_RIGHT_CENTER:
                x = x - width;
                y = y - height / 2;
                break;
            case ADProvider.ALIGN_RIGHT_BOTTOM:
                x = x - width;
                break;
            case ADProvider.ALIGN_CENTER_BOTTOM:
                x = x - width / 2;
                break;
            default:
                break;
        }

        // With the box aligned to the parent's bottom, the left margin is x and the bottom margin
        // is y; the top and right margins are unused.
        rl.setMargins(x, 0, 0, y);
        adContentLayout.setLayoutParams(rl);

        adLayout.addView(adContentLayout);

        // Add Flag
        ImageView imageView = new ImageView(_activity);
        imageView.setImageResource(R.drawable.enjoy_topon_ad_flag);
        RelativeLayout.LayoutParams flagRl = new RelativeLayout.LayoutParams((int) (70 * _scale), (int) (25 * _scale));
        flagRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The flag uses the same margins, so it sits at the box's bottom-left corner.
        flagRl.setMargins(x, 0, 0, y);
        imageView.setLayoutParams(flagRl);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        adLayout.addView(imageView);

        // Add Click Hint
        if (mode == 1 || mode == 3) {
            ImageView btnView = new ImageView(_activity);
            btnView.setImageResource(R.drawable.enjoy_topon_click_hint);
            RelativeLayout.LayoutParams btnRl = new RelativeLayout.LayoutParams((int) (120 * _scale), (int) (60 * _scale));
            btnRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Places the hint so its right edge is 15 scaled units inside the box's right edge and
            // it sits 20 scaled units above the box's bottom.
            btnRl.setMargins(x + width - (int) (135 * _scale), 0, 0, y + (int) (20 * _scale));
            btnView.setLayoutParams(btnRl);
            btnView.setScaleType(ImageView.ScaleType.FIT_XY);
            adLayout.addView(btnView);
        }

        // Add Close Button
        if (mode == 2 || mode == 3) {
            ImageView btnView = new ImageView(_activity);
            btnView.setImageResource(R.drawable.enjoy_topon_button_close);
            RelativeLayout.LayoutParams btnRl = new RelativeLayout.LayoutParams((int) (48 * _scale), (int) (48 * _scale));
            btnRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Puts the close button in the box's top-right corner: 48 scaled units in from the
            // right edge and 48 down from the top.
            btnRl.setMargins(x + width - (int) (48 * _scale), 0, 0, y + height - (int) (48 * _scale));
            btnView.setLayoutParams(btnRl);
            btnView.setScaleType(ImageView.ScaleType.FIT_XY);

            // Closing from the button takes the same path as a close called by the game, so the
            // close event is sent once while the overlay is visible.
            btnView.setOnClickListener(view -> closeNativeAd());
            adLayout.addView(btnView);
        }

        adLayout.setVisibility(View.VISIBLE);

        return adContentLayout;
    }

    /**
     * The overlay fills the screen, is transparent and starts hidden; it is added to the frame
     * layout only once.
     */
    private RelativeLayout getAdLayout(GameActivity activity) {
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(activity);
            _adLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            _adLayout.setBackgroundColor(Color.TRANSPARENT);
            _adLayout.setVisibility(View.GONE);
            activity.getFrameLayout().addView(_adLayout);
        }

        return _adLayout;
    }

    /**
     * Returns true for any shown ad when uniqueId is 0 or less or no tag is set; otherwise only
     * when the tag matches uniqueId.
     */
    boolean isAdVisible(int uniqueId) {
        if (_adLayout == null || _adLayout.getVisibility() != View.VISIBLE || _adLayout.getChildCount() <= 0) {
            return false;
        }

        if (uniqueId <= 0 || _adLayout.getTag() == null) {
            return true;
        }

        try {
            return ((Integer) _adLayout.getTag()) == uniqueId;
        } catch (Exception ex) {
            Log.e(TAG, "Topon NativeAd isAdVisible Error => " + ex, ex);
        }

        // A tag that is not an Integer lands here, so the ad is reported as visible.
        return true;
    }

    /**
     * Visibility is read now, while the views are cleared on the UI thread, so the result tells
     * whether an ad was on screen when called.
     */
    private boolean clearAdLayout() {
        if (_adLayout == null) {
            return false;
        }

        boolean visible = _adLayout.getVisibility() == View.VISIBLE;
        _activity.runOnUiThread(() -> {
            try {
                _adLayout.removeAllViews();
                _adLayout.setTag(null);
                _adLayout.setVisibility(View.GONE);
            } catch (Exception ex) {
                Log.e(TAG, "Topon NativeAd clearAdLayout Error => " + ex, ex);
            }
        });

        return visible;
    }

    /**
     * Design units, not pixels: a 600x300 design slot returns "600,300".
     */
    String getNativeAdSize() {
        return _adWidthDesign + "," + _adHeightDesign;
    }

    @Override
    public void onNativeAdLoadFail(AdError adError) {
        Log.d(TAG, "Topon NativeAd onNativeAdLoadFail => " + adError);

        clearAdLayout();
        // The SDK's code is passed as the message text, with 1 as the error code.
        onFail(1, adError.getCode());

        long now = System.currentTimeMillis();
        long consume = now - ts;
        ts = System.currentTimeMillis();
        // The load report uses the SDK's error code, or -1 if getErrorCode finds none.
        ToponAdProvider.reportAd(1, 500, ActionType.LOADED, uuid, ToponAdProvider.getErrorCode(adError, -1), consume, null);
    }

    @Override
    public void onNativeAdLoaded() {
        Log.d(TAG, "Topon NativeAd onNativeAdLoaded");

        // Get Native Ad; the one it replaces is released.
        if (mNativeAd != null) {
            mNativeAd.destory();
        }
        mNativeAd = mAdNative.getNativeAd();
        // A loaded callback with no ad counts as a failure, like a load error.
        if (mNativeAd == null) {
            Log.w(TAG, "Topon NativeAd No Ad");
            clearAdLayout();
            onFail();
            return;
        }

        // A successful load clears the failure count, so later errors start a new run toward
        // AD_ERROR_MAX.
        failCount = 0;
        adStatus = 3;

        long now = System.currentTimeMillis();
        long consume = now - ts;
        ts = System.currentTimeMillis();

        ToponAdProvider.reportAd(1, 500, ActionType.LOADED, uuid, 1, consume, null);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_NATIVE, ADProvider.EVENT_READY, ToponAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdImpressed(ATNativeAdView view, ATAdInfo entity) {
        Log.d(TAG, "Topon NativeAd onAdImpressed => " + entity);
        // The eCPM found here is sent with the show event; the SDK info goes with the report.
        int ecpm = ToponAdProvider.getEcpm(entity);
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "Topon NativeAd onAdImpressed => " + ecpm);
        }
        long now = System.currentTimeMillis();
        long consume = now - ts;
        ts = System.currentTimeMillis();

        ToponAdProvider.reportAd(1, 500, ActionType.SHOW, uuid, 1, consume, entity);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_NATIVE, ADProvider.EVENT_SHOW, ToponAdProvider.providerId, _adId, Reporter.getAdEventParams(1, ecpm));
    }

    @Override
    public void onAdClicked(ATNativeAdView view, ATAdInfo entity) {
        Log.d(TAG, "Topon NativeAd onAdClicked => " + entity);

        long now = System.currentTimeMillis();
        long consume = now - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(1, 500, ActionType.CLICK, uuid, 1, consume, entity);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_NATIVE, ADProvider.EVENT_CLICK, ToponAdProvider.providerId, _adId, null);
    }

    @Override
    public void onAdVideoStart(ATNativeAdView view) {
        Log.d(TAG, "Topon NativeAd onAdVideoStart");
    }

    @Override
    public void onAdVideoEnd(ATNativeAdView view) {
        Log.d(TAG, "Topon NativeAd onAdVideoEnd");
    }

    @Override
    public void onAdVideoProgress(ATNativeAdView view, int progress) {
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "Topon NativeAd onAdVideoProgress => " + progress);
        }
    }

    /**
     * Values follow the state legend on the adStatus field.
     */
    int getAdStatus() {
        return adStatus;
    }
}
