/*
 * Shows a banner in a full-screen transparent overlay added once to the activity's frame layout
 * and reused for every show. The banner is placed by an anchor point and an alignment, with an
 * optional hint image and an optional close button. There is no separate preload: showBannerAd
 * rebuilds the overlay on the UI thread, creates a fresh ATBannerView and loads it there. The
 * listener callbacks then report each step, with the time elapsed since the previous step, and
 * forward events to ADManager. clearAdLayout tears everything down. closeBannerAd, the close
 * button and load failures all lead to it.
 */
package com.obravan.plugins.ad.provider;

import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.b.w.ep.ad.ActionType;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.mzc.R;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.ADProvider;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;

public class ToponBannerAdProvider implements ATBannerListener {
    private static final String TAG = "ENJOY_AD";

    private final GameActivity _activity;
    private final String _adId;
    private final int _adWidthDesign;
    private final int _adHeightDesign;

    /**
     * Current banner view; a new one is made on each show, and clearAdLayout destroys it and sets
     * it back to null.
     */
    private ATBannerView mBannerView;

    /**
     * Set again on each show and sent with every report until the next show, so one banner's LOAD,
     * LOADED, SHOW and CLICK reports share an id.
     */
    private String uuid = null;
    /**
     * Time of the previous reported step; each report sends now minus ts, then resets it. The
     * first LOAD report therefore measures time since construction.
     */
    private long ts = System.currentTimeMillis();

    /**
     * The design width and height are only returned by getBannerAdSize; the on-screen size comes
     * from showBannerAd's arguments.
     */
    ToponBannerAdProvider(GameActivity activity, String adId, int adWidthDesign, int adHeightDesign) {
        _activity = activity;
        _adId = adId;
        _adWidthDesign = adWidthDesign;
        _adHeightDesign = adHeightDesign;
    }

    /**
     * Always returns 1, because the banner is only loaded inside showBannerAd.
     */
    int loadAd() {
        return 1;
    }

    void onUpdate() {}

    /**
     * Always ready, for the same reason: readiness is never tracked for banners.
     */
    int getAdStatus() {
        return ADProvider.STATUS_READY;
    }

    /**
     * Returns 1 at once, even if the posted UI work later fails. showMode 1 adds the hint, 2 adds
     * the close button, 3 adds both, and any other value adds neither. actionTag is stored on the
     * overlay for isAdVisible.
     */
    int showBannerAd(int showMode, int align, final int x, final int y, final int width, final int height, final int actionTag) {
        _activity.runOnUiThread(() -> {
            Log.d(TAG, "Topon BannerAd showBannerAd.");
            try {
                // Runs on the UI thread, so the clearAdLayout inside getAdContainer destroys the
                // previous banner right away, before mBannerView is replaced below.
                RelativeLayout adContainer = getAdContainer(_activity, showMode, align, x, y, width, height, actionTag);
                mBannerView = new ATBannerView(_activity);
                // 设置广告位 ID。
                mBannerView.setPlacementId(_adId);
                // 设置广告状态监听回调
                mBannerView.setBannerAdListener(this);
                // The banner fills the container, which getAdContainer sized to width by height
                // pixels.
                adContainer.addView(mBannerView, new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                mBannerView.loadAd();
                uuid = ToponAdProvider.genUUID();
                // Example: ts set 4000 ms ago gives loadTs 4000; ts then restarts, so the LOADED
                // report measures only the SDK load time.
                long loadTs = System.currentTimeMillis() - ts;
                ts = System.currentTimeMillis();
                ToponAdProvider.reportAd(1, 600, ActionType.LOAD, uuid, 1, loadTs, null);
            } catch (Exception e) {
                Log.e(TAG, "Topon BannerAd showBannerAd Error => " + e, e);
                // Any failure while building tears the overlay down, so a half-built container is
                // not left on screen.
                clearAdLayout();
            }
        });

        return 1;
    }

    /**
     * The close event is sent only when the overlay was visible, so a second close or a close with
     * nothing shown stays silent. The returned 1 does not depend on this.
     */
    int closeBannerAd() {
        Log.i(TAG, "Topon BannerAd closeBannerAd.");
        if (clearAdLayout()) {
            ADManager.getInstance().onAdEvent(ADProvider.TYPE_BANNER, ADProvider.EVENT_CLOSE, ToponAdProvider.providerId, _adId, null);
        }
        return 1;
    }

    /**
     * Comma-joined design size, e.g. 640 and 100 give "640,100".
     */
    String getBannerAdSize() {
        return _adWidthDesign + "," + _adHeightDesign;
    }

    /**
     * Created lazily and never removed from the frame layout; clearing only empties and hides it.
     */
    private RelativeLayout _adLayout = null;

    /**
     * Must run on the UI thread. It clears the old overlay, then adds one container sized width by
     * height and any extra images. It returns the container for the banner view.
     */
    private RelativeLayout getAdContainer(GameActivity activity, int showMode, int align, final int x,
                                          final int y, final int width, final int height, final int actionTag) {
        clearAdLayout();

        Log.d(TAG, "Topon BannerAd Width  = " + width);
        Log.d(TAG, "Topon BannerAd Height = " + height);

        RelativeLayout adLayout = getAdLayout(activity);
        adLayout.removeAllViews();
        // isAdVisible later compares this tag with the caller's actionTag.
        adLayout.setTag(actionTag);

        RelativeLayout adContainer = new RelativeLayout(activity);
        adContainer.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        // Bottom alignment makes the bottom margin below the distance from the screen bottom,
        // matching the bottom-left origin of (x, y).
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int marginLeft = 0, marginBottom = 0;

        // (x, y) is the anchor point, measured from the bottom-left of the screen
        switch (align) {
            case ADProvider.ALIGN_CENTER_BOTTOM:
                marginLeft = x - width / 2;
                marginBottom = y;
                break;
            case ADProvider.ALIGN_RIGHT_BOTTOM:
                marginLeft = x - width;
                marginBottom = y;
                break;
            // Example: x=540, y=300, width=600, height=100 gives marginLeft 240 and marginBottom
            // 250, so the banner's centre lands on the anchor.
            case ADProvider.ALIGN_CENTER:
                marginLeft = x - width / 2;
                marginBottom = y - height / 2;
                break;
            case ADProvider.ALIGN_LEFT_TOP:
                marginLeft = x;
                marginBottom = y - height;
                break;
            case ADProvider.ALIGN_CENTER_TOP:
                marginLeft = x - width / 2;
                marginBottom = y - height;
                break;
            case ADProvider.ALIGN_RIGHT_TOP:
                marginLeft = x - width;
                marginBottom = y - height;
                break;
            case ADProvider.ALIGN_LEFT_CENTER:
                marginLeft = x;
                marginBottom = y - height / 2;
                break;
            case ADProvider.ALIGN_RIGHT_CENTER:
                marginLeft = x - width;
                marginBottom = y - height / 2;
                break;
            // Any unlisted align value treats (x, y) as the banner's bottom-left corner.
            default: //bottom left
                marginLeft = x;
                marginBottom = y;
                break;
        }

        // Only the left and bottom margins are used; top and right stay 0.
        layoutParams.setMargins(marginLeft, 0, 0, marginBottom);

        adContainer.setLayoutParams(layoutParams);

        adLayout.addView(adContainer);

        Point screenSize = BaseUtils.getScreenSize(activity);
        // Screen height over design height converts design units to pixels; if the screen were
        // twice the design height, scale would be 2.0.
        float scale = (float) screenSize.y / ADManager.GAME_DESIGN_HEIGHT;

        if (showMode == 1 || showMode == 3) {
            ImageView hintView = new ImageView(activity);
            hintView.setImageResource(R.drawable.enjoy_topon_click_hint);
            RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams((int) (120.0f * scale), (int) (scale * 60.0f));
            hintParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The hint is 120 by 60 design units. Its left edge sits 150 units left of the
            // banner's right edge and it is raised 20 units, so it overlaps the banner's right
            // side. With scale 2, marginLeft 240 and width 600, it starts at x=540.
            hintParams.setMargins(marginLeft + width - ((int) (150.0f * scale)), 0, 0, ((int) (scale * 20.0f)) + marginBottom);
            hintView.setLayoutParams(hintParams);
            hintView.setScaleType(ImageView.ScaleType.FIT_XY);
            adLayout.addView(hintView);
        }

        if (showMode == 2 || showMode == 3) {
            ImageView closeView = new ImageView(activity);
            closeView.setImageResource(R.drawable.enjoy_topon_button_close);
            int closeSize = (int) (48.0f * scale);
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The left edge is at the banner's right edge and the bottom at the banner's top, so
            // the 48-unit button sits just outside the top-right corner.
            closeParams.setMargins(marginLeft + width, 0, 0, marginBottom + height);
            closeView.setLayoutParams(closeParams);
            closeView.setScaleType(ImageView.ScaleType.FIT_XY);
            // A failure to play the click sound is ignored so that the close still runs;
            // closeBannerAd then sends the close event.
            closeView.setOnClickListener((v) -> {
                try {
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                } catch (Exception ignore) {}
                closeBannerAd();
            });
            adLayout.addView(closeView);
        }
        // The overlay is shown only after all its children are added.
        adLayout.setVisibility(View.VISIBLE);

        return adContainer;
    }

    /**
     * Starts hidden (GONE); getAdContainer makes it visible once it is filled.
     */
    private RelativeLayout getAdLayout(GameActivity activity) {
        if (_adLayout == null) {
            _adLayout = new RelativeLayout(activity);
            _adLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

            _adLayout.setBackgroundColor(Color.TRANSPARENT);
            _adLayout.setVisibility(View.GONE);
            activity.getFrameLayout().addView(_adLayout);
        }
        return _adLayout;
    }

    /**
     * False when there is no overlay, it is hidden, or it is empty. True when actionTag is 0 or
     * less, or no tag is stored. Otherwise it compares the stored tag, and a non-Integer tag is
     * logged and counted as a match. Called off the UI thread, it can still see an overlay whose
     * clearing is queued.
     */
    boolean isAdVisible(int actionTag) {
        if (_adLayout == null || _adLayout.getVisibility() != View.VISIBLE) {
            return false;
        }

        if (_adLayout.getChildCount() <= 0) {
            return false;
        }

        if (actionTag <= 0 || _adLayout.getTag() == null) {
            return true;
        }

        try {
            return ((Integer) _adLayout.getTag()) == actionTag;
        } catch (Exception e) {
            Log.e(TAG, "Topon BannerAd isAdVisible Error => " + e, e);
        }

        return true;
    }

    /**
     * Returns the visibility read before cleanup, or false if the overlay was never created. The
     * cleanup runs immediately on the UI thread but is queued from other threads. The overlay
     * stays attached and is only emptied and hidden.
     */
    private boolean clearAdLayout() {
        if (_adLayout == null) return false;
        boolean wasVisible = _adLayout.getVisibility() == View.VISIBLE;
        _activity.runOnUiThread(() -> {
            try {
                _adLayout.removeAllViews();
                _adLayout.setTag(null);
                _adLayout.setVisibility(View.GONE);
                if (mBannerView != null) {
                    mBannerView.destroy();
                    mBannerView = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "Topon BannerAd clearAdLayout Error => " + e, e);
            }
        });
        return wasVisible;
    }

    /**
     * Auto refreshes are only logged; they send no reports or events.
     */
    @Override
    public void onBannerAutoRefreshed(ATAdInfo atAdInfo) {
        Log.d(TAG, "Topon BannerAd onBannerAutoRefreshed => " + atAdInfo);
    }

    @Override
    public void onBannerAutoRefreshFail(AdError adError) {
        Log.e(TAG, "Topon BannerAd onBannerAutoRefreshFail => " + adError);
    }

    /**
     * Reports LOADED with the time since LOAD, then tells ADManager the banner is ready.
     */
    @Override
    public void onBannerLoaded() {
        Log.d(TAG, "Topon BannerAd onBannerLoaded");
        long loadedTs = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(1, 600, ActionType.LOADED, uuid, 1, loadedTs, null);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_BANNER, ADProvider.EVENT_READY, ToponAdProvider.providerId, _adId, null);
    }

    /**
     * Clears the overlay, including the hint and close images, before reporting. The report uses
     * the SDK error code, or -1 when getErrorCode finds none.
     */
    @Override
    public void onBannerFailed(AdError adError) {
        Log.e(TAG, "Topon BannerAd onBannerFailed => " + adError);
        clearAdLayout();

        long loadedTs = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(1, 600, ActionType.LOADED, uuid, ToponAdProvider.getErrorCode(adError, -1), loadedTs, null);
        ADManager.getInstance().logAdError(ADProvider.TYPE_BANNER, ToponAdProvider.providerId, _adId, ADProvider.ERROR_NO_AD, 21, adError.getDesc());
    }

    @Override
    public void onBannerClicked(ATAdInfo atAdInfo) {
        Log.d(TAG, "Topon BannerAd onBannerClicked => " + atAdInfo);
        long clickTs = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(1, 600, ActionType.CLICK, uuid, 1, clickTs, atAdInfo);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_BANNER, ADProvider.EVENT_CLICK, ToponAdProvider.providerId, _adId, null);
    }

    @Override
    public void onBannerShow(ATAdInfo atAdInfo) {
        Log.d(TAG, "Topon BannerAd onBannerShow => " + atAdInfo);
        // The eCPM is passed into the SHOW event's params; in debug mode it is also logged.
        final int ecpm = ToponAdProvider.getEcpm(atAdInfo);
        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "Topon BannerAd onBannerShow ECPM => " + ecpm);
        }
        long showTs = System.currentTimeMillis() - ts;
        ts = System.currentTimeMillis();
        ToponAdProvider.reportAd(1, 600, ActionType.SHOW, uuid, 1, showTs, atAdInfo);
        ADManager.getInstance().onAdEvent(ADProvider.TYPE_BANNER, ADProvider.EVENT_SHOW, ToponAdProvider.providerId, _adId, Reporter.getAdEventParams(1, ecpm));
    }

    /**
     * Only clears the overlay; unlike closeBannerAd, it sends no close event to ADManager.
     */
    @Override
    public void onBannerClose(ATAdInfo atAdInfo) {
        Log.d(TAG, "Topon BannerAd onBannerClose => " + atAdInfo);
        clearAdLayout();
    }
}
