/*
 * Sends push token parameters as an HTTP POST to the URL from Hosts.getPushTokenUrl on a task
 * handed to App.execute. The callback receives the raw response string.
 */
package com.obravan.plugins.push;

import android.content.Context;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;

import java.util.Map;

public class PushHelper {

    private static final String TAG = "ENJOY_GAME";

    public static final int PUSH_VENDOR_HUAWEI = 1;

    public static void updateToken(final Context context, final Map<String, String> params, final IPushResponseCallback cb) {
        // Null context or params returns without calling the callback. The context is not used
        // after this check.
        if (null == context || null == params) {
            return;
        }

        App.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = Hosts.getPushTokenUrl();
                    Log.d(TAG, "Push Token Update : " + url);

                    // Parameter values are logged only in debug mode.
                    if (App.IS_DEBUG_MODE) {
                        for (String key : params.keySet()) {
                            Log.d(TAG, "Push Token Update Param => " + key + " : " + params.get(key));
                        }
                    }

                    // 3000 and 5000 are passed as the two timeout arguments to HttpUtils.doPost.
                    String ret = HttpUtils.doPost(url, 3000, 5000, params);
                    Log.d(TAG, "Push Token Update Response => " + ret);

                    // Runs on the thread App.execute uses, not the caller's. A failed request
                    // skips the callback, and an exception thrown by the callback is caught and
                    // logged below.
                    if (cb != null) {
                        cb.onResponse(ret);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Push onToken Error => " + ex, ex);
                }
            }
        });
    }
}
