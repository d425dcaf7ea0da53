/*
 * Entry screen that either shows a splash ad or moves straight on. onCreate records the launch
 * intent's data URI and goes full screen. When privacy readiness is not met, it hands off at once.
 * Otherwise it obtains a splash ad provider and, when needed, asks for necessary permissions.
 * loadAd then either starts the ad or skips to the next activity. Every lifecycle, result,
 * permission and key callback is forwarded to the provider while it exists. The static URI and
 * orientation outlive the activity and are read elsewhere in the package; UpdateActivity applies
 * the recorded orientation.
 */
package com.obravan.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import androidx.fragment.app.FragmentActivity;

import com.obravan.permission.Action;
import com.obravan.permission.PermissionHelper;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.ad.SplashADProvider;
import com.obravan.sdk.common.utils.BaseUtils;

import java.util.List;

public class LauncherActivity extends FragmentActivity {

    protected static final String TAG = "ENJOY_AD";

    public static boolean isFirstLaunch = true;
    private static int _activityOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Replaced on every onCreate; null when the activity was started without an intent or the
     * intent carries no data.
     */
    private static Uri mLaunchUri = null;

    private SplashADProvider mSplashAdProvider = null;

    private boolean isLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLaunchUri = getIntent() == null ? null : getIntent().getData();

        BaseUtils.forceFullScreen(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Returning before the provider is assigned leaves it null, so every forwarding callback
        // below does nothing.
        if (!BaseUtils.isStrictPrivacyReady()) {
            SplashADProvider.toNextActivity(this);
            return;
        }

        //初始化广告管理器
        this.mSplashAdProvider = ADManager.getInstance().getSplashAdProvider(LauncherActivity.this);
        if (mSplashAdProvider != null) {
            mSplashAdProvider.onActivityCreate(this, savedInstanceState);
        }
        else {
            // Without a provider the screen is fixed to portrait, which is then the orientation
            // loadAd records.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Permissions are requested only when some are still missing and automatic requesting is
        // enabled. The same action is passed in both callback positions, so loadAd runs from
        // whichever one fires.
        if (PermissionHelper.needRequestPermission(this) && PermissionHelper.autoRequestNecessaryPermission()) {
            Action action = new Action<List<String>>() {
                @Override
                public void onAction(List<String> permissions) {
                    loadAd();
                }
            };
            PermissionHelper.requestNecessaryPermissionsWithDescDialog(this, action, action);
        }
        else {
            loadAd();
        }
    }

    private void loadAd() {
        // Guards against a second run, e.g. if both permission callbacks fire, so the ad is loaded
        // and the orientation recorded at most once.
        if (isLoaded) {
            return;
        }
        isLoaded = true;
        // Posted so the orientation read and the ad load happen on the UI thread, whichever path
        // reached loadAd.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 记录屏幕方向
                _activityOrientation = getRequestedOrientation();
                // 展示广告...
                if (mSplashAdProvider != null) {
                    ADManager.getInstance().onAdEvent(false, 1, 0, mSplashAdProvider.getId(), mSplashAdProvider.getAdId(), null);
                    mSplashAdProvider.loadAd(LauncherActivity.this);
                }
                else {
                    // 跳过广告...
                    SplashADProvider.toNextActivity(LauncherActivity.this);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSplashAdProvider != null) {
            mSplashAdProvider.onActivityResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSplashAdProvider != null) {
            mSplashAdProvider.onActivityPause(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mSplashAdProvider != null) {
            mSplashAdProvider.onActivityRestart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mSplashAdProvider != null) {
            mSplashAdProvider.onActivityStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSplashAdProvider != null) {
            mSplashAdProvider.onActivityDestroy(this);
            // Cleared after destroy so any later callback skips the provider.
            mSplashAdProvider = null;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSplashAdProvider != null) {
            mSplashAdProvider.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mSplashAdProvider != null) {
            mSplashAdProvider.onActivityRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A true result from the provider consumes the key and skips the default handling, such as
        // Back.
        if (mSplashAdProvider != null && mSplashAdProvider.onActivityKeyDown(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    static Uri getLaunchUri() {
        return mLaunchUri;
    }

    /**
     * Portrait until loadAd records the orientation chosen by the provider or by onCreate.
     */
    static int getActivityOrientation() {
        return _activityOrientation;
    }
}
