/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the project's modified engine): not the real
 * engine; it renders nothing. It builds the content FrameLayout with a Cocos2dxGLSurfaceView, calls
 * onLoadNativeLibraries, and owns the one game thread that engine calls (runOnGLThread) run on.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class Cocos2dxActivity extends Activity {
    private static final String TAG = "ENJOY_GAME";
    // The game thread: one daemon thread, tasks run in the order they were queued.
    private static final ThreadPoolExecutor GAME_THREAD = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "GameThread");
                t.setDaemon(true);
                return t;
            });

    protected FrameLayout mFrameLayout;
    protected boolean hasFocus;
    protected static boolean sensorEnabled;
    protected boolean supportFoldScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(new Cocos2dxGLSurfaceView(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
        onLoadNativeLibraries();
    }

    /**
     * Empty in this stub, so no native library is loaded; the engine's version loads the library
     * named in the manifest meta-data.
     */
    protected void onLoadNativeLibraries() {
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        hasFocus = hasWindowFocus;
    }

    /**
     * Runs on this stub's own game thread, unlike the engine, which queues the task on its GL
     * render thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runOnGameThread(runnable);
    }

    public boolean checkGamePermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Queues a task on the game thread; the game's own calls into BaseGame/GameActivity enter there.
     * A task that throws is logged and the thread goes on.
     */
    public static void runOnGameThread(Runnable runnable) {
        GAME_THREAD.execute(() -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                Log.e(TAG, "GameThread task error => " + t, t);
            }
        });
    }

    /**
     * Waits until the game thread has run everything queued, including tasks queued meanwhile.
     * Returns false when that takes longer than timeoutMs.
     */
    public static boolean awaitGameThread(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            do {
                Future<?> marker = GAME_THREAD.submit(() -> { });
                marker.get(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } while (!GAME_THREAD.getQueue().isEmpty());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
