package com.obravan.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.GameCallLog;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.EpServer;
import localserver.GameServer;

/**
 * Runs the program in its Robolectric host the way Android and the game would: activities are
 * started from the launcher named in the manifest and followed as they start each other; the
 * game's calls enter on the engine stand-in's game thread; what the game received is read from the
 * engine stand-in's record.
 */
public final class Program {
    /**
     * Each step both advances the looper clock and sleeps this long, so the looper clock follows
     * real time.
     */
    private static final long STEP_MS = 20;
    /** Intents of system screens the program started (permission requests, choosers, settings). */
    public static final List<Intent> SYSTEM_SCREENS = new ArrayList<>();

    private Program() {
    }

    /** Starts the local servers, then the launcher activity, and follows each started activity. */
    public static List<Activity> start() {
        GameServer.start();
        EpServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher is resolved from the manifest. get(0) throws when no launcher activity is
        // declared.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        return follow(launch, 3000);
    }

    /** Starts the activity of the intent and every activity started after it, until none follows. */
    public static List<Activity> follow(Intent intent, long waitMs) {
        List<Activity> reached = new ArrayList<>();
        ActivityController<? extends Activity> previous = null;
        while (intent != null) {
            ActivityController<? extends Activity> controller = build(intent);
            reached.add(controller.get());
            // Only an activity that finished itself is torn down; the others stay alive, as on a
            // back stack.
            if (previous != null && previous.get().isFinishing()) {
                previous.pause().stop().destroy();
            }
            previous = controller;
            // The chain ends when no activity of this app starts within waitMs.
            intent = nextActivity(waitMs);
        }
        return reached;
    }

    /** The next activity of this app that was started; system screens (no component) are kept aside. */
    public static Intent nextActivity(long waitMs) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            // Each read takes the intent off the shadow's queue, so later readers never see it.
            Intent started = shadowOf(app).getNextStartedActivity();
            // An intent without a component goes to a system screen; it is set aside and the wait
            // goes on.
            if (started != null && started.getComponent() == null) {
                SYSTEM_SCREENS.add(started);
                return false;
            }
            return (next[0] = started) != null;
        }, waitMs);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> build(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible.
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A call of the game script: runs on the game thread; returns once it and the UI work it posted ran. */
    public static void game(Runnable call) {
        Cocos2dxActivity.runOnGameThread(call);
        boolean[] done = new boolean[1];
        // A marker queued after the call. Once it has run, the call has too, provided the game
        // thread runs its queue in order.
        Cocos2dxActivity.runOnGameThread(() -> done[0] = true);
        waitUntil(() -> done[0], 10000);
        // Another 100 ms (5 × 20) lets the UI work the call posted run.
        idle(STEP_MS * 5);
    }

    /** Lets the main looper and the clock run for about ms milliseconds. */
    public static void idle(long ms) {
        // The condition never holds, so this always runs until the timeout.
        waitUntil(() -> false, ms);
    }

    /** Runs the main looper, advancing its clock with real time, until the condition holds. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time. The condition is checked after every step, so even a
        // timeout of 0 gets one step and one check.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The values the game received for a function, in order. */
    public static List<String> received(String function) {
        List<String> values = new ArrayList<>();
        for (String[] call : GameCallLog.getCalls()) {
            // call[0] is the function name and call[1] the value.
            if (call[0].equals(function)) {
                values.add(call[1]);
            }
        }
        return values;
    }

    /** Waits until the game received the function at least count times; returns the values. */
    public static List<String> awaitReceived(String function, int count, long timeoutMs) {
        // The result of the wait is ignored, so this can return fewer than count values.
        waitUntil(() -> received(function).size() >= count, timeoutMs);
        return received(function);
    }
}
