package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;

/**
 * Small replacement for UMeng share's UMShareAPI (not the real SDK): there is no WeChat app or SDK
 * here, so a profile request answers onError and removing an authorization answers onComplete,
 * each on the main thread.
 */
public class UMShareAPI {
    private static final String TAG = "ENJOY_GAME";

    private static UMShareAPI sInstance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    /**
     * No auth or share flow here waits for an activity result; the result is only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "UMShareAPI onActivityResult => " + requestCode + " : " + resultCode);
    }

    public void release() {
        synchronized (UMShareAPI.class) {
            sInstance = null;
        }
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE,
                    new IllegalStateException("no " + platform.getName() + " app on this device"));
        });
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            listener.onComplete(platform, UMAuthListener.ACTION_DELETE, new HashMap<>());
        });
    }
}
