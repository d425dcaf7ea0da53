package com.obravan.account;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.web.WebViewManager;

import org.json.JSONObject;

/**
 * Real-name verification through the account server. The status of a member id is asked of
 * Hosts.getRealNameStatusUrl() (JSON {"mid"} => {"status","loginName","loginId"}, status 0 =
 * verified or not required) and kept per mid in prefs; -1 means not known yet. Verification
 * itself happens on the server's page, opened in the in-game web view; the game reads the outcome
 * through checkRealNameAuth.
 */
public class RealNameManager {
    private static final String TAG = "ENJOY_GAME";
    private static final String PREF_NAME = "real_name_info";
    /**
     * Also the prefs default, so a mid the server has never answered for reads -1.
     */
    private static final int STATUS_UNKNOWN = -1;

    public interface StatusCallback {
        void onResult(int status, String loginName, String loginId);
    }

    public RealNameManager() {
    }

    /**
     * Returns the last known status of mid and refreshes it from the server in the background.
     */
    public int checkRealNameBindingStatus(int mid) {
        // Read before the refresh starts, so the caller gets the stored value, not the fresh one.
        // The first call for a mid returns -1.
        int status = loadStatus(mid);
        // No callback: the refresh only updates prefs.
        checkRealNameBindingStatus(mid, null);
        return status;
    }

    /**
     * Asks the server on a worker; cb (optional) gets the answer on the main thread. When the
     * server cannot be asked, cb gets the stored status (-1 when none).
     */
    public void checkRealNameBindingStatus(final int mid, final StatusCallback cb) {
        App.execute(() -> {
            // Start from the stored status so a failed request reports it unchanged.
            int status = loadStatus(mid);
            String loginName = "", loginId = "";
            try {
                JSONObject request = new JSONObject();
                request.put("mid", mid);
                String ret = HttpUtils.doPost(Hosts.getRealNameStatusUrl(), 3000, 5000, request);
                Log.d(TAG, "RealName Status Response => " + mid + " : " + ret);
                if (ret != null) {
                    JSONObject json = new JSONObject(ret);
                    // getInt throws when "status" is missing or not a number. That reply is then
                    // neither saved nor used, and loginName and loginId stay "".
                    status = json.getInt("status");
                    loginName = json.optString("loginName");
                    loginId = json.optString("loginId");
                    saveStatus(mid, status);
                }
            } catch (Exception e) {
                Log.e(TAG, "RealName Status Error => " + e, e);
            }

            if (cb != null) {
                final int finalStatus = status;
                final String finalName = loginName, finalId = loginId;
                // The callback always runs on the main thread, on failure too.
                App.runOnUiThread(() -> cb.onResult(finalStatus, finalName, finalId));
            }
        });
    }

    /**
     * Opens the server's verification page for mid in the game web view. Returns 1 when the page
     * is being opened, 0 when the stored status says it is not needed (unless ignoreThreshold),
     * -1 without a game activity or page address.
     */
    public int startRealNameAuth(int mid, boolean ignoreThreshold) {
        // Only a stored 0 skips the page. An unknown (-1) or any other status opens it.
        if (!ignoreThreshold && loadStatus(mid) == 0) {
            Log.d(TAG, "RealName Auth not needed => " + mid);
            return 0;
        }

        final GameActivity activity = (GameActivity) BaseGame.getInstance();
        if (activity == null) {
            return -1;
        }

        final String url;
        try {
            // With no REAL_NAME_AUTH_URL key this gives API_URL + "/realname/auth?mid=10001" for
            // mid 10001.
            url = Uri.parse(Hosts.getRealNameAuthUrl()).buildUpon()
                    .appendQueryParameter("mid", String.valueOf(mid)).build().toString();
        } catch (Exception e) {
            Log.e(TAG, "RealName Auth Url Error => " + e, e);
            return -1;
        }

        activity.runOnUiThread(() -> {
            // The web view is set up on first use when the game has not done it yet.
            WebViewManager.getInstance().init(GameApplication.getInstance());
            int index = activity.openWebView(url, 0);
            Log.d(TAG, "RealName Auth Page => " + url + " : " + index);
        });
        // 1 means the open was posted to the UI thread; the result of openWebView is only logged.
        return 1;
    }

    private static int loadStatus(int mid) {
        // All members share one prefs file, with keys "status_<mid>".
        return GameApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt("status_" + mid, STATUS_UNKNOWN);
    }

    private static void saveStatus(int mid, int status) {
        GameApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putInt("status_" + mid, status).apply();
    }
}
