package com.obravan.plugins.ad;

import static com.obravan.plugins.ad.AdJobsTest.answerPermissions;
import static com.obravan.plugins.ad.AdJobsTest.events;
import static com.obravan.plugins.ad.AdJobsTest.focus;
import static com.obravan.plugins.ad.AdJobsTest.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.QueuedWork;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.LauncherActivity;
import com.obravan.app.MainActivity;
import com.obravan.config.ConfigManager;
import com.obravan.gamesdk.R;
import com.obravan.sdk.common.utils.Utils;
import com.obravan.testing.Program;

import localserver.EpServer;
import localserver.GameServer;

import org.cocos2dx.lib.GameCallLog;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The online ad config of a first run (reward mode, splash ids, eCPM floor), then the next start of
 * the app with what that run left in its data directory: the splash ad and, with HOT_SPLASH on, the
 * hot splash. The next start needs the first run: methods run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SplashAdTest {
    /** Files of the data directory the first run left, by relative path. */
    private static final Map<String, byte[]> LEFT = new HashMap<>();

    @Test
    public void firstRunTakesTheOnlineConfig() throws Exception {
        // The last activity reached is the game screen; the game's calls below run on its game
        // thread.
        Application app = RuntimeEnvironment.getApplication();
        List<Activity> reached = Program.start();
        Activity game = reached.get(reached.size() - 1);
        assertEquals(1, (int) game(() -> GameActivity.onUserAgreeProtocol("{}")));
        // The same flags are used as the global switches and inside provider 33.
        String flags = "\"splashFlag\":1,\"interstitialFlag\":1,\"rewardFlag\":1";
        // Provider 33 has eCPM 100 and the splash ids "splash-1,splash-2" in that order; the next
        // start shows splash-1 cold and splash-2 hot. Reward mode is m:1.
        String providers = "[{\"id\":33," + flags + ",\"iECPM\":100,\"ext\":{\"s\":{\"splashFlag\":1,\"adId\":\"splash-1,splash-2\"},"
                + "\"r\":{\"rewardFlag\":1,\"m\":1}}}]";
        assertEquals(1, (int) game(() -> GameActivity.initAd("{" + flags + "}", providers)));
        // The next start reads this preference from the copied data directory, so the splash only
        // shows there if it is written here.
        assertEquals("1", Utils.readPreference(app, "ad", "splashad_enabled"));
        answerPermissions(game);
        focus(game);

        // reward mode 1 (auto-loading provider): every event names the ready placement
        assertTrue(Program.waitUntil(() -> events(0, 7).equals("2") && ADLoader.getAdProvider(7) != null, 15000));
        assertEquals(1, (int) game(() -> GameActivity.showRewardAd("{\"mid\":10001,\"adPosTag\":2}")));
        // The sequence ends with a second 2: in mode 1 the next ad is loaded after the show.
        assertTrue(Program.waitUntil(() -> events(0, 7).equals("2,3,6,5,2"), 15000));
        for (String callback : Program.received("adCallback")) {
            // The callback is the assertion message, so a failure shows the whole callback.
            assertEquals(callback, "reward-1", new JSONObject(callback).getString("adid"));
        }
        // the interstitial loads, but its eCPM 1.00 is not above the floor of 100 hundredths
        assertTrue(Program.waitUntil(() -> EpServer.requests().stream().anyMatch(r -> new String(r.body).contains("&tp=200&type=LOAD&")), 15000));
        // The eCPM of 1.00 is 100 hundredths, equal to the floor, so the interstitial stays
        // unavailable.
        assertEquals(0, (int) game(() -> GameActivity.isAdAvailable("{}", 3)));
        assertEquals("", events(0, 3));

        // leave: what the run wrote stays in the data directory
        QueuedWork.waitToFinish();
        Path data = app.getDataDir().toPath();
        // LEFT is static, so the next method sees what this one copied. It runs after this one in
        // name order.
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                LEFT.put(data.relativize(file).toString(), Files.readAllBytes(file));
            }
        }
    }

    @Test
    @Config(application = NextStart.class)
    public void nextStartShowsTheSplashThenTheHotSplash() throws Exception {
        // This guard fails when the method runs alone, without the first run.
        assertFalse("needs the first run", LEFT.isEmpty());
        // Calls and requests of the first run are dropped, so only this start's are counted.
        GameCallLog.clear();
        GameServer.clearRequests();
        // With permissions granted up front, no permission screen breaks the chain of activities.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AdJobsTest.PERMISSIONS);

        // the launcher shows the splash in its container, then goes on to the game
        List<Activity> reached = new ArrayList<>(Program.start());
        // The launcher may still hold the splash when follow() stops after 3 s, so the chain is
        // followed once more with a longer wait.
        if (!(reached.get(reached.size() - 1) instanceof MainActivity)) {
            reached.addAll(Program.follow(Program.nextActivity(15000), 3000));
        }
        // Index 0 is the manifest's launcher entry. LauncherActivity is the one it starts.
        Activity launcher = reached.get(1);
        assertTrue(launcher instanceof LauncherActivity);
        // The only child of the container is the splash ad view.
        assertEquals(1, ((ViewGroup) launcher.findViewById(R.id.splash_container)).getChildCount());
        Activity game = reached.get(reached.size() - 1);
        assertTrue(game instanceof MainActivity);
        // A cold start uses the first id of the splash list.
        assertTrue(Program.waitUntil(() -> adReports().equals("200 splash-1,203 splash-1"), 15000));
        // Splash ads send the game no adCallback.
        assertEquals(List.of(), Program.received("adCallback"));

        // back in front within HOT_SPLASH_INTERVAL: nothing; after it: the splash over the game
        background(game, 1000);
        assertNull(Program.nextActivity(500));
        // Only the hot splash's reports are left to compare.
        GameServer.clearRequests();
        background(game, 2500);
        Intent hot = Program.nextActivity(2000);
        assertEquals(LauncherActivity.class.getName(), hot.getComponent().getClassName());
        assertTrue((hot.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity splash = Program.follow(hot, 3000).get(0);
        // The hot splash finishes itself, and nothing else is started, so the game stays
        // underneath.
        assertTrue(Program.waitUntil(splash::isFinishing, 15000));
        assertNull(Program.nextActivity(500));
        // The hot splash takes the next id of the list.
        assertTrue(Program.waitUntil(() -> adReports().equals("200 splash-2,203 splash-2"), 15000));
    }

    /** The app started again: the first run's data directory is back, HOT_SPLASH is on. */
    public static class NextStart extends GameApplication {
        @Override
        public void attachBaseContext(Context base) {
            try {
                // The files are written before super.attachBaseContext, so the app's start-up
                // already sees the first run's data.
                for (Map.Entry<String, byte[]> file : LEFT.entrySet()) {
                    Path path = new File(base.getDataDir(), file.getKey()).toPath();
                    Files.createDirectories(path.getParent());
                    Files.write(path, file.getValue());
                }
                // With an interval of 2000 ms, the background() calls of 1000 and 2500 ms fall on
                // either side of it.
                ConfigManager.getConfig(base).getJSONObject("AD").put("HOT_SPLASH", 1).put("HOT_SPLASH_INTERVAL", 2000);
            } catch (Exception e) {
                // A partial restore stops the start instead of running on half the data.
                throw new IllegalStateException(e);
            }
            super.attachBaseContext(base);
        }
    }

    /** The app goes to the background for ms of real time (the app's clock), then back in front. */
    private static void background(Activity game, long ms) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The same order as Android: pause, stop, then restart, start and resume.
        instrumentation.callActivityOnPause(game);
        instrumentation.callActivityOnStop(game);
        // idle() moves the looper clock along with real time, so the app measures about ms of
        // absence.
        Program.idle(ms);
        instrumentation.callActivityOnRestart(game);
        instrumentation.callActivityOnStart(game);
        instrumentation.callActivityOnResume(game);
    }

    /** "eid adid" of the ad reports the game server received. */
    private static String adReports() {
        List<String> reports = new ArrayList<>();
        for (GameServer.Request request : GameServer.requests()) {
            // Only event reports count; other requests to the game server are skipped.
            if (request.path.equals("/report/event")) {
                try {
                    JSONObject json = new JSONObject(request.body);
                    JSONArray pa = json.getJSONArray("pa");
                    // Index 5 of "pa" holds the ad id.
                    reports.add(json.getInt("eid") + " " + pa.getString(5));
                } catch (Exception e) {
                    // A report that cannot be read fails the test, with its body as the message.
                    throw new AssertionError(request.body, e);
                }
            }
        }
        return String.join(",", reports);
    }
}
