/*
 * Drives payments through the game's static entry points in one process and checks the payCallback
 * strings, the event reports the game server receives and stored preferences. start() queues the
 * remote config answer only on its first call, then waits until PaymentManager holds a current
 * config. pay() notes how many payCallbacks already arrived so each assertion reads only the
 * answer to its own call. answers() queues statuses on StandInPaymentGateway, which the later
 * tests use to steer failover and the status map. Test names put a_ first, and it is the test that
 * asserts the config request.
 */
package com.obravan.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Toast;

import com.obravan.app.GameActivity;
import com.obravan.sdk.common.utils.PrefUtil;
import com.obravan.sdk.common.utils.Utils;
import com.obravan.testing.Program;
import com.obravan.web.GameWebView;
import com.obravan.web.WebViewManager;

import billing.StandInPaymentGateway;
import localserver.GameServer;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Payment from the game's call to what the game (or the page) gets back. The remote payment config
 * (answered once per process, by the first start) lists the SMS gateway 3 first, then 1, 2 and 1
 * again, with gateway 2 as the fallback from 100 on. The billing stand-ins answer "not paid" unless
 * a test queues another answer. The setup test runs first (name order): only the first start of the
 * process fetches and caches the remote config.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {
    /**
     * The remote answer holds the default order, the enabled gateways and the fbamt and fb keys;
     * test a_ expects this exact string back from the local cache.
     */
    private static final String REMOTE = "{\"default\":\"3,1,2,1\",\"ENABLED\":\"1,2,3\",\"fbamt\":100,\"fb\":2}";
    /**
     * Static, so only the first start() of the class queues the answer.
     */
    private static boolean configQueued;

    private static void start() {
        if (!configQueued) {
            GameServer.answerNext("/payment/config", REMOTE);
            configQueued = true;
        }
        Program.start();
        Program.game(() -> GameActivity.onUserAgreeProtocol("{}"));
        // A timeout of 5 s fails the test here rather than in a later pay assertion.
        assertTrue(Program.waitUntil(() -> PaymentManager.getInstance().getCurrentPaymentConfig() != null, 5000));
    }

    /** The game's call, then the next payCallback it receives (null if none within 3 s). */
    private static String pay(Runnable call) {
        // Callbacks of earlier calls stay in the received list, so the answer to this call is the
        // one at index n.
        int n = Program.received("payCallback").size();
        Program.game(call);
        List<String> got = Program.awaitReceived("payCallback", n + 1, 3000);
        // Example: with 4 earlier callbacks, awaitReceived waits for 5 and got.get(4) is returned;
        // if only 4 arrive within 3 s, the result is null.
        return got.size() > n ? got.get(n) : null;
    }

    private static String result(int result, String order, String item, String amount, int gateway) {
        // Builds the exact JSON the game receives, field order included: result(-9, "A18", "gem6",
        // "6", 1) gives {"result":-9,"order_id":"A18","item_id":"gem6","amount":6,"gateway":1};
        // amount is not quoted, so "99.99" stays a number.
        return "{\"result\":" + result + ",\"order_id\":\"" + order + "\",\"item_id\":\"" + item
                + "\",\"amount\":" + amount + ",\"gateway\":" + gateway + "}";
    }

    /** Event reports (eid + "pa") the game server got for an order, waited for up to count. */
    private static List<String> reports(String order, int count) {
        List<String> found = new ArrayList<>();
        Program.waitUntil(() -> {
            // Cleared on each poll, since every poll walks all recorded requests again and would
            // otherwise count matches twice.
            found.clear();
            for (GameServer.Request r : GameServer.requests()) {
                Map<String, String> p = r.params();
                // The order id is matched with its quotes, so "A18" does not also match a pa
                // holding "XA18".
                if (r.path.equals("/report/event") && p.getOrDefault("pa", "").contains("\"" + order + "\"")) {
                    found.add(p.get("eid") + " " + p.get("pa"));
                }
            }
            // A count of 0 ends the wait at once, which pay4 uses to read the reports present at
            // that moment.
            return found.size() >= count;
        }, 3000);
        return found;
    }

    /** The stand-in gateways' next answers, in order. */
    private static void answers(int... statuses) {
        for (int status : statuses) {
            StandInPaymentGateway.answerNext(status);
        }
    }

    private static int lastGateway() {
        // The gateway the payment code stored in the payment_info preferences; 0 when nothing has
        // been stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("payment_info", Context.MODE_PRIVATE).getInt("last_gateway", 0);
    }

    @Test
    public void b_payGoesToTheFirstOnlineGatewayAndAnswersTheGame() {
        start();
        // The default order starts with 3, yet a plain startPay lands on gateway 1.
        assertEquals(result(-9, "A18", "gem6", "6", 1),
                pay(() -> GameActivity.startPay("A18", "6", "10001", "player", "Gem", "tok18", "gem6", 7)));
        // startPay stores its token argument as the access token.
        assertEquals("tok18", PrefUtil.getAccessToken(RuntimeEnvironment.getApplication()));
        // Two reports for the order, each carrying gateway, order id and item id in pa.
        assertEquals(List.of("100 [1,\"A18\",\"gem6\"]", "102 [1,\"A18\",\"gem6\"]"), reports("A18", 2));
    }

    @Test
    public void c_fastPayMayUseTheSmsGateway() {
        start();
        // Same default order, but fast pay keeps gateway 3 at the head.
        assertEquals(result(-9, "A19", "gem6", "6", 3),
                pay(() -> GameActivity.startFastPay("A19", "6", "10001", "player", "Gem", "tok", "gem6", 7)));
    }

    @Test
    public void d_pageInAGameWebViewPaysAndGetsItsCallback() {
        start();
        int[] id = new int[1];
        // initGameWebView runs before launchWebView; the id it returns is then used to fetch the
        // view from WebViewManager.
        Program.game(GameActivity::initGameWebView);
        Program.game(() -> id[0] = GameActivity.launchWebView("http://127.0.0.1:18080/shop.html", 0));
        GameWebView view = WebViewManager.getInstance().getGameWebView(id[0]);
        // The page's JavaScript bridge is taken from the shadow and called directly, as the page's
        // script would call it.
        GameWebView.JSBridge bridge = (GameWebView.JSBridge) shadowOf(view).getJavascriptInterface(GameWebView.BRIDGE_NAME);
        // A page order with gid 12 and oid 345 becomes order id SG12V345, as the callback and the
        // reports below show.
        bridge.call("startPay", "{\"gid\":12,\"oid\":\"345\",\"product_id\":\"p1\",\"product_name\":\"Pack\",\"amount\":6,\"ext\":\"x\"}", "cb1");
        assertTrue(Program.waitUntil(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains("cb1"), 3000));
        // The escaped quotes show the result JSON is embedded as a string inside the evaluated
        // script; code 2 is what the page gets for the gateway's default answer.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("{\\\"oid\\\":\\\"SG12V345\\\",\\\"code\\\":2}"));
        assertEquals(List.of("100 [1,\"SG12V345\",\"p1\"]", "102 [1,\"SG12V345\",\"p1\"]"), reports("SG12V345", 2));
    }

    @Test
    public void e_orderQueryPostsTheOrderAndAnswersTheServerReply() throws Exception {
        start();
        Program.game(() -> GameActivity.queryOrder("A21"));
        List<String> got = Program.awaitReceived("QueryOrderCallback", 1, 3000);
        // With the callback already in, the recorded /order/query request is read without waiting.
        assertEquals("A21", GameServer.awaitRequest("/order/query", 0).params().get("gameorderid"));
        assertEquals("A21", new JSONObject(got.get(0)).getString("gameorderid"));
    }

    @Test
    public void a_remoteConfigIsFetchedCachedAndAnswersTheQueries() throws Exception {
        start();
        Map<String, String> sent = GameServer.awaitRequest("/payment/config", 0).params();
        assertEquals("1,2,3", sent.get("gws"));
        assertEquals("1001", sent.get("cpid"));
        // The reply is stored unchanged under gateway_config_v1.
        assertEquals(REMOTE, Utils.loadLocalConfig("gateway_config_v1"));
        int[] answers = new int[8];
        Program.game(() -> {
            answers[0] = GameActivity.checkPayCode("gem6");
            answers[1] = GameActivity.getPayConfirmMode();
            answers[2] = GameActivity.isSupportOnlinePayment();
            answers[3] = GameActivity.isSupportSmsPayment();
            for (int gw = 1; gw <= 4; gw++) {
                answers[3 + gw] = GameActivity.isPaymentGatewayAvailable(gw);
            }
        });
        // Read as: checkPayCode 0, getPayConfirmMode 0, online and SMS both supported, gateways 1
        // to 3 available and 4 not.
        assertEquals("[0, 0, 1, 1, 1, 1, 1, 0]", Arrays.toString(answers));
    }

    /** Explicit gateway, fallback by amount (also for fast pay), unknown explicit gateway. */
    @Test
    public void pay1_gatewayChoice() {
        start();
        // Explicit gateway 2 is used as asked; unknown gateway 5 fails at once with result -1 and
        // gateway 0.
        assertEquals(result(-9, "B1", "i", "6", 2), pay(() -> GameActivity.startPay(2, "B1", "6", "10001", "p", "Gem", "t", "i", 7)));
        assertEquals(result(-1, "B2", "i", "6", 0), pay(() -> GameActivity.startPay(5, "B2", "6", "10001", "p", "Gem", "t", "i", 7)));
        // 100 reaches the fallback amount, so gateway 2 serves; 99.99 stays below it and keeps
        // gateway 1; fast pay of 100 also takes 2.
        assertEquals(result(-9, "B3", "i", "100", 2), pay(() -> GameActivity.startPay("B3", "100", "10001", "p", "Gem", "t", "i", 7)));
        assertEquals(List.of("100 [2,\"B3\",\"i\"]", "102 [2,\"B3\",\"i\"]"), reports("B3", 2));
        assertEquals(result(-9, "B4", "i", "99.99", 1), pay(() -> GameActivity.startPay("B4", "99.99", "10001", "p", "Gem", "t", "i", 7)));
        assertEquals(result(-9, "B5", "i", "100", 2), pay(() -> GameActivity.startFastPay("B5", "100", "10001", "p", "Gem", "t", "i", 7)));
    }

    /** Status 3 moves on to the next gateway; the game hears only the last answer. */
    @Test
    public void pay2_failover() {
        start();
        // Queued answers are used one per gateway attempt: gateway 1 gets 3, gateway 2 gets 1.
        answers(3, 1);
        assertEquals(result(1, "C1", "i", "6", 2), pay(() -> GameActivity.startPay("C1", "6", "10001", "p", "Gem", "t", "i", 7)));
        // One report per attempt, and only the final attempt adds a second one.
        assertEquals(List.of("100 [1,\"C1\",\"i\"]", "100 [2,\"C1\",\"i\"]", "101 [2,\"C1\",\"i\"]"), reports("C1", 3));
        // The gateway that answered last is stored.
        assertEquals(2, lastGateway());
        // every gateway of the list fails: 1, 2, then 1 again (the SMS gateway only serves fast pay)
        answers(3, 3, 3);
        // The three attempts use up all three queued 3s, and the failure names the last gateway
        // tried, 1.
        assertEquals(result(-1, "C2", "i", "6", 1), pay(() -> GameActivity.startPay("C2", "6", "10001", "p", "Gem", "t", "i", 7)));
        // Index 3 is the fourth report for C2, after one per attempt.
        assertEquals("103 [1,\"C2\",\"i\"]", reports("C2", 4).get(3));
        // fast pay: 3, 1, 2 fail; after two retries the game gets the failure
        answers(3, 3, 3);
        // The failure names gateway 2, the last of the three tried.
        assertEquals(result(-1, "C3", "i", "6", 2), pay(() -> GameActivity.startFastPay("C3", "6", "10001", "p", "Gem", "t", "i", 7)));
        // the fallback gateway fails: the list is tried from its first entry
        StandInPaymentGateway.answerNext(3);
        // Fallback gateway 2 takes the queued 3; then gateway 3, first in the list, gives its
        // default answer, so the result is -9 on gateway 3.
        assertEquals(result(-9, "C4", "i", "100", 3), pay(() -> GameActivity.startFastPay("C4", "100", "10001", "p", "Gem", "t", "i", 7)));
        assertEquals(List.of("100 [2,\"C4\",\"i\"]", "100 [3,\"C4\",\"i\"]", "102 [3,\"C4\",\"i\"]"), reports("C4", 3));
    }

    /** Gateway status to game result: 1/5 → 1, -3 → -3, 4 → forceRelogin only (2 → -9 in the first pay test). */
    @Test
    public void pay3_statusMap() {
        start();
        StandInPaymentGateway.answerNext(5);
        assertEquals(result(1, "D1", "i", "6", 1), pay(() -> GameActivity.startPay("D1", "6", "10001", "p", "Gem", "t", "i", 7)));
        // The second report for D1 carries 105.
        assertEquals("105 [1,\"D1\",\"i\"]", reports("D1", 2).get(1));
        assertEquals(1, lastGateway());
        StandInPaymentGateway.answerNext(-3);
        assertEquals(result(-3, "D2", "i", "6", 1), pay(() -> GameActivity.startPay("D2", "6", "10001", "p", "Gem", "t", "i", 7)));
        StandInPaymentGateway.answerNext(4);
        // Status 4 sends no payCallback, so pay() waits out its 3 s and returns null; forceRelogin
        // receives an empty value and a long toast shows.
        assertEquals(null, pay(() -> GameActivity.startPay("D3", "6", "10001", "p", "Gem", "t", "i", 7)));
        assertEquals(List.of(""), Program.received("forceRelogin"));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    /** Amount, user and token checks; single-player orders need no user. */
    @Test
    public void pay4_checks() {
        start();
        String fail = "{\"result\":-1}";
        // Zero, negative, non-numeric and empty amounts each get the bare {"result":-1} with no
        // order fields.
        for (String money : new String[] {"0", "-1", "abc", ""}) {
            assertEquals(fail, pay(() -> GameActivity.startPay("E1", money, "10001", "p", "Gem", "t", "i", 7)));
        }
        // User id "0" is rejected and shows the toast checked next.
        assertEquals(fail, pay(() -> GameActivity.startPay("E2", "6", "0", "p", "Gem", "t", "i", 7)));
        assertEquals("亲,请重新登录!", ShadowToast.getTextOfLatestToast());
        // A negative user id, an empty token and an empty player name each fail the same way.
        assertEquals(fail, pay(() -> GameActivity.startPay("E3", "6", "-5", "p", "Gem", "t", "i", 7)));
        assertEquals(fail, pay(() -> GameActivity.startPay("E4", "6", "10001", "p", "Gem", "", "i", 7)));
        assertEquals(fail, pay(() -> GameActivity.startPay("E5", "6", "10001", "", "Gem", "tokE5", "i", 7)));
        // The token is stored even though order E5 was rejected.
        assertEquals("tokE5", PrefUtil.getAccessToken(RuntimeEnvironment.getApplication()));
        // Order ids 0E6 and CHIPE7 pass with empty user, player and token, while CHIPE8 still
        // fails its zero amount.
        assertEquals(result(-9, "0E6", "i", "6", 1), pay(() -> GameActivity.startPay("0E6", "6", "", "", "Gem", "", "i", 7)));
        // reports leave in order: none came for the rejected orders
        assertEquals(2, reports("0E6", 2).size());
        assertEquals(List.of(), reports("E5", 0));
        assertEquals(result(-9, "CHIPE7", "i", "6", 1), pay(() -> GameActivity.startPay("CHIPE7", "6", "0", "", "Gem", "", "i", 7)));
        assertEquals(fail, pay(() -> GameActivity.startPay("CHIPE8", "0", "", "", "Gem", "", "i", 7)));
    }
}
