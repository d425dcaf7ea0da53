/*
 * Tests a first run with no consent stored: before the user agrees, nothing reaches the network
 * and crash reporting stays off, while analytics, share, push and feedback calls still answer the
 * game. Before each test, the local server's request log, the game call log and the shadow's
 * tracked list are cleared, and only then is the program started, so each test sees only its own
 * traffic. A Robolectric shadow of BWEP records every actionTrack call in a shared static list,
 * then forwards it to the real method, so EP still runs. The a_ prefix makes the gate test run
 * first under name order, before any test gives consent.
 */
package com.obravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import com.b.w.ep.BWEP;
import com.obravan.plugins.ad.ADManager;
import com.obravan.testing.Program;
import com.tencent.bugly.crashreport.CrashReport;

import org.cocos2dx.lib.GameCallLog;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.GameServer;

/**
 * Analytics, share, push, feedback, and the privacy gate of the reports and the ex-config on a
 * first run (no consent stored). The gate test runs first: consent, once given, holds for the
 * process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServicesFirstRunTest.ShadowBWEP.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesFirstRunTest {

    /** Records what reaches the EP facade, then lets the call through to the EP SDK. */
    @Implements(BWEP.class)
    public static class ShadowBWEP {
        /**
         * One entry per actionTrack call, in call order, as [name, category, params]; a
         * copy-on-write list lets calls from other threads append while the test thread reads it.
         */
        static final List<List<Object>> TRACKED = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void actionTrack(String name, String category, Map<String, Object> params) {
            TRACKED.add(Arrays.asList(name, category, params));
            // The reflector's @Direct method runs BWEP's original static code, so the call reaches
            // EP without re-entering this shadow.
            reflector(BWEPCalls.class).actionTrack(name, category, params);
        }
    }

    @ForType(BWEP.class)
    interface BWEPCalls {
        @Static
        @Direct
        void actionTrack(String name, String category, Map<String, Object> params);
    }

    /**
     * Share payload for launchShare; the share test expects the sent text to be its text and url
     * joined by a newline.
     */
    static final String SHARE = "{\"title\":\"Join\",\"text\":\"Play with me\",\"url\":\"http://127.0.0.1/s/1\",\"img\":\"\"}";

    /**
     * Logs are cleared before Program.start, so requests made during this test's start-up are kept
     * while those of earlier tests are dropped.
     */
    @Before
    public void startProgram() {
        GameServer.reset();
        GameCallLog.clear();
        ShadowBWEP.TRACKED.clear();
        Program.start();
    }

    /** Event ids of the reports the server got, in order. */
    static List<Integer> reportedIds() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Requests to any other path are skipped.
        for (GameServer.Request r : GameServer.requests()) {
            if (r.path.equals("/report/event")) {
                // getInt throws a JSONException when a report body has no numeric eid, which fails
                // the test instead of skipping that report.
                ids.add(new JSONObject(r.body).getInt("eid"));
            }
        }
        return ids;
    }

    @Test
    public void a_privacyGateHoldsUntilConsentThenExConfigIsFetchedAndRetried() throws Exception {
        // One-element array, because the lambda passed to Program.game may only capture
        // effectively final locals but must hand back a result.
        int[] result = new int[1];
        Program.game(() -> {
            result[0] = GameActivity.reportEvent(1, 5001, "[7]");
            BaseGame.updateOfflineConfig();
        });
        // Waiting until ShadowProcess records the kill proves the exit path ran; the extra 500 ms
        // idle gives any late request time to reach the server.
        App.reportAndExit();
        assertTrue(Program.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
        Program.idle(500);
        // Before consent: no network at all (update, GEO, ex-config, reports, exit report), no Bugly.
        assertEquals(1, result[0]);
        assertEquals(List.of(), GameServer.requests());
        // The app id staying "unknown" shows CrashReport was not started with the configured id.
        assertEquals("unknown", CrashReport.getAppID());
        assertEquals("", BaseGame.getOfflineConfig());
        assertEquals(List.of(), Program.received("offlineConfigUpdateCallback"));

        // Consent while the ex-config server fails (twice: the fetch and the sync): no config yet.
        GameServer.answerNext("/config/ex", "<html>busy</html>");
        // The two queued failures are used by the fetch and the sync that consent triggers; a
        // third request gets the server's own answer.
        GameServer.answerNext("/config/ex", "<html>busy</html>");
        Program.game(() -> result[0] = GameActivity.onUserAgreeProtocol("{}"));
        assertEquals(1, result[0]);
        // Both failed requests must arrive before the test checks that no config was handed over.
        assertTrue(Program.waitUntil(() -> GameServer.requests().stream().filter(r -> r.path.equals("/config/ex")).count() == 2, 5000));
        Program.idle(500);
        assertEquals(List.of(), Program.received("offlineConfigUpdateCallback"));
        // Crash reporting starts on consent even though the ex-config failed.
        assertEquals("local-bugly-app", CrashReport.getAppID());

        // The 1 s timer asks again 10 s later; the answer is cached, saved and handed over.
        List<String> config = Program.awaitReceived("offlineConfigUpdateCallback", 1, 15000);
        List<GameServer.Request> fetches = GameServer.requests().stream().filter(r -> r.path.equals("/config/ex")).toList();
        // Three fetches: the two failed ones plus the timer's retry, the one that succeeds.
        assertEquals(3, fetches.size());
        assertEquals("1001", fetches.get(2).params().get("cpid"));
        String saved = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ex_config.json").toPath()));
        // Parsing both sides compares content, not the exact text written to ex_config.json.
        assertEquals(new JSONObject(config.get(0)).toString(), new JSONObject(saved).toString());
        assertEquals(new JSONObject(config.get(0)).toString(), new JSONObject(BaseGame.getOfflineConfig()).toString());

        // Reports go out now.
        Program.game(() -> GameActivity.reportEvent(1, 5001, "[7]"));
        // Only 5001 arrives: the report made before consent is not held back and sent now.
        assertNotNull(GameServer.awaitRequest("/report/event", 5000));
        assertEquals(List.of(5001), reportedIds());
    }

    /** Each Application the host makes adds the provider again (a process makes one): events are compared once each. */
    @Test
    public void analyticsEventsAndAdErrorsGoToEp() {
        String[] conversion = new String[1];
        Program.game(() -> {
            GameActivity.logEvent("level_up");
            GameActivity.logEventWithParam("shop", "open");
            GameActivity.logEventWithParams("battle", "{\"round\":3}");
            // Only logEvent, logEventWithParam and logEventWithParams are expected to reach EP;
            // the reward, item and level calls leave no entry.
            GameActivity.logRewards("gold", 1, 10f, 2);
            GameActivity.logItemUse("sword", 1, 5f);
            GameActivity.logItemBuy("shield", 1, 8f);
            GameActivity.logStartLevelEvent("1");
            GameActivity.logFinishLevelEvent("1");
            GameActivity.logFailLevelEvent("2");
            conversion[0] = GameActivity.getConversionData();
        });
        // Called outside Program.game; the expected entry shows the ad id trimmed of its spaces
        // and every number turned into a string.
        ADManager.getInstance().logAdError(4, 33, " banner-1 ", 1, 21, "no fill");

        // Every entry has category "1"; level_up has null params, a single param is keyed "param",
        // and the JSON number 3 stays an Integer.
        assertEquals(List.of(
                Arrays.asList("level_up", "1", null),
                Arrays.asList("shop", "1", Map.of("param", "open")),
                Arrays.asList("battle", "1", Map.of("round", 3)),
                Arrays.asList("ad_error", "1", Map.of("adtype", "4", "provider", "33", "adid", "banner-1",
                        "error", "1", "code", "21", "msg", "no fill"))), ShadowBWEP.TRACKED.stream().distinct().toList());
        // With no conversion source, the answer is an empty string.
        assertEquals("", conversion[0]);
    }

    @Test
    public void webLinkShareOpensTheChooserAndAnswersTheGame() throws Exception {
        // A device has an app that takes shared text.
        ComponentName sender = new ComponentName("org.example.messenger", "org.example.messenger.Send");
        // ACTION_SEND with DEFAULT category and text/plain makes the fake app match the send
        // intent; without it the chooser cannot open, as the error-path test shows.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sender);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sender, filter);

        int[] result = new int[2];
        Program.game(() -> {
            result[0] = GameActivity.isShareEnabled();
            result[1] = GameActivity.launchShare("Join", "Play with me", "", SHARE);
        });
        assertEquals(1, result[0]);
        assertEquals(1, result[1]);
        // The started activity is the chooser; the real send intent travels in its EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Join", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me\nhttp://127.0.0.1/s/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // Code 1 tells the game the chooser opened.
        assertEquals(List.of("{\"code\":1}"), Program.awaitReceived("shareCallback", 1, 3000));
    }

    @Test
    public void channelShareDoesNothingAndInstallParamsAnswerOne() {
        int[] result = new int[1];
        Program.game(() -> {
            // This share is expected to have no effect at all: no game callback and no EP entry.
            GameActivity.share("1", "Join", "Play with me", "http://127.0.0.1/s/1", "{}");
            result[0] = GameActivity.getInstallParams("{}");
        });
        assertEquals(1, result[0]);
        assertEquals(List.of(), GameCallLog.getCalls());
        assertEquals(List.of(), ShadowBWEP.TRACKED);
    }

    @Test
    public void pushWithoutProviderAnswersZero() {
        int[] result = new int[2];
        Program.game(() -> {
            // The extended info is not sent anywhere when no push provider is present.
            GameActivity.callExtendInfoSubmit("10001", "sdk-1", "session", "Hero", "", "");
            result[0] = BaseGame.hasPushPlugin();
            result[1] = BaseGame.isNotificationEnabled();
        });
        assertEquals(0, result[0]);
        assertEquals(0, result[1]);
        assertEquals(List.of(), GameServer.requests());
    }

    @Test
    public void feedbackWithoutProviderAnswersAsNone() {
        int[] result = new int[3];
        Program.game(() -> {
            result[0] = GameActivity.isFeedbackEnabled();
            result[1] = GameActivity.launchFeedback("10001", "Hero", "S1", "Knight");
            result[2] = GameActivity.getFeedbackUnreadCount();
        });
        assertEquals(0, result[0]);
        // -1, not 0, for launch and unread count means there is no feedback provider.
        assertEquals(-1, result[1]);
        assertEquals(-1, result[2]);
        assertEquals(List.of(), GameCallLog.getCalls());
    }

    @Test
    public void errorPathsAnswerTheGameAndSendNothing() {
        int[] result = new int[3];
        Program.game(() -> {
            // Event id 0 is refused with 0.
            result[0] = GameActivity.reportEvent(1, 0, "[1]");
            // A param string that is not valid JSON is refused.
            result[1] = GameActivity.reportEvent(1, 5003, "{oops");
            // A share payload that is not JSON is refused before any chooser.
            result[2] = GameActivity.launchShare("Join", "Play", "", "not json");
            // An empty event name leaves no EP entry.
            GameActivity.logEvent("");
        });
        assertEquals(0, result[0]);
        assertEquals(0, result[1]);
        assertEquals(0, result[2]);
        assertEquals(List.of(), ShadowBWEP.TRACKED);

        // No app takes the share: the chooser cannot open and the game hears an error.
        Program.game(() -> result[2] = GameActivity.launchShare("Join", "Play", "", SHARE));
        assertEquals(1, result[2]);
        assertEquals(List.of("{\"code\":2}"), Program.awaitReceived("shareCallback", 1, 3000));
        Program.idle(300);
        // None of the refused reports reach the server, even after 300 ms of idle.
        assertEquals(List.of(), GameServer.requests().stream().filter(r -> r.path.equals("/report/event")).toList());
    }
}
