package com.obravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.os.Process;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obravan.app.ServicesFirstRunTest.ShadowBWEP;
import com.obravan.config.ConfigManager;
import com.obravan.config.ExConfigUpdater;
import com.obravan.report.BuglyAgent;
import com.obravan.report.EventReporter;
import com.obravan.testing.Program;
import com.tencent.bugly.crashreport.CrashReport;

import org.cocos2dx.lib.GameCallLog;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.EpServer;
import localserver.GameServer;

/**
 * Ex-config, event, crash and exit reports of a returning player (consent and permissions given on
 * an earlier run, servers up at launch). The ex-config test runs first: it reads the launch fetch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServicesReturningPlayerTest.ReturningPlayer.class, shadows = ShadowBWEP.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesReturningPlayerTest {

    /** The game application started by a player who agreed and granted the permissions on an earlier run. */
    public static class ReturningPlayer extends GameApplication {
        /**
         * Consent and permissions are set before super.onCreate, so the application starts already
         * past the first-run prompts.
         */
        @Override
        public void onCreate() {
            // State 1 is the stored consent. It is written before the application's first read of
            // game_info.
            getSharedPreferences("game_info", MODE_PRIVATE).edit().putInt("user_protocol_state", 1).commit();
            shadowOf(this).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            super.onCreate();
        }
    }

    /**
     * Started once per class, before any test's application launches, so the launch fetch of the
     * ex-config reaches a live server.
     */
    @BeforeClass
    public static void startServers() {
        GameServer.start();
        EpServer.start();
    }

    @Before
    public void startProgram() {
        // Both logs are cleared before each launch, so a test sees only the calls of its own run.
        GameCallLog.clear();
        ShadowBWEP.TRACKED.clear();
        Program.start();
    }

    @Test
    public void a_exConfigFetchedAtLaunchIsHandedToTheGameOnceByTheTimer() throws Exception {
        // The fetch made at launch carries the configured channel id 1001 as cpid.
        GameServer.Request fetch = GameServer.awaitRequest("/config/ex", 5000);
        assertNotNull(fetch);
        assertEquals("1001", fetch.params().get("cpid"));
        // The 1 s timer hands it over 10 s after the fetch, and only once.
        List<String> config = Program.awaitReceived("offlineConfigUpdateCallback", 1, 15000);
        assertEquals(1, config.size());
        assertEquals(new JSONObject(config.get(0)).toString(), new JSONObject(BaseGame.getOfflineConfig()).toString());
        // Idling past another 10 s period shows the timer does not hand the config over a second
        // time.
        Program.idle(11000);
        assertEquals(1, Program.received("offlineConfigUpdateCallback").size());
        // One request in total: the hand-over reuses the launch fetch instead of fetching again.
        assertEquals(1, GameServer.requests().stream().filter(r -> r.path.equals("/config/ex")).count());
        // The game asks again: the cached config.
        Program.game(BaseGame::updateOfflineConfig);
        assertEquals(config.get(0), Program.awaitReceived("offlineConfigUpdateCallback", 2, 3000).get(1));
    }

    @Test
    public void gameEventIsPostedToTheServerAndHandedToEp() throws Exception {
        // Launch-time posts are dropped, so the wait finds this event's post.
        GameServer.clearRequests();
        Program.game(() -> GameActivity.reportEvent(1, 5001, "{\"pa\":[3,\"win\"]}"));
        GameServer.Request report = GameServer.awaitRequest("/report/event", 5000);
        JSONObject body = new JSONObject(report.body);
        assertEquals(5001, body.getInt("eid"));
        assertEquals("1001", body.getString("cid"));
        assertEquals("[3,\"win\"]", body.getJSONArray("pa").toString());
        // EP gets the id and "1" as strings, and pa as a map holding its JSON text.
        assertEquals(List.of(Arrays.asList("5001", "1", Map.of("pa", "[3,\"win\"]"))), ShadowBWEP.TRACKED);
    }

    @Test
    public void crashReportStartsAtLaunchWithTheConfiguredIdAndChannel() {
        // Nothing in the test sets these. They come from the configuration read at launch.
        assertEquals("local-bugly-app", CrashReport.getAppID());
        assertEquals("1001", CrashReport.getAppChannel());
        Program.game(() -> {
            BuglyAgent.setUserId("10001");
            BuglyAgent.putUserData("role", "Knight");
            BuglyAgent.postException(4, "LuaError", "attempt to index a nil value", "stack", false);
        });
        assertEquals("10001", CrashReport.getUserId());
        assertEquals("Knight", CrashReport.getUserData(RuntimeEnvironment.getApplication(), "role"));
        // Logged once CrashReport took the exception (its upload goes to Bugly's own host).
        assertTrue(ShadowLog.getLogsForTag("ENJOY_GAME").stream().anyMatch(l -> l.msg.startsWith("Bugly Report Exception : LuaError")));
    }

    @Test
    public void exitReportIsPostedBeforeTheProcessIsKilled() throws Exception {
        // Taken before the exit, since gameExit finishes this screen.
        BaseGame game = BaseGame.getInstance();
        GameServer.clearRequests();
        Program.game(GameActivity::gameExit);
        assertTrue(Program.waitUntil(game::isFinishing, 3000));
        assertEquals(List.of("1"), Program.received("closeConnections"));
        // The system takes the finished game screen down; the exit report is posted, then the kill.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // The test plays the system's part here. The kill is expected only once the screen is
        // destroyed.
        system.callActivityOnPause(game);
        system.callActivityOnStop(game);
        system.callActivityOnDestroy(game);
        assertTrue(Program.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
        // Timeout 0: once the kill is seen, the exit report must already have arrived.
        GameServer.Request report = GameServer.awaitRequest("/report/event", 0);
        JSONObject body = new JSONObject(report.body);
        assertEquals(2, body.getInt("eid"));
        // [launch count, total run s, run s] of the statistics the exit stored.
        JSONObject stats = new JSONObject(new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "game_statistics").toPath())));
        // Statistics are stored in ms and reported in s, e.g. trt 125400 is sent as 125.
        assertEquals(new JSONArray().put(stats.getLong("lc")).put(stats.getLong("trt") / 1000).put(stats.getLong("rt") / 1000).toString(),
                body.getJSONArray("pa").toString());
    }

    @Test
    public void reportSwitchesOfConfigAndExConfig() throws Exception {
        try {
            // EVENT_REPORT on; the ex-config's de list turns event 5001 off.
            assertEquals(List.of(5002, 2), reportsWith(true, "{\"report\":{\"enabled\":1,\"de\":[5001]}}"));
            // The ex-config's report block wins over EVENT_REPORT, the exit report included.
            assertEquals(List.of(), reportsWith(true, "{\"report\":{\"enabled\":0,\"de\":[]}}"));
            // A bad de entry turns no event off.
            assertEquals(List.of(5001, 5002, 2), reportsWith(false, "{\"report\":{\"enabled\":1,\"de\":[\"x\"]}}"));
            // No report block: EVENT_REPORT decides.
            assertEquals(List.of(), reportsWith(false, "{\"pl\":1}"));
        } finally {
            // Restores EVENT_REPORT on with the server's own ex-config, leaving the reporter as a
            // fresh process has it.
            reportsWith(true, null);
        }
        // Type 3 events go to EP only.
        GameServer.clearRequests();
        ShadowBWEP.TRACKED.clear();
        Program.game(() -> GameActivity.reportEvent(3, 5004, "{\"k\":1}"));
        Program.idle(500);
        assertEquals(List.of(Arrays.asList("5004", "1", Map.of("k", "1"))), ShadowBWEP.TRACKED);
        // No event post reached the game server.
        assertEquals(List.of(), ServicesFirstRunTest.reportedIds());
    }

    /**
     * The reporter reads its switches once per process: reset it as a new process has it, with
     * this EVENT_REPORT and this ex-config answer (null: the server's own), then report events
     * 5001, 5002 and the exit; the event ids the server got.
     */
    private static List<Integer> reportsWith(boolean eventReport, String exConfig) throws Exception {
        // These are private fields set by name. If one is renamed, this fails with
        // NoSuchFieldException.
        setStatic(EventReporter.class, "_isInit", false);
        setStatic(EventReporter.class, "_disabledEvents", null);
        // Without a cached config, getRemoteConfig fetches again and takes the queued answer.
        setStatic(ExConfigUpdater.class, "_cachedConfig", null);
        ConfigManager.getConfig().put("EVENT_REPORT", eventReport);
        if (exConfig != null) {
            GameServer.answerNext("/config/ex", exConfig);
        }
        ExConfigUpdater.getRemoteConfig();
        EventReporter.initReporter();

        GameServer.clearRequests();
        Program.game(() -> {
            GameActivity.reportEvent(1, 5001, "[1]");
            GameActivity.reportEvent(1, 5002, "[2]");
        });
        // This task is queued behind the two reports, so reportAndExit runs only after the queue
        // reached them.
        CountDownLatch posted = new CountDownLatch(1);
        App.executeInQueue(posted::countDown);
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        App.reportAndExit();
        assertTrue(Program.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
        // Cleared so the next call's wait sees only its own kill.
        ShadowProcess.clearKilledProcesses();
        return ServicesFirstRunTest.reportedIds();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
