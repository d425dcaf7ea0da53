/*
 * Shows a progress screen while UpdateAgent downloads a resource update, then starts the game. Two
 * paths lead to cleanUpAndStartGame. One is the progress listener, after a failed download or once
 * the update is ready to install. The other is a Timer that checks every second and gives up after
 * ten seconds without progress. The timer runs on its own thread and shares isFinished and
 * lastProgressTime with the listener; isFinished makes every later callback return early.
 */
package com.obravan.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.obravan.app.ui.numberprogressbar.NumberProgressBar;
import com.obravan.gamesdk.R;
import com.obravan.plugins.ad.SplashADProvider;
import com.obravan.sdk.common.net.ProgressListener;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.updater.LocalUpgradeInfo;
import com.obravan.updater.UpdateAgent;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateActivity extends Activity {
    private static final String TAG = "ENJOY_GAME";
    /**
     * Set once by cleanUpAndStartGame; checked by every callback so nothing touches the views or
     * starts the game again after hand-off.
     */
    private boolean isFinished = false;

    private Timer timeOutTimer;
    private long lastProgressTime;
    /**
     * Milliseconds without progress before giving up. The check runs each second from one second
     * in, so a stall is caught between 10 and 11 s after the last update.
     */
    private final int PROGRESS_TIMEOUT = 10 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "UpdateActivity Starting...");

        setContentView(R.layout.enjoy_update_activity);
        // Matches the orientation LauncherActivity recorded.
        setRequestedOrientation(LauncherActivity.getActivityOrientation());
        BaseUtils.forceFullScreen(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final NumberProgressBar progressBar = findViewById(R.id.update_progress_bar);
        final TextView textView = findViewById(R.id.update_hint_label);
        progressBar.setMax(100);
        textView.setText("资源更新中，请稍候...");

        lastProgressTime = System.currentTimeMillis();
        timeOutTimer = new Timer();
        timeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isFinished) return;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime > PROGRESS_TIMEOUT) {
                    Log.w(TAG, "UpdateActivity Progress Timeout.");
                    cleanUpAndStartGame();
                }
            }
        }, 1000, 1000);

        UpdateAgent.startUpdateResource(UpdateAgent.getUpdateInfo(), new ProgressListener() {
            @Override
            public void onDownloadProgress(long downloaded, long workLoad) {
                // Refreshed before the isFinished check, so any callback counts as progress for
                // the watchdog.
                lastProgressTime = System.currentTimeMillis();
                if (isFinished) return;
                // When the total size is unknown, the progress shows as 100%; a first callback
                // with nothing downloaded yet must not divide by zero.
                if (workLoad <= 0) workLoad = downloaded;
                // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives
                // (512*100)/2048 = 25.
                final int percentage = workLoad > 0 ? (int)(downloaded * 100 / workLoad) : 100;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinished) return;
                        progressBar.setProgress(percentage);
                    }
                });
            }

            @Override
            public void onDownloadFinished() {
                Log.d(TAG, "UpdateActivity onDownloadFinished");
                if (isFinished) return;
                // Extraction gets a fresh ten-second window; the game starts from
                // onReadyToInstall, the failure path or the timeout, not from here.
                lastProgressTime = System.currentTimeMillis();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinished) return;
                        textView.setText("资源下载成功，解压中，请稍候...");
                    }
                });
            }

            @Override
            public void onDownloadFailed() {
                Log.e(TAG, "UpdateActivity onDownloadFailed");
                if (isFinished) return;
                cleanUpAndStartGame();
            }

            @Override
            public void onMergeFailed() {

            }

            @Override
            public void onValidationFailed() {

            }

            @Override
            public void onReadyToInstall(LocalUpgradeInfo localInfo) {
                Log.d(TAG, "UpdateActivity onReadyToInstall");
                if (isFinished) return;
                cleanUpAndStartGame();
            }
        });
    }

    /**
     * synchronized because the timer thread and the listener can both call this; the check-and-set
     * under the lock lets only the first caller cancel the timer and start the game.
     */
    private synchronized void cleanUpAndStartGame() {
        if (isFinished) return;
        isFinished = true;
        timeOutTimer.cancel();
        timeOutTimer.purge();
        timeOutTimer = null;
        SplashADProvider.startGameActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed so the update screen cannot be left before it hands off to the game.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
