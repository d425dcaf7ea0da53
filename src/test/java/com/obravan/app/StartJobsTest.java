/*
 * Tests the app's start path by driving activities the way Android does, through Robolectric
 * controllers and the Instrumentation, and by calling the game's static entry points through
 * Program.game. The start and call helpers come from AccountJobsTest. Tests that change the shared
 * config JSON (ENTRANCE_ACTIVITY_MODE, FOLD_SCREEN) put the value back to 0 in a finally block, so
 * later tests see the default. The local GameServer and EpServer are started by the tests that
 * need them, and the b_ test expects neither to receive any request while consent is missing.
 */
package com.obravan.app;

import static com.obravan.account.AccountJobsTest.call;
import static com.obravan.account.AccountJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Process;
import android.widget.FrameLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obravan.app.ui.FullScreenVideoView;
import com.obravan.config.ConfigManager;
import com.obravan.gamesdk.R;
import com.obravan.payment.PaymentManager;
import com.obravan.plugins.ad.ADManager;
import com.obravan.testing.Program;

import localserver.EpServer;
import localserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVideoView;

import java.util.List;

/**
 * The start: the application, the entrance, launcher and update screens, the game screen, exit
 * and restart, driven the way Android and the game drive them. The game screen runs first (name
 * order): its timer is seen fetching the ex-config, which happens only while none is cached yet.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobsTest {

    /**
     * Maps started activities to simple class names, so a start sequence can be compared as a list
     * of strings.
     */
    private static List<String> names(List<Activity> activities) {
        return activities.stream().map(a -> a.getClass().getSimpleName()).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void b_applicationStartsItsManagersAndWaitsForConsent() {
        start(false);
        assertTrue(PaymentManager.getInstance().isEnabled());
        assertTrue(ADManager.getInstance().isEnabled());
        // lc is the launch count, so it is at least 1 once the application has started.
        assertTrue(GameStatistics.getCurStatistics().optLong("lc") >= 1);
        Program.idle(1000);
        // A second of idle without consent must leave both servers without requests.
        assertTrue(GameServer.requests().isEmpty());
        assertTrue(EpServer.requests().isEmpty());
    }

    @Test
    public void c_entranceVideoPlaysThenMovesOn() throws Exception {
        JSONObject config = ConfigManager.getConfig(RuntimeEnvironment.getApplication());
        try {
            // Mode 1 makes EntranceActivity play the video; the loop ends it once by completion
            // (end 0) and once by error (end 1).
            config.put("ENTRANCE_ACTIVITY_MODE", 1);
            for (int end = 0; end < 2; end++) {
                Activity entrance = Robolectric.buildActivity(EntranceActivity.class).setup().get();
                FrameLayout container = entrance.findViewById(R.id.entrance_container);
                ShadowVideoView video = shadowOf((FullScreenVideoView) container.getChildAt(0));
                assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, entrance.getRequestedOrientation());
                assertEquals("android.resource://com.obravan.gamesdk/" + R.raw.entrance, video.getVideoPath());
                assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
                // Nothing starts while the video is still playing.
                assertNull(shadowOf(entrance).getNextStartedActivity());
                if (end == 0) {
                    video.getOnCompletionListener().onCompletion(null);
                } else {
                    // Error 1 with extra -1004 are MediaPlayer's unknown and I/O error codes;
                    // returning true means the screen handled the error itself.
                    assertTrue(video.getOnErrorListener().onError(null, 1, -1004));
                }
                // Either ending starts LauncherActivity and finishes the entrance screen.
                assertEquals(LauncherActivity.class.getName(), shadowOf(entrance).getNextStartedActivity().getComponent().getClassName());
                assertTrue(entrance.isFinishing());
            }
        } finally {
            config.put("ENTRANCE_ACTIVITY_MODE", 0);
        }
    }

    @Test
    public void d_launcherKeepsTheDeepLinkAndMovesOnToTheGame() throws Exception {
        start(true);
        // Granting the permissions up front lets the launcher move on without stopping for a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("obravangame://invite?code=7"))
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);

        assertEquals(List.of("LauncherActivity", "MainActivity"), names(Program.follow(link, 5000)));
        // The launch scheme comes back as JSON with the link's host and its query parameters in a
        // params object.
        JSONObject scheme = new JSONObject(call(BaseGame::getLaunchScheme));
        assertEquals("invite", scheme.getString("host"));
        assertEquals("7", scheme.getJSONObject("params").getString("code"));
    }

    @Test
    public void e_updateScreenMovesOnWhenNoUpdateRuns() {
        GameServer.start();
        EpServer.start();
        Intent update = new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class);
        // With no update running, the update screen hands over to MainActivity within 3 s.
        assertEquals(List.of("UpdateActivity", "MainActivity"), names(Program.follow(update, 3000)));
    }

    @Test
    public void a_gameScreenTimerLifecycleAndFoldScreen() throws Exception {
        JSONObject config = ConfigManager.getConfig(RuntimeEnvironment.getApplication());
        // FOLD_SCREEN 1 makes the game screen report size changes through onScreenResized.
        config.put("FOLD_SCREEN", 1);
        try {
            GameServer.start();
            EpServer.start();
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            GameServer.answerNext("/config/ex", "busy");                // the start-up fetches fail,
            GameServer.answerNext("/config/ex", "busy");                // the 1 s timer tries again 10 s on
            // Consent triggers the start-up fetches that use the two queued failures.
            Program.game(() -> GameActivity.onUserAgreeProtocol("{}"));
            Program.idle(2000);
            // Pausing after 2 s, then idling 10 s, shows the timer does not retry while the screen
            // is paused.
            screen.pause();
            Program.idle(10000);
            assertTrue(Program.received("offlineConfigUpdateCallback").isEmpty());   // no timer while paused
            screen.resume();
            // After resume, the retry happens and the config arrives within 4 s.
            assertEquals(1, Program.awaitReceived("offlineConfigUpdateCallback", 1, 4000).size());
            // Three fetches: the two failed ones and the retry after resume.
            assertEquals(3, GameServer.requests().stream().filter(r -> r.path.equals("/config/ex")).count());

            // A 900x500 dp screen is wider than tall, so the resized width must exceed the height.
            RuntimeEnvironment.setQualifiers("w900dp-h500dp");
            screen.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            JSONObject size = new JSONObject(Program.awaitReceived("onScreenResized", 1, 2000).get(0));
            assertTrue(size.getInt("width") > size.getInt("height"));
        } finally {
            config.put("FOLD_SCREEN", 0);
        }
    }

    @Test
    public void f_gameExitClosesReportsAndEndsTheProcess() throws Exception {
        Activity game = start(true);
        GameServer.clearRequests();
        // Kills recorded by earlier tests are cleared so the wait below sees only this exit.
        ShadowProcess.clearKilledProcesses();

        Program.game(() -> GameActivity.gameExit(9));
        assertEquals(List.of("1"), Program.awaitReceived("closeConnections", 1, 2000));
        assertTrue(Program.waitUntil(game::isFinishing, 2000));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);     // the system ends the task
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(game);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(game);
        assertTrue(Program.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
        // The exit report has eid 2; its pa field is a JSON array whose first element is the
        // stored launch count.
        JSONObject report = GameServer.requests().stream().filter(r -> r.path.equals("/report/event"))
                .map(r -> new JSONObject(r.params())).filter(r -> r.optInt("eid") == 2).findFirst().get();
        assertEquals(GameStatistics.getCurStatistics().optLong("lc"), new JSONArray(report.getString("pa")).getLong(0));
    }

    @Test
    public void g_restartSchedulesTheLaunchAndEndsTheProcess() {
        start(true);
        ShadowProcess.clearKilledProcesses();
        // restartApp schedules an alarm for the launch and ends the process.
        Program.game(BaseGame::restartApp);

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm must fire within 1 s of now.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= 1000);
        assertTrue(shadowOf(alarm.operation).isImmutable());                      // required from SDK 31
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Firing the alarm sends its pending intent, which starts EntranceActivity.
        shadowOf(alarms).fireAlarm(alarm);
        Intent launch = Program.nextActivity(2000);
        assertEquals(EntranceActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(List.of("EntranceActivity", "LauncherActivity"), names(Program.follow(launch, 2000)));   // then as at any start
    }
}
