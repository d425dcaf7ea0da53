/*
 * Exercises the game activity's static entry points for the web view and its JS bridge, the
 * clipboard, toasts, dialogs, preferences and device, app and location info. Most calls run on the
 * game thread through Program.game, which fills arrays captured by the lambdas. Each test starts
 * the activity without consent through the UpdateJobsTest helper; the tests that need the network
 * then call onUserAgreeProtocol themselves. Started intents, toasts, dialogs and web views are
 * read back through Robolectric shadows.
 */
package com.obravan.app;

import static com.obravan.updater.UpdateJobsTest.await;
import static com.obravan.updater.UpdateJobsTest.awaitStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.Gravity;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obravan.gamesdk.R;
import com.obravan.sdk.common.net.UDPUtils;
import com.obravan.testing.Program;
import com.obravan.updater.UpdateJobsTest;
import com.obravan.web.GameWebView;

import billing.StandInPaymentGateway;
import localserver.GameServer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

/**
 * Web view and JS bridge, clipboard, toasts and dialogs, device, app and game info, location, UDP
 * ping, preferences, other apps, game mode. Consent starts the game network once per process
 * (GameApplication.initGameNetwork), so the test that reads it runs first (name order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobsTest {
    /**
     * The application context is used to send broadcasts and to read system services and shared
     * preferences directly, bypassing the game API.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Delegates to the updater test's start without consent and casts the result to GameActivity.
     */
    static GameActivity start() throws Exception {
        return (GameActivity) UpdateJobsTest.start(false);
    }

    /**
     * Reads UDID, model, location and the UDP flag together on the game thread; the flag is turned
     * into text so all four values fit one array.
     */
    static String[] deviceInfo() {
        String[] info = new String[4];
        Program.game(() -> {
            info[0] = GameActivity.getUDID();
            info[1] = GameActivity.getModel();
            info[2] = GameActivity.getUserLocation();
            info[3] = String.valueOf(GameActivity.getUDPFlag());
        });
        return info;
    }

    /** The page calls method(arg) on the bridge object with a callback id. */
    static Object callFromPage(GameWebView page, String method, String arg) throws Exception {
        // Fetches the object registered under BRIDGE_NAME and invokes its three-string "call"
        // method by reflection; the callback id is "cb-" plus the method name, which the startPay
        // check expects in the evaluated script.
        Object bridge = shadowOf(page).getJavascriptInterface(GameWebView.BRIDGE_NAME);
        Method call = bridge.getClass().getMethod("call", String.class, String.class, String.class);
        return call.invoke(bridge, method, arg, "cb-" + method);
    }

    /**
     * The web view is initialised before launch; launchWebView returns the new view's id, which is
     * then used to find the view in the game frame.
     */
    static GameWebView launchPage(GameActivity game, String url) {
        int[] index = new int[1];
        Program.game(GameActivity::initGameWebView);
        Program.game(() -> index[0] = GameActivity.launchWebView(url, 0));
        return game.getFrameLayout().findViewById(index[0]);
    }

    @Test
    public void afterConsentDeviceInfoLocationAndUdpPing() throws Exception {
        // The Android id is set before start, so getUDID can return it once consent is given.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        start();
        // Before consent, UDID and location are empty, the model reads "NA" and the UDP flag is
        // still 0.
        assertArrayEquals(new String[] {"", "NA", "", "0"}, deviceInfo());
        // No battery receiver is registered yet, so the 10-of-100 broadcast is not taken and the
        // level stays 100.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Program.idle(100);
        assertEquals(100, GameActivity.getBatteryLevel());

        Program.game(() -> GameActivity.onUserAgreeProtocol("{}"));
        assertNotNull(GameServer.awaitRequest("/geo/ip", 5000));
        // The result of this wait is not asserted; if it times out, the checks that follow fail
        // instead.
        Program.waitUntil(() -> UDPUtils.UDP_ACCESS_FLAG != 0 && !app.getSharedPreferences("geo_info", 0).getAll().isEmpty(), 5000);
        String[] info = deviceInfo();
        assertEquals("a1b2c3d4e5f60718", info[0]);
        assertEquals("robolectric", info[1]);
        // The location comes back as JSON, and its city code is also stored in the geo_info
        // preferences.
        JSONObject location = new JSONObject(info[2]);
        assertEquals(131, location.getInt("citycode"));
        assertEquals("北京市", location.getString("cityname"));
        assertEquals(39.91, location.getDouble("latitude"), 1e-9);
        assertEquals("131", app.getSharedPreferences("geo_info", 0).getString("citycode", null));
        assertEquals("1", info[3]);

        // battery and wifi receivers from the next resume on
        Program.follow(new Intent(app, MainActivity.class), 1000);
        // After the resume the receiver is registered and the level is scaled to a percentage: 45
        // of 50 gives 90.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        Program.idle(100);
        assertEquals(90, GameActivity.getBatteryLevel());

        // a ping nobody answers
        assertFalse(UDPUtils.ping(GameServer.HOST, GameServer.UDP_PORT + 1, 200, 1));
        assertEquals("2", deviceInfo()[3]);
    }

    @Test
    public void clipboardTakesTheText() throws Exception {
        start();
        int[] result = new int[2];
        Program.game(() -> {
            // Copying text returns 1 and copying an empty string returns 0; the clipboard still
            // holds "room 42", so the empty copy does not overwrite it.
            result[0] = GameActivity.copyToClipboard("room 42");
            result[1] = GameActivity.copyToClipboard("");
        });
        assertArrayEquals(new int[] {1, 0}, result);
        assertEquals("room 42", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    }

    @Test
    public void gameInfoAppValuesAndLaunchLink() throws Exception {
        start();
        // Following a view intent with a link into LauncherActivity gives getLaunchScheme a link
        // to split into scheme, path and query params.
        Program.follow(new Intent(Intent.ACTION_VIEW, Uri.parse("obravan://open/room?id=7")).setClass(app, LauncherActivity.class), 3000);
        String[] values = new String[10];
        Program.game(() -> {
            values[0] = GameActivity.getGameInfo();
            values[1] = GameActivity.getVersionName();
            values[2] = GameActivity.getVersionCode();
            values[3] = GameActivity.getCPID();
            values[4] = GameActivity.getGameID();
            values[5] = GameActivity.getAppMeta("GAME_ID");
            values[6] = GameActivity.getServiceQQ() + "/" + GameActivity.getServiceTel();
            values[7] = GameActivity.getRunningMode() + "/" + GameActivity.getReleaseDate().length();
            values[8] = GameActivity.getChannelID();
            values[9] = GameActivity.getLaunchScheme();
        });
        JSONObject info = new JSONObject(values[0]);
        assertEquals("1001", info.getString("cpid"));
        assertEquals("2001", info.getString("game_id"));
        assertEquals(1, info.getInt("privacy_mode"));
        assertTrue(info.getBoolean("ad_enabled") && info.getBoolean("payment_enabled"));
        // The device id is empty because this test never gives consent.
        assertEquals("", info.getString("device_id"));
        assertArrayEquals(new String[] {"1.0.0", "1", "1001", "2001", "2001", "10000/400-000-0000", "0/8", "1001"},
                java.util.Arrays.copyOfRange(values, 1, 9));
        JSONObject link = new JSONObject(values[9]);
        assertEquals("obravan", link.getString("scheme"));
        assertEquals("/room", link.getString("path"));
        assertEquals("7", link.getJSONObject("params").getString("id"));
    }

    @Test
    public void gameModeVoiceAndFocus() throws Exception {
        GameActivity game = start();
        // Cocos2dxActivity's private hasFocus is set to false by reflection, so resetFocus can be
        // seen setting it back to true.
        Field focus = Cocos2dxActivity.class.getDeclaredField("hasFocus");
        focus.setAccessible(true);
        focus.setBoolean(game, false);
        int[] voice = new int[1];
        try {
            Program.game(() -> {
                GameActivity.setGameMode(3, 0);
                voice[0] = GameActivity.isVoiceEnabled();
                GameActivity.resetFocus();
                GameActivity.feedback();
            });
            // Mode 3 stores its value as game_version in the game_info preferences.
            assertEquals(3, app.getSharedPreferences("game_info", 0).getInt("game_version", 0));
            assertFalse(App.IS_DEBUG_MODE);
            assertEquals(0, voice[0]);
            assertTrue(focus.getBoolean(game));
            // debug can be switched on, never off
            Program.game(() -> {
                GameActivity.setGameMode(4, 1);
                GameActivity.setGameMode(4, 0);
            });
            assertTrue(App.IS_DEBUG_MODE);
        } finally {
            App.IS_DEBUG_MODE = false;
        }
    }

    @Test
    public void gameWebViewOnTheGameFrame() throws Exception {
        GameActivity game = start();
        int[] enabled = new int[1];
        // The call reports 0 before any web view is launched and 1 afterwards.
        Program.game(() -> enabled[0] = GameActivity.isGameWebViewEnabled());
        assertEquals(0, enabled[0]);
        GameWebView page = launchPage(game, GameServer.BASE_URL + "/page/index.html");
        Program.game(() -> enabled[0] = GameActivity.isGameWebViewEnabled());
        assertEquals(1, enabled[0]);
        // The first launched web view gets id 1, which removeWebView and the callback below rely
        // on.
        assertEquals(1, page.getId());
        assertEquals(GameServer.BASE_URL + "/page/index.html", shadowOf(page).getLastLoadedUrl());

        // pages found under a search path are served from there
        File folder = new File(app.getCacheDir(), "web");
        new File(folder, "page").mkdirs();
        Files.write(new File(folder, "page/index.html").toPath(), "<html>local</html>".getBytes());
        Program.game(() -> GameActivity.addSearchPathToWebViewCache(folder.getAbsolutePath()));
        // The proxy request answers getUrl with the page's last loaded URL and returns null for
        // everything else; the interceptor maps that URL to the local file and serves it as
        // text/html.
        WebResourceRequest request = (WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(shadowOf(page).getLastLoadedUrl()) : null);
        WebResourceResponse local = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request);
        assertEquals("text/html", local.getMimeType());
        assertEquals("<html>local</html>", new String(local.getData().readAllBytes()));
        Program.game(GameActivity::clearWebViewSearchPath);
        // Once the search path is cleared, the interceptor returns null and the page is left to
        // load from the network.
        assertNull(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request));

        // Removing the view sends a webViewCallBack event 3 with its id and detaches it from the
        // frame.
        Program.game(() -> GameActivity.removeWebView(1));
        assertEquals(List.of("{\"id\":1,\"event\":3}"), Program.awaitReceived("webViewCallBack", 1, 2000));
        assertNull(game.getFrameLayout().findViewById(1));
    }

    @Test
    public void jsBridgeCallsFromThePage() throws Exception {
        GameActivity game = start();
        GameWebView page = launchPage(game, GameServer.BASE_URL + "/page/shop.html");
        // clearCache answers "1" straight away but clears later on, hence the idle before the
        // check.
        assertEquals("1", callFromPage(page, "clearCache", "{}"));
        Program.idle(100);
        assertTrue(shadowOf(page).wasClearCacheCalled());

        // The pay result is handed back to the page as script through window._gameBridgeResult
        // with the callback id, and it carries gid 12 and oid 345 inside "SG12V345".
        callFromPage(page, "startPay", "{\"gid\":12,\"oid\":345,\"product_id\":\"p1\",\"product_name\":\"gem\",\"amount\":1,\"ext\":\"\"}");
        assertTrue(Program.waitUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("SG12V345"), 5000));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("window._gameBridgeResult && window._gameBridgeResult(\"cb-startPay\""));

        // exitGame closes the page with the same event 3 that removeWebView sends, and the view
        // loses its parent.
        assertEquals("1", callFromPage(page, "exitGame", "{}"));
        assertEquals(List.of("{\"id\":" + page.getId() + ",\"event\":3}"), Program.awaitReceived("webViewCallBack", 1, 2000));
        assertNull(page.getParent());
    }

    @Test
    public void otherAppsAndMedia() throws Exception {
        start();
        String own = app.getPackageName();
        int[] result = new int[6];
        Program.game(() -> {
            GameActivity.openBrowser("http://127.0.0.1/news");
            GameActivity.openApp("com.other.game", "com.other.game.Main");
            // The own package gives 1, an unknown one 0 and an empty name -1; the version checks
            // on the own package give 1, and saving a missing image gives 0.
            result[0] = GameActivity.isAppInstalled(own);
            result[1] = GameActivity.isAppInstalled("com.other.game");
            result[2] = GameActivity.isAppInstalled("");
            result[3] = GameActivity.checkAppVersion(own);
            result[4] = GameActivity.getVersionCodeOfPackage(own);
            result[5] = GameActivity.saveImgToGallery(new File(app.getCacheDir(), "none.png").getPath(), "t", "d");
        });
        assertArrayEquals(new int[] {1, 0, -1, 1, 1, 0}, result);
        // Opening the browser and the other app each start an intent, awaited for up to 500 ms
        // apiece.
        assertEquals("http://127.0.0.1/news", awaitStarted(Intent.ACTION_VIEW, 500).getDataString());
        assertEquals("com.other.game.Main", awaitStarted(Intent.ACTION_MAIN, 500).getComponent().getClassName());
    }

    @Test
    public void preferencesAreAppWide() throws Exception {
        start();
        String[] read = new String[2];
        Program.game(() -> {
            // Reading after removal gives an empty string, not null.
            GameActivity.savePreference("room", "last", "42");
            read[0] = GameActivity.readPreference("room", "last");
            GameActivity.removePreference("room", "last");
            read[1] = GameActivity.readPreference("room", "last");
        });
        assertArrayEquals(new String[] {"42", ""}, read);
        Program.game(() -> GameActivity.savePreference("room", "last", "43"));
        // The group name is used as the preferences file name, so a plain SharedPreferences read
        // through the app sees the saved value.
        assertEquals("43", app.getSharedPreferences("room", 0).getString("last", null));
    }

    @Test
    public void toastsAndDialogs() throws Exception {
        start();
        // Duration 2 maps to LENGTH_LONG and 1 to LENGTH_SHORT.
        Program.game(() -> GameActivity.showToast("long", 2));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        Program.game(() -> GameActivity.showToast("short", 1));
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // The HTML is rendered into the toast's own text view, so the tags are dropped and only
        // "gift ready" remains.
        Program.game(() -> GameActivity.showHtmlToast("<b>gift</b> ready", Gravity.TOP, 0, 30));
        Toast html = ShadowToast.getLatestToast();
        assertEquals(Gravity.TOP, html.getGravity());
        assertEquals("gift ready", ((TextView) html.getView().findViewById(R.id.enjoy_toast_simple_text)).getText().toString());

        Program.game(() -> GameActivity.callPhone("10086"));
        // callPhone first asks in a dialog that shows the number, and only the positive button
        // starts the dial intent with a tel: URI.
        AlertDialog confirm = await(ShadowAlertDialog::getLatestAlertDialog, 1000);
        assertTrue(shadowOf(confirm).getMessage().toString().contains("10086"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("tel:10086", awaitStarted(Intent.ACTION_DIAL, 500).getDataString());

        // an expired login during pay is told in a long toast
        Program.game(() -> GameActivity.onUserAgreeProtocol("{}"));
        Program.follow(new Intent(app, MainActivity.class), 2000);
        StandInPaymentGateway.answerNext(4);
        Program.game(() -> GameActivity.startPay("0s7", "1", "0", "", "gem", "", "i1"));
        Program.awaitReceived("forceRelogin", 1, 3000);
        assertEquals("用户登录信息已过期，请重新登录。", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
