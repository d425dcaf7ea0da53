/*
 * Drives the game activity through its account calls against local game and EP servers, running
 * the tests in name order so that the first one still sees a JVM with no EP session. Each test
 * starts the activity with the shared AccountJobsTest helpers and queues one-off server answers
 * with answerNext. It then checks the login result, the callbacks sent to the game and the number
 * of requests to "/api/0", which are counted as validation attempts. Static server fields and
 * killed-process records outlive a test, so they are reset or measured relative to a saved count.
 */
package com.obravan.account;

import static com.obravan.account.AccountJobsTest.call;
import static com.obravan.account.AccountJobsTest.login;
import static com.obravan.account.AccountJobsTest.start;
import static com.obravan.account.AccountJobsTest.webViewUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Process;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.testing.Program;

import localserver.EpServer;
import localserver.GameServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The rules the account calls rest on: the privacy gate (first, while this JVM has no EP session),
 * the validation answers and retries, the rc 155 kill switch, and the real-name rule.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountRulesTest {

    /**
     * Counts every recorded request to "/api/0" since the server started; the first check in the
     * validation test reads it as an absolute number, and the later checks compare it with a count
     * saved beforehand.
     */
    private static long validations() {
        return GameServer.requests().stream().filter(r -> r.path.equals("/api/0")).count();
    }

    @Test
    public void a_beforeConsentNothingLeavesTheDeviceNotEvenAtExit() throws Exception {
        // Starting with false skips consent, so no network work may begin anywhere in this test.
        GameActivity game = start(false);

        assertEquals("3", login("10001").getString("result"));      // no EP session id, no validation
        // The exit is followed by pause, stop and destroy driven by hand, so any exit-time
        // reporting runs before the process is marked killed.
        Program.game(() -> GameActivity.gameExit(0));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(game);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(game);
        // The server lists are read only after the kill is seen, so an exit report, had one been
        // sent, would already be recorded.
        assertTrue(Program.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
        assertTrue(GameServer.requests().isEmpty());                 // no exit report either
        assertTrue(EpServer.requests().isEmpty());
        assertEquals(0, GameActivity.getUDPFlag());
    }

    @Test
    public void b_consentStartsTheNetworkHeldBack() throws Exception {
        // Each expected request is awaited with its own five-second limit, so the order in which
        // they arrive is not checked.
        start(true);
        assertNotNull(GameServer.awaitRequest("/update/check", 5000));
        assertNotNull(GameServer.awaitRequest("/geo/ip", 5000));
        assertNotNull(GameServer.awaitRequest("/config/ex", 5000));
        assertTrue(Program.waitUntil(() -> GameActivity.getUDPFlag() == 1, 5000));
        assertEquals(1, Program.awaitReceived("offlineConfigUpdateCallback", 1, 3000).size());
    }

    @Test
    public void c_validationAnswersRetriesAndKillSwitch() throws Exception {
        start(true);
        // Clears earlier kill records so the rc 155 check below can only pass on a kill made by
        // this test.
        ShadowProcess.clearKilledProcesses();

        // answerNext queues an answer for the next request to that path only; later requests get
        // the server's default answer.
        GameServer.answerNext("/api/0", "{\"rc\":151}");
        assertEquals("3", login("0").getString("result"));
        // The idle gives a retry time to arrive before the count is read, so a count of 1 really
        // means none was made.
        Program.idle(1500);
        assertEquals(1, validations());                               // no retry

        // Four queued 152 answers cover the first try plus three retries, so every attempt fails
        // and the login ends with "-1".
        for (int i = 0; i < 4; i++) {
            GameServer.answerNext("/api/0", "{\"rc\":152}");
        }
        long before = validations();
        assertEquals("-1", login("0").getString("result"));          // first try and 3 retries
        assertEquals(4, validations() - before);

        // Only one 152 is queued, so the retry gets the default answer and the login ends with
        // "1".
        GameServer.answerNext("/api/0", "{\"rc\":152}");
        assertEquals("1", login("0").getString("result"));           // a retry that succeeds

        String[] messages = {"此账号已注销。", "此账号已冻结。"};
        for (int i = 0; i < 2; i++) {
            // Round 0 sends rc 153 and round 1 sends rc 154; each adds exactly one SDKLogout
            // carrying "1" and shows its own dialog message, and the user stays unvalidated.
            GameServer.answerNext("/api/0", "{\"rc\":" + (153 + i) + "}");
            Program.game(() -> GameActivity.startLogin("0", "player1", "tok1", 1, 5));
            assertEquals(i + 1, Program.awaitReceived("SDKLogout", i + 1, 5000).size());
            assertEquals("1", Program.received("SDKLogout").get(i));
            // The short idle lets the dialog be posted before the latest one is read.
            Program.idle(200);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(messages[i], shadowOf(alert).getMessage().toString());
            assertFalse(BaseGame.s_isUserValidated);
        }

        // The callback and request counts are saved first, so the checks after the kill can show
        // that nothing was added except the single validation request.
        int logins = Program.received("SDKLoginCallBack").size();
        long tries = validations();
        GameServer.answerNext("/api/0", "{\"rc\":155}");
        Program.game(() -> GameActivity.startLogin("0", "player1", "tok1", 1, 5));
        assertTrue(Program.waitUntil(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
        Program.idle(1500);
        assertEquals(logins, Program.received("SDKLoginCallBack").size());   // no answer,
        assertEquals(tries + 1, validations());                                 // no retry
    }

    @Test
    public void d_realNameIsCheckedForRiskyUsersAndOnlyWaivedByTheServerOrIgnore() throws Exception {
        // These static EP server settings make the login come back as a risky user; they are reset
        // in finally because they would otherwise carry into later tests.
        EpServer.attribution = "channel-7";
        EpServer.danger = true;
        try {
            GameActivity game = start(true);
            String uid = login("0").getString("uid");
            String page = GameServer.BASE_URL + "/realname/auth?mid=" + uid;
            assertTrue(Program.waitUntil(() -> page.equals(webViewUrl(game)), 5000));   // automatic check

            String ext = "{\"mode\":1,\"mid\":" + uid + "}";
            // Mode 2 answers -1 at once. Mode 1 only reports 0 after the server status is set to 0
            // and one unchecked mode 1 call has had 500 ms to finish.
            assertEquals(-1, (int) call(() -> GameActivity.checkRealNameAuth("{\"mode\":2,\"mid\":" + uid + "}")));
            GameServer.setRealNameStatus(Integer.parseInt(uid), 0);
            call(() -> GameActivity.checkRealNameAuth(ext));
            Program.idle(500);
            assertEquals(0, (int) call(() -> GameActivity.checkRealNameAuth(ext)));
            assertEquals(0, (int) call(() -> GameActivity.startRealNameAuth(ext)));
            // Without ignore the start call answers 0, while ignore:1 makes it answer 1.
            assertEquals(1, (int) call(() -> GameActivity.startRealNameAuth("{\"mode\":1,\"ignore\":1,\"mid\":" + uid + "}")));
        } finally {
            EpServer.attribution = "";
            EpServer.danger = false;
        }
    }
}
