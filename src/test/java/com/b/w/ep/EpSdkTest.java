package com.b.w.ep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.anythink.core.api.ATAdInfo;
import com.b.w.ep.ad.ActionType;
import com.b.w.ep.info.CustomLoginInfoGetter;
import com.b.w.ep.model.proto.Cfg;
import com.b.w.ep.model.proto.Common;
import com.b.w.ep.model.proto.Prelogin;
import com.obravan.account.AccountManager;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.plugins.ad.provider.ToponAdProvider;
import com.obravan.testing.Program;
import com.privilor.common.fridge.Fridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.device.identity.AppContextHolder;
import app.device.identity.AppSettings;
import app.login.RemoteConfigManager;
import localserver.EpServer;
import localserver.GameServer;

/**
 * The EP SDK jobs, entered through the Java code that calls BWEP: the application start, the
 * game's consent, login and events, and the TopOn ad reports. The EP store and the SDK's statics
 * stay between the methods of this class, so each method starts the program and gives consent
 * itself.
 */
@RunWith(RobolectricTestRunner.class)
public class EpSdkTest {

    /**
     * The SDK's statics outlive each test, so every test starts from no attribution, no danger
     * user and an accepted pre-login.
     */
    @Before
    public void resetEpServer() {
        EpServer.attribution = "";
        EpServer.danger = false;
        EpServer.preLoginCode = 0;
        EpServer.clearRequests();
    }

    @Test
    public void initHandsTheKeptSidToTheProviderOfTheNextStart() throws Exception {
        Program.start();
        EPConfig config = AppContextHolder.getInstance().getConfig();
        // The same channel "1001" shows up later as apkchn and as the deregistration channel_id.
        assertEquals("http://127.0.0.1", config.getHost());
        assertEquals("1001", config.getChannel());
        consent(EpServer.CFG_PATH);
        long sid = AppSettings.INSTANCE.getSid();
        assertTrue(sid > 0);

        // The account part of the next application start, as GameApplication runs it: a new
        // provider whose BWEP init callback reads the kept sid (no pre-login in this run).
        GameApplication app = GameApplication.getInstance();
        // Runs in the order the Application lifecycle uses: attach first, then create.
        AccountManager.getInstance().onApplicationAttachBaseContext(app, app.getBaseContext());
        AccountManager.getInstance().onApplicationCreate(app);
        // Cleared after the restart, so a pre-login made by it would show up below.
        EpServer.clearRequests();
        assertEquals("1", login().getString("result"));
        // t_tuid carries the sid as a decimal string.
        assertEquals(String.valueOf(sid), validation().get("t_tuid"));
        assertTrue(EpServer.requests().isEmpty());
    }

    @Test
    public void consentRunsThePreLoginAndKeepsItsAnswer() throws Exception {
        Program.start();
        // Set before consent, so the pre-login answer carries the attribution.
        EpServer.attribution = "ad_channel_7";
        consent(EpServer.CFG_PATH);

        // The pre-login is the first request consent makes.
        EpServer.Request pre = EpServer.requests().get(0);
        assertEquals(EpServer.PRE_LOGIN_PATH, pre.path);
        Common.CommonParams common = Prelogin.UPreLoginReq.parseFrom(pre.body).getCommon();
        assertEquals("1001", common.getApkchn());
        assertEquals(GameApplication.getInstance().getPackageName(), common.getPkgname());
        assertFalse(common.getLdid().isEmpty());
        assertTrue(AppSettings.INSTANCE.getSid() > 0);
        assertTrue(AppSettings.INSTANCE.getRegisterTime() > 0);
        assertEquals("ad_channel_7", AppSettings.INSTANCE.getAttribution());
        BWEP.getInfoGetter().loginInfoGetter();
        assertTrue(CustomLoginInfoGetter.isAttributed());
        assertEquals(AppSettings.INSTANCE.getSid(), CustomLoginInfoGetter.getSId());
    }

    @Test
    public void loginSendsTheSidAndChecksRealNameOfAttributedDangerUsers() throws Exception {
        Program.start();
        EpServer.attribution = "ad_channel_7";
        // The check needs both attribution and danger. The rules test shows that danger alone gets
        // no check.
        EpServer.danger = true;
        consent(EpServer.CFG_PATH);

        JSONObject result = login();
        assertEquals("1", result.getString("result"));
        assertEquals(String.valueOf(AppSettings.INSTANCE.getSid()), validation().get("t_tuid"));
        // The real-name request comes after the login callback, so it is polled for. Its mid is
        // the uid that login returned.
        assertTrue(Program.waitUntil(() -> result.optString("uid").equals(realNameCheck()), 3000));
    }

    @Test
    public void gameEventsReachTheTrackerWhichSendsNothing() {
        Program.start();
        consent(EpServer.CFG_PATH);
        // The config the tracker checks is there; its version is read under a hidden key that
        // must also hold an object (ResponseParser.kt:10,12), so TrackManager.kt:38 returns
        // before queueing or sending.
        assertNotNull(RemoteConfigManager.INSTANCE.getAppConfig());
        EpServer.clearRequests();

        // A one-slot array lets the lambda on the game thread hand back the result.
        int[] reported = new int[1];
        Program.game(() -> {
            GameActivity.logEventWithParams("level_up", "{\"lv\":3}");
            reported[0] = GameActivity.reportEvent(3, 5, "{\"stage\":\"boss\"}");
        });
        // Gives the tracker time to send anything before asserting that nothing was sent.
        Program.idle(500);
        // reportEvent answers 1 even though nothing leaves the device.
        assertEquals(1, reported[0]);
        assertTrue(EpServer.requests().isEmpty());
    }

    @Test
    public void adReportsPostTheActionButNotTheKeyValue() throws Exception {
        Program.start();
        ATAdInfo info = new ATAdInfo("reward-1", "net-reward-9", 8, 1.5, "CNY", "exact", null);
        ToponAdProvider.reportAd(2, 400, ActionType.SHOW, "uuid-1", 1, 120L, info);
        // keyAdValue's address is hidden (AdConductImpl.kt:73): nothing is sent for it.
        ToponAdProvider.reportKeyAd(400, 2, info);
        // The wait's result is not checked; the size check below catches a miss. The idle lets a
        // second post arrive, which makes the count of 1 meaningful.
        Program.waitUntil(() -> !EpServer.requests().isEmpty(), 3000);
        Program.idle(300);

        assertEquals(1, EpServer.requests().size());
        EpServer.Request post = EpServer.requests().get(0);
        assertEquals(EpServer.ACTION_PATH, post.path);
        Map<String, String> form = form(post.body);
        assertEquals("SHOW", form.get("type"));
        assertEquals("uuid-1", form.get("id"));
        // Built from reportAd's 400 and 2: "400002". In the same way, 1.5 from the ad info arrives
        // as mi "15000", and 120L as ti "120".
        assertEquals("400002", form.get("gi"));
        assertEquals("net-reward-9", form.get("bi"));
        assertEquals("reward-1", form.get("si"));
        assertEquals("15000", form.get("mi"));
        assertEquals("120", form.get("ti"));
        assertEquals(15, form.get("").length());
    }

    @Test
    public void preLoginFetchesTheAppConfigAndKeepsIt() throws Exception {
        Program.start();
        consent(EpServer.CFG_PATH);

        // Exactly these two requests, in this order: pre-login, then config.
        assertEquals(List.of(EpServer.PRE_LOGIN_PATH, EpServer.CFG_PATH), paths());
        Cfg.CfgParams params = Cfg.CfgParams.parseFrom(EpServer.requests().get(1).body);
        assertEquals(Cfg.CfgType.CONFIG_PERSONALIZED_APP, params.getCtype());
        assertEquals(AppSettings.INSTANCE.getSid(), params.getCommon().getSid());
        // The config is stored asynchronously, so it is polled for up to 3 s.
        assertTrue(Program.waitUntil(() -> EpServer.CFG.equals(Fridge.get("").getString("key_config_0", null)), 3000));
        assertNotNull(RemoteConfigManager.INSTANCE.getAppConfig());
    }

    // ---- helpers ----

    /** The game's consent call; returns once the EP backend got a request to path and it was answered. */
    static void consent(String path) {
        // Game calls go through Program.game so they run on the game thread.
        Program.game(() -> GameActivity.onUserAgreeProtocol("{}"));
        assertTrue(Program.waitUntil(() -> paths().contains(path), 5000));
        // The path is seen once the request arrives. The idle lets its answer be handled.
        Program.idle(300);
    }

    /** The game's login; returns the SDKLoginCallBack payload it got. */
    static JSONObject login() throws Exception {
        // Counts earlier callbacks, so this login's payload is taken rather than an old one.
        int before = Program.received("SDKLoginCallBack").size();
        // Cleared so validation() and realNameCheck() see only this login's requests.
        GameServer.clearRequests();
        Program.game(() -> GameActivity.startLogin("", "tester", "tok", 1));
        List<String> got = Program.awaitReceived("SDKLoginCallBack", before + 1, 5000);
        assertEquals(before + 1, got.size());
        return new JSONObject(got.get(before));
    }

    /** Fields of the validation request the game server got, or null. */
    static Map<String, String> validation() {
        for (GameServer.Request r : GameServer.requests()) {
            // The first validation request wins.
            if (r.path.equals("/api/0")) {
                return r.params();
            }
        }
        return null;
    }

    /** The mid of the real-name status request the game server got, or null. */
    static String realNameCheck() {
        for (GameServer.Request r : GameServer.requests()) {
            if (r.path.equals("/realname/status")) {
                return r.params().get("mid");
            }
        }
        return null;
    }

    static List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (EpServer.Request r : EpServer.requests()) {
            paths.add(r.path);
        }
        return paths;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        // Example: "type=SHOW&id=uuid-1" gives {type=SHOW, id=uuid-1}. Keys and values are
        // URL-decoded, and a repeated key keeps its last value.
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
