package com.anythink.core.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;

/**
 * Shared helper of the TopOn SDK stand-ins (not part of the real SDK; no real ads, no network):
 * posts the SDK callbacks on the main thread, makes the ATAdInfo a pretend ad carries and the plain
 * coloured view it shows.
 */
public final class StandInAds {
    /** How long a pretend ad plays before it ends or is dismissed. */
    public static final long PLAY_MS = 1000L;

    private StandInAds() {}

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
