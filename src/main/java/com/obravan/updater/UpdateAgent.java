package com.obravan.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.config.ConfigUtils;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.net.ProgressListener;
import com.obravan.sdk.common.utils.ApkUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.DigestUtils;
import com.obravan.sdk.common.utils.FileUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/*
    版本更新：向 UPDATE_URL 提交客户端信息。ret 200 提示下载安装新版本，ret 300 更新游戏资源包
    （模式 >= 7 由 UpdateActivity 在进入游戏前执行，其余在检查后于后台执行）。
 */
public class UpdateAgent {
    private static final String TAG = "ENJOY_GAME";

    /**
     * True while a resource pack is downloaded or unpacked; UpdateHelper clears it when done.
     */
    public static volatile boolean isResourceUpdating = false;

    /**
     * volatile as it is written on worker threads and read on others. A failed check keeps the
     * previous answer.
     */
    private static volatile UpdateInfo sUpdateInfo = null;
    private static UpdateAgent sInstance;

    public interface Callback {
        /**
         * status: UpdateInfo.getUpdateStatus() of the answer (0 nothing, 1 not found, 2 app
         * package, 3 resource pack), -1 when no usable answer came.
         */
        void onResult(int status, UpdateInfo info);
    }

    /**
     * synchronized so two first callers get the same instance.
     */
    public static synchronized UpdateAgent getInstance() {
        if (sInstance == null) {
            sInstance = new UpdateAgent();
        }
        return sInstance;
    }

    /**
     * The latest answer; null before the first check returns.
     */
    public static UpdateInfo getUpdateInfo() {
        return sUpdateInfo;
    }

    /**
     * Start-up check (worker thread, no dialog): keeps the answer for the splash screen and starts
     * a background resource update.
     */
    public static void checkForNewVersion(Callback cb) {
        // Blocks for the whole request on the caller's thread, so call it off the UI thread.
        afterCheck(requestUpdateInfo(null), cb);
    }

    /**
     * Checks on a worker thread; an app update is offered in a dialog on the activity. A check
     * the game asked for also tells the player when there is nothing new.
     */
    public void checkUpdate(final Activity activity, final JSONObject params, final boolean fromGame, final Callback cb) {
        // The request runs on a worker; the dialog is built on the UI thread below.
        App.execute(() -> {
            final UpdateInfo info = requestUpdateInfo(params);
            afterCheck(info, cb);
            // Status 1 opens a forced dialog, other positive values an optional one. A failed
            // check counts as 0.
            final int status = info == null ? 0 : info.getStatus(BaseUtils.getVersionCode(GameApplication.getInstance()));
            if (status > 0) {
                App.runOnUiThread(() -> showUpdateDialog(activity, info, status == 1));
            } else if (fromGame) {
                // A start-up check stays silent; one from the game hears failure and "up to date"
                // apart.
                App.showToast(info == null ? "检查更新失败，请稍后再试" : "当前已是最新版本", false);
            }
        });
    }

    /**
     * Resource pack: download, md5 check, then UpdateHelper unpacks it. The listener hears
     * progress, onReadyToInstall(null) when done or onDownloadFailed.
     */
    public static synchronized void startUpdateResource(final UpdateInfo info, final ProgressListener listener) {
        // synchronized makes the busy check and the set below one step, so two callers cannot both
        // start. Refusals still notify the listener.
        if (info == null || info.getResourceUpdateMode() <= 0 || isResourceUpdating) {
            Log.w(TAG, "GameRes Update not started, busy = " + isResourceUpdating);
            if (listener != null) {
                listener.onDownloadFailed();
            }
            return;
        }

        // Set before the worker starts, so a call made meanwhile is refused.
        isResourceUpdating = true;
        App.execute(() -> {
            // Named by resource version: version 12 goes to game_res_12.zip in the cache dir.
            final String packPath = new File(GameApplication.getInstance().getCacheDir(),
                    "game_res_" + info.getResVersionCode() + ".zip").getAbsolutePath();
            String path = HttpUtils.downloadFile(info.getResPackUrl(), packPath, listener);
            // A null path means the download failed; checkMd5 passes when no md5 was given.
            if (path != null && DigestUtils.checkMd5(new File(path), info.getResPackMd5())) {
                // clears isResourceUpdating when the unpacking ends
                UpdateHelper.updateGameResource(path, info.getResVersionCode(), listener);
                // isResourceUpdating stays set for UpdateHelper to clear.
                return;
            }

            Log.e(TAG, "GameRes Download Failed => " + info.getResPackUrl() + " : " + path);
            // The failed pack is deleted and the flag cleared before the listener runs, so it can
            // retry at once.
            FileUtils.deleteFile(packPath);
            isResourceUpdating = false;
            if (listener != null) {
                listener.onDownloadFailed();
            }
        });
    }

    /**
     * POSTs the client map (+ params) to UPDATE_URL; null when the request or its answer fails.
     */
    private static UpdateInfo requestUpdateInfo(JSONObject params) {
        // Nothing is sent before the privacy policy is accepted; the check reads as failed.
        if (!BaseUtils.isStrictPrivacyReady()) {
            Log.d(TAG, "Update check ignored: privacy policy not accepted.");
            return null;
        }

        try {
            // Keys in params replace client fields of the same name; every value is sent as text
            // via optString.
            Map<String, String> clientMap = ConfigUtils.getClientInfoMap();
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    clientMap.put(key, params.optString(key));
                }
            }

            String response = HttpUtils.doPost(ConfigManager.getUpdateUrl(), clientMap);
            // doPost gives null when the request fails.
            if (response == null) {
                return null;
            }

            // A reply that is not JSON throws and ends in the catch as null.
            UpdateInfo info = UpdateInfo.parseInfo(new JSONObject(response));
            if (info != null) {
                // Only usable answers replace sUpdateInfo.
                sUpdateInfo = info;
            }
            return info;
        } catch (Exception e) {
            Log.e(TAG, "Update check error => " + e, e);
            return null;
        }
    }

    private static void afterCheck(UpdateInfo info, Callback cb) {
        // Modes 1-6 update in the background at once; 7 and up are left to UpdateActivity; 0 or
        // less means none.
        int resMode = info == null ? 0 : info.getResourceUpdateMode();
        if (resMode > 0 && resMode < 7) {
            // No listener, so failures here are only logged.
            startUpdateResource(info, null);
        }

        if (cb != null) {
            // -1 keeps "no answer" apart from status 0, "nothing new".
            cb.onResult(info == null ? -1 : info.getUpdateStatus(), info);
        }
    }

    /**
     * A forced update has no way past the dialog; a skip button only when the answer allows it.
     */
    private static void showUpdateDialog(final Activity activity, final UpdateInfo info, final boolean forced) {
        // The activity may have finished while the check ran.
        if (!BaseUtils.isValidActivity(activity)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle("发现新版本");
        builder.setMessage(info.getUpdateDesc());
        // Back and outside taps do nothing; only a button closes it.
        builder.setCancelable(false);
        builder.setPositiveButton("立即更新", (dialog, which) -> startUpdateApp(activity, info, forced));
        if (!forced && info.isIgnorable()) {
            // A null listener just dismisses the dialog.
            builder.setNegativeButton("以后再说", null);
        }
        builder.show();
    }

    /**
     * Installs the package kept from an earlier download when it still matches; else downloads,
     * checks the md5 and records it in LocalUpgradeInfo first.
     */
    private static void startUpdateApp(final Activity activity, final UpdateInfo info, final boolean forced) {
        LocalUpgradeInfo localInfo = LocalUpgradeInfo.loadLatestUpgradeInfo(activity);
        if (localInfo != null && localInfo.isReady(info)) {
            installApp(activity, info, localInfo, forced);
            return;
        }

        // Not cancelable, so the player waits for the download to end.
        final ProgressDialog progressDialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_LIGHT);
        progressDialog.setTitle("正在下载新版本");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Kept by version, e.g. update_105.apk for version 105, so a later attempt can reuse it
        // through LocalUpgradeInfo.
        final String apkPath = new File(activity.getFilesDir(),
                "update_" + info.getLatestVersionCode() + ".apk").getAbsolutePath();
        App.execute(() -> {
            String path = HttpUtils.downloadFile(info.getFullpackUrl(), apkPath, new ProgressListener() {
                // Starts at -1 so the first value, even 0, updates the dialog.
                private int shown = -1;

                @Override
                public void onDownloadProgress(long downloaded, long total) {
                    // With no server length (total -1), the size from the answer is used. Example:
                    // 3 MB of 12 MB gives 25; with neither size it stays 0.
                    long workLoad = total > 0 ? total : info.getFullpackSize();
                    final int percent = workLoad > 0 ? (int) (downloaded * 100 / workLoad) : 0;
                    // Posts only when the whole percent changes, not for every chunk read.
                    if (percent != shown) {
                        shown = percent;
                        activity.runOnUiThread(() -> progressDialog.setProgress(percent));
                    }
                }

                // only the progress is shown here
                @Override
                public void onDownloadFinished() {
                }

                @Override
                public void onDownloadFailed() {
                }

                @Override
                public void onMergeFailed() {
                }

                @Override
                public void onValidationFailed() {
                }

                @Override
                public void onReadyToInstall(LocalUpgradeInfo localInfo) {
                }
            });
            // Hashing stays on the worker, as a large file would stall the UI thread.
            final boolean isValid = path != null && DigestUtils.checkMd5(new File(path), info.getFullpackMd5());
            activity.runOnUiThread(() -> {
                progressDialog.dismiss();
                if (isValid) {
                    LocalUpgradeInfo downloaded = new LocalUpgradeInfo(info.getLatestVersionCode(), path,
                            info.getFullpackMd5(), info.getUpdateDesc(), false);
                    // Saved before installing so a later attempt can skip the download.
                    LocalUpgradeInfo.saveUpgradeInfo(activity, downloaded);
                    installApp(activity, info, downloaded, forced);
                } else {
                    Log.e(TAG, "App Update Download Failed => " + info.getFullpackUrl() + " : " + path);
                    // The failed file is deleted so it is never reused.
                    FileUtils.deleteFile(apkPath);
                    App.showToast("新版本下载失败，请稍后再试", false);
                    // A forced update reopens its dialog, so a failed download does not let the
                    // player past it.
                    if (forced) {
                        showUpdateDialog(activity, info, true);
                    }
                }
            });
        });
    }

    private static void installApp(Activity activity, UpdateInfo info, LocalUpgradeInfo localInfo, boolean forced) {
        // installApk only starts the installer; true does not mean the update was installed.
        if (!ApkUtils.installApk(activity, localInfo.getFileName())) {
            App.showToast("新版本安装失败", false);
        }
        // a forced update stays in front of the game after the installer returns
        if (forced) {
            showUpdateDialog(activity, info, true);
        }
    }
}
