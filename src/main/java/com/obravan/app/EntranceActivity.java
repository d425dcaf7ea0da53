/*
 * Launch screen that can play an entrance video before handing off to the activity named in the
 * NEXT_ACTIVITY meta-data. The ENTRANCE_ACTIVITY_MODE config chooses the path: 0 or less skips the
 * video, 1 plays it in landscape and any other positive value plays it in portrait. Video
 * completion, video error and any setup exception all go to startNextActivity. If the target
 * cannot be resolved, it exits the process.
 */
package com.obravan.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obravan.app.ui.FullScreenVideoView;
import com.obravan.config.ConfigManager;
import com.obravan.gamesdk.R;
import com.obravan.sdk.common.utils.BaseUtils;

public class EntranceActivity extends Activity {
    private static final String TAG = "ENJOY_GAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseUtils.forceFullScreen(this);

        // Keeps the screen on while the video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // 播放视频
            int orientationMode = ConfigManager.getConfig(getApplicationContext()).optInt("ENTRANCE_ACTIVITY_MODE");
            // A missing key gives optInt's default of 0, which skips the video.
            if(orientationMode <= 0) {
                startNextActivity(this);
                return;
            }

            // Example: a mode of 2 is not 1, so the screen is locked to portrait.
            this.setRequestedOrientation(orientationMode == 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            this.setContentView(R.layout.enjoy_entrance_activity);
            FrameLayout frameLayout = findViewById(R.id.entrance_container);

            FullScreenVideoView videoView = new FullScreenVideoView(this);
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            FrameLayout.LayoutParams  params = new FrameLayout.LayoutParams (
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            videoView.setLayoutParams(params);
            frameLayout.addView(videoView);

            // Builds a resource URI for the raw entrance video in this package.
            videoView.setVideoPath("android.resource://" + this.getPackageName() + "/" + R.raw.entrance);
            videoView.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "EntranceActivity Video onError =>  " + what + ", " + extra);
                startNextActivity(this);
                // Returning true marks the error as handled, so the completion callback does not
                // also start the next activity.
                return true;
            });
            videoView.setOnCompletionListener(mp -> {
                // 视频播放完成，直接启动新的游戏页面
                Log.d(TAG, "EntranceActivity Video onCompletion.");
                startNextActivity(this);
            });

            // Starts playback from the beginning.
            videoView.seekTo(0);
            // The video takes no clicks or focus, so touches cannot interfere with playback.
            videoView.setClickable(false);
            videoView.setFocusable(false);
            videoView.setFocusableInTouchMode(false);
            videoView.start();
        } catch (Exception ex) {
            Log.e(TAG, "EntranceActivity Config Error => " + ex, ex);
            startNextActivity(this);
        }
    }

    private void startNextActivity(Activity activity) {
        try {
            // 取得启动类名
            String activityName = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA)
                    .metaData.getString("NEXT_ACTIVITY");
            Log.d(TAG, "EntranceActivity NextActivity Config => " + activityName);

            Intent intent = new Intent();
            intent.setClass(activity, Class.forName(activityName));
            activity.startActivity(intent);
            // Finishing this activity means Back does not return to the entrance screen.
            activity.finish();
        } catch (Exception ex) {
            Log.e(TAG, "EntranceActivity startNextActivity Error => " + ex, ex);
            // Any failure, such as missing meta-data or an unknown class, ends the process.
            System.exit(0);
        }
    }
}
