package com.anythink.core.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared helper of the TopOn SDK stand-ins (not part of the real SDK; no real ads, no network):
 * posts the SDK callbacks on the main thread, makes the ATAdInfo a pretend ad carries and the plain
 * coloured view it shows.
 */
public final class StandInAds {
    /** How long a pretend ad plays before it ends or is dismissed. */
    public static final long PLAY_MS = 1000L;

    /** Placement -> how many of its next loads or shows fail (a test's own call sets it). */
    private static final Map<String, Integer> FAILURES = new ConcurrentHashMap<>();

    /** While set (only by a test's own call), native ads are self-render ads; express by default. */
    public static volatile boolean selfRender;

    private StandInAds() {}

    /**
     * Makes the next times loads or shows of the placement fail: the SDK's failure callback comes
     * instead of loaded or played. Only a test's call sets this; by default nothing fails.
     */
    public static void failNext(String placementId, int times) {
        FAILURES.put(placementId, times);
    }

    /** Uses up one failure of the placement; null when it does not fail. */
    public static AdError takeFailure(String placementId) {
        Integer left = FAILURES.get(placementId);
        if (left == null || left <= 0) {
            return null;
        }
        FAILURES.put(placementId, left - 1);
        return new AdError("4001", "stand-in failure of " + placementId);
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Runs r when a pretend ad shown now has played. */
    public static void postPlayed(Runnable r) {
        new Handler(Looper.getMainLooper()).postDelayed(r, PLAY_MS);
    }

    /** Pretend network (firm id 0, "standin_" + placement), eCPM 1.00 CNY, estimated. */
    public static ATAdInfo adInfo(String placementId) {
        return new ATAdInfo(placementId, "standin_" + placementId, 0, 1.0, "CNY", "estimated", new HashMap<>());
    }

    public static View pretendView(Context context) {
        View view = new View(context);
        view.setBackgroundColor(Color.rgb(0x33, 0x99, 0xcc));
        return view;
    }
}
