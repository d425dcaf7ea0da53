package com.b.w.ep;

import static com.b.w.ep.EpSdkTest.consent;
import static com.b.w.ep.EpSdkTest.login;
import static com.b.w.ep.EpSdkTest.paths;
import static com.b.w.ep.EpSdkTest.realNameCheck;
import static com.b.w.ep.EpSdkTest.validation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.b.w.ep.model.proto.Prelogin;
import com.obravan.app.GameActivity;
import com.obravan.testing.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.device.identity.AppSettings;
import localserver.EpServer;

/**
 * The rules the EP jobs rest on, on a first run (fresh EP store): no pre-login before consent, no
 * login without an EP sid, a refused pre-login keeps nothing and drops the provider's sid.
 */
@RunWith(RobolectricTestRunner.class)
public class EpSdkRulesTest {

    @Test
    public void preLoginOnlyAfterConsentAndARefusalDropsTheSid() throws Exception {
        // Before consent the game may log events, but login answers 3 and no EP request is made.
        Program.start();
        Program.game(() -> GameActivity.logEvent("before_consent"));
        assertEquals("3", login().getString("result"));
        assertNull(validation());
        assertTrue(EpServer.requests().isEmpty());

        // Refused: no sid kept, no config fetched, still no login.
        EpServer.preLoginCode = 7;
        // The wait is for the pre-login, because a refused pre-login fetches no config.
        consent(EpServer.PRE_LOGIN_PATH);
        assertEquals(List.of(EpServer.PRE_LOGIN_PATH), paths());
        // A sid of 0 means none is kept.
        assertEquals(0, AppSettings.INSTANCE.getSid());
        assertEquals("3", login().getString("result"));

        // Accepted: login with the sid; a danger user that is not attributed gets no real-name check.
        EpServer.preLoginCode = 0;
        EpServer.danger = true;
        // The config fetch follows only an accepted pre-login, so waiting for it proves
        // acceptance.
        consent(EpServer.CFG_PATH);
        assertEquals("1", login().getString("result"));
        long sid = AppSettings.INSTANCE.getSid();
        // Gives any real-name request time to arrive before asserting that none came.
        Program.idle(500);
        assertNull(realNameCheck());

        // Refused again: the request carries the kept sid, the store keeps it, the provider drops it.
        EpServer.preLoginCode = 7;
        // Cleared so the next pre-login is request 0.
        EpServer.clearRequests();
        consent(EpServer.PRE_LOGIN_PATH);
        // The refused request still carries the sid from the accepted run.
        assertEquals(sid, Prelogin.UPreLoginReq.parseFrom(EpServer.requests().get(0).body).getCommon().getSid());
        assertEquals(sid, AppSettings.INSTANCE.getSid());
        assertEquals("3", login().getString("result"));
    }
}
