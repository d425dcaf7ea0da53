/*
 * Drives the game's account calls through GameActivity and BaseGame on the game thread, then
 * checks the callbacks the game received and the requests GameServer recorded. start resets the
 * GameServer, EpServer and game-call records before starting the program, so each test sees only
 * its own traffic. The tests with consent sign in with login, and the helpers call and webViewUrl
 * read return values and the web view a call opened. Callback lists only grow during a run, so the
 * helpers read new payloads by index.
 */
package com.obravan.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.OkHttpUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.PrefUtil;
import com.obravan.testing.Program;

import localserver.EpServer;
import localserver.GameServer;

import org.cocos2dx.lib.GameCallLog;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The game's account calls, one test each: the call on the game thread, then what the game
 * received through the bridge and what the game server got.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Starts the program with fresh records; with consent, given as the game gives it, and the EP pre-login done. */
    public static GameActivity start(boolean consent) {
        GameServer.reset();
        EpServer.clearRequests();
        GameCallLog.clear();
        List<Activity> reached = Program.start();
        // Program.start returns the activities it passed through, and the game screen is the last
        // of them.
        GameActivity game = (GameActivity) reached.get(reached.size() - 1);
        // The window manager gives the screen in front window focus.
        game.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        // Consent is given the way the game gives it. The wait lets the pre-login finish before a
        // test runs, so login can carry the EP session id checked in t_tuid.
        if (consent) {
            Program.game(() -> GameActivity.onUserAgreeProtocol("{}"));
            Program.waitUntil(() -> EpServer.requests().stream().anyMatch(r -> EpServer.PRE_LOGIN_PATH.equals(r.path)), 5000);
        }
        // Gives queued work 300 ms to settle before the test goes on.
        Program.idle(300);
        return game;
    }

    /** The value a game call returns. */
    public static <T> T call(Supplier<T> gameCall) {
        // A one-element array carries the value out of the game-thread lambda. The unchecked cast
        // relies on the caller's T, so (int) call(() -> GameActivity.logout("")) unboxes an
        // Integer.
        Object[] result = new Object[1];
        Program.game(() -> result[0] = gameCall.get());
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    /** The game's login; returns the next SDKLoginCallBack payload. */
    public static JSONObject login(String uid) throws Exception {
        // Counting earlier payloads first makes the new payload the one at that index. For a
        // second login in one test, before is 1, the wait is for 2 payloads, and got.get(1) is
        // returned.
        int before = Program.received("SDKLoginCallBack").size();
        Program.game(() -> GameActivity.startLogin(uid, "player1", "tok1", 1, 5));
        List<String> got = Program.awaitReceived("SDKLoginCallBack", before + 1, 8000);
        assertEquals(before + 1, got.size());
        return new JSONObject(got.get(before));
    }

    /** The address the topmost in-game web view loaded, or null without one. */
    public static String webViewUrl(GameActivity game) {
        FrameLayout frame = game.getFrameLayout();
        // The scan runs from the last child back, so the most recently added web view wins.
        for (int i = frame.getChildCount() - 1; i >= 0; i--) {
            if (frame.getChildAt(i) instanceof WebView) {
                return shadowOf((WebView) frame.getChildAt(i)).getLastLoadedUrl();
            }
        }
        return null;
    }

    @Test
    public void loginValidatesWithTheServerAndAnswersTheGame() throws Exception {
        start(true);
        JSONObject result = login("0");

        // A wait of 0 means the validation request must already be recorded once the login
        // callback has arrived.
        Map<String, String> sent = GameServer.awaitRequest("/api/0", 0).params();
        assertEquals("player1", sent.get("t_u"));
        assertEquals("tok1", sent.get("t_p"));
        assertEquals("98", sent.get("t_from"));
        assertTrue(Long.parseLong(sent.get("t_tuid")) > 0);   // the EP session id
        assertEquals("1", result.getString("result"));
        assertEquals("player1", result.getString("uname"));
        Context app = GameApplication.getInstance();
        // The token and uid from the answer must also be the ones kept in the SDK's prefs and
        // account info.
        assertEquals(result.getString("token"), PrefUtil.getAccessToken(app));
        assertEquals(result.getString("uid"), BaseUtils.getAccountInfo(app).getId());
    }

    @Test
    public void gameCenterAnswersTheValidationStartedByLogin() throws Exception {
        start(true);
        // Both calls go in one game-thread task, so the center is opened while the login
        // validation is still pending.
        Program.game(() -> {
            GameActivity.startLogin("0", "player1", "tok1", 1, 5);
            GameActivity.showCenter(7);
        });
        List<String> center = Program.awaitReceived("SDKShowCenterCallBack", 1, 8000);

        assertEquals("1", new JSONObject(center.get(0)).getString("result"));
        // The validation answer goes to the center callback with result 1, and no login callback
        // is sent.
        assertTrue(Program.received("SDKLoginCallBack").isEmpty());
    }

    @Test
    public void logoutClearsTheProviderAndTellsTheGameNothing() throws Exception {
        start(true);
        login("0");

        // logout reports 1, and after a 300 ms idle the game has still received no SDKLogout.
        assertEquals(1, (int) call(() -> GameActivity.logout("")));
        Program.idle(300);
        assertTrue(Program.received("SDKLogout").isEmpty());
    }

    @Test
    public void deregistrationGoesToTheServerWhenTheProviderLeavesIt() throws Exception {
        start(true);
        String uid = login("0").getString("uid");

        // The call returns 1 at once. The outcome comes later as the deregisterAccountCallback
        // payload, and the request carries mode 3 and channel 1001.
        assertEquals(1, (int) call(() -> GameActivity.unregisterAccount(1, uid, "player1", "")));
        assertEquals("{\"result\":1}", Program.awaitReceived("deregisterAccountCallback", 1, 5000).get(0));
        Map<String, String> sent = GameServer.awaitRequest("/user/deregister", 0).params();
        assertEquals(uid, sent.get("mid"));
        assertEquals("player1", sent.get("user_name"));
        assertEquals("1001", sent.get("channel_id"));
        assertEquals("3", sent.get("mode"));

        // The next deregister answer is "busy", which the game receives as result -3 in the second
        // callback payload.
        GameServer.answerNext("/user/deregister", "busy");
        assertEquals(1, (int) call(() -> GameActivity.deregisterAccount(uid, "player1")));
        assertEquals("{\"result\":-3}", Program.awaitReceived("deregisterAccountCallback", 2, 5000).get(1));
        // With uid "0", deregisterAccount returns 0.
        assertEquals(0, (int) call(() -> GameActivity.deregisterAccount("0", "player1")));
    }

    @Test
    public void realNameStatusComesFromTheServerAndItsPageOpensInTheGame() throws Exception {
        GameActivity game = start(true);
        String uid = login("0").getString("uid");
        // The uid goes in as a JSON number, for example {"mode":1,"mid":10005}.
        String ext = "{\"mode\":1,\"mid\":" + uid + "}";

        // The first check has no status yet, so it returns -1 and sends the status request.
        assertEquals(-1, (int) call(() -> GameActivity.checkRealNameAuth(ext)));   // not known yet; asked now
        assertNotNull(GameServer.awaitRequest("/realname/status", 3000));
        Program.idle(300);
        // After the idle, the answer the server gave is kept and returned as 1.
        assertEquals(1, (int) call(() -> GameActivity.checkRealNameAuth(ext)));    // the server's default: not verified
        assertEquals(1, (int) call(() -> GameActivity.startRealNameAuth(ext)));
        assertEquals(GameServer.BASE_URL + "/realname/auth?mid=" + uid, webViewUrl(game));

        // The server status is changed as though the user had verified on that page.
        GameServer.setRealNameStatus(Integer.parseInt(uid), 0);                  // verified on that page
        // The result is not checked. The idle after it gives the new status time to arrive before
        // the next check reads 0.
        call(() -> GameActivity.checkRealNameAuth(ext));
        Program.idle(500);
        assertEquals(0, (int) call(() -> GameActivity.checkRealNameAuth(ext)));
    }

    @Test
    public void consentOpensThePrivacyGates() throws Exception {
        start(false);
        // Before consent the device model is withheld as "NA". After consent it reads
        // Robolectric's model.
        assertFalse(call(() -> GameActivity.isUserProtocolAgreed("")));
        assertEquals("NA", call(BaseGame::getModel));

        assertEquals(1, (int) call(() -> GameActivity.onUserAgreeProtocol("{}")));
        assertTrue(call(() -> GameActivity.isUserProtocolAgreed("")));
        // Consent is kept as 1 under user_protocol_state in the game_info prefs.
        assertEquals(1, GameApplication.getInstance().getSharedPreferences("game_info", Context.MODE_PRIVATE)
                .getInt("user_protocol_state", 0));
        assertEquals("robolectric", call(BaseGame::getModel));
        assertTrue(Program.waitUntil(() -> EpServer.requests().stream().anyMatch(r -> EpServer.PRE_LOGIN_PATH.equals(r.path)), 5000));
    }

    @Test
    public void weChatBindFallsToTheShareProviderWhichHasNoWeChat() throws Exception {
        start(true);
        String uid = login("0").getString("uid");

        // Binding reports enabled and WeChat unbound, and launching returns 1, yet the callback
        // carries code -4 and no bind request reaches the server.
        assertEquals(1, (int) call(() -> GameActivity.isUserBindEnabled("{}")));
        assertEquals("{\"weixin\":0}", call(() -> GameActivity.queryUserBindStatus("{}")));
        assertEquals(1, (int) call(() -> GameActivity.launchUserBind(uid, "{}")));
        assertEquals("{\"code\":-4}", Program.awaitReceived("userBindCallback", 1, 3000).get(0));
        assertNull(GameServer.awaitRequest("/user/bind", 0));
    }

    @Test
    public void profileAndUserModeAreKept() {
        start(true);
        Program.game(() -> {
            GameActivity.callExtendInfoSubmit("10001", "", "", "player1", "", "");
            // The assertions below show the mapping: mpay becomes charge, mrd becomes
            // registerDays, g becomes gold, and adPosTag is kept as an extra field.
            GameActivity.reportUserInfo("{\"mid\":10001,\"mpay\":30,\"mrd\":5,\"g\":5000,\"adPosTag\":\"shop\"}");
            BaseGame.setUserMode(2);
        });
        GameUserProfile profile = GameUserProfile.getCurrentProfile();
        assertTrue(profile.isValid());
        assertEquals(30, profile.charge);
        assertEquals(5, profile.registerDays);
        assertEquals(5000, profile.gold);
        assertEquals("shop", profile.optString("adPosTag"));
        assertEquals(2, (int) call(BaseGame::getUserMode));

        // A mode of 999 is kept as given, switches the account manager to guest mode, and is saved
        // as user_mode in the account_info prefs.
        Program.game(() -> BaseGame.setUserMode(999));
        assertEquals(999, (int) call(BaseGame::getUserMode));
        assertTrue(AccountManager.getInstance().isGuestMode());
        assertEquals(999, GameApplication.getInstance().getSharedPreferences("account_info", Context.MODE_PRIVATE)
                .getInt("user_mode", 0));
    }

    @Test
    public void moreGamesAndChannelUpdateHaveNothingWithThisProvider() {
        start(true);
        assertEquals(0, (int) call(BaseGame::isMoreGamesOn));
        Program.game(GameActivity::viewMoreGames);
        assertEquals(1, (int) call(GameActivity::checkForChannelUpdate));
        Program.idle(300);
        // Neither call sends any /user or /api request to the game server.
        assertTrue(GameServer.requests().stream().noneMatch(r -> r.path.startsWith("/user") || r.path.startsWith("/api")));
    }

    @Test
    public void avatarIsPickedCroppedAndUploadedWithItsSign() throws Exception {
        GameActivity game = start(true);
        JSONObject user = login("0");
        String uid = user.getString("uid"), token = user.getString("token");
        // With the storage and camera permissions granted, the picker goes on without a permission
        // request.
        shadowOf(GameApplication.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        // 88 by 88 is the crop size asked for, and it reappears as outputX in the crop intent.
        Program.game(() -> BaseGame.selectImage(uid, "player1", token, 88, 88));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(0);                                         // album
        ShadowActivity.IntentForResult album = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // A 120 by 120 PNG written to the cache folder stands for the picked photo.
        File photo = new File(game.getCacheDir(), "photo.png");
        Bitmap picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album answer gives the file's Uri, and the app answers it by starting the crop.
        shadowOf(game).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(88, crop.intent.getIntExtra("outputX", 0));
        // The cropped picture comes back as a Bitmap in the "data" extra.
        shadowOf(game).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", BitmapFactory.decodeFile(photo.getPath())));

        JSONObject result = new JSONObject(Program.awaitReceived("updateUserAvatar", 1, 8000).get(0));
        Map<String, String> sent = GameServer.awaitRequest("/user/avatar", 0).params();
        // The expected sign is the MD5 of uid, name, token and salt joined in that order. %032x
        // pads with leading zeros, because BigInteger drops them.
        String sign = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest((uid + "player1" + token + "YOUR_AVATAR_SIGN_SALT").getBytes("UTF-8"))));
        assertEquals(sign, sent.get("sign"));
        assertEquals(1, result.getInt("result"));
        assertEquals(uid, result.getString("memberid"));
        assertEquals(GameServer.BASE_URL + "/avatar/" + uid + ".jpg", result.getString("remote"));
        File local = new File(result.getString("local"));
        assertTrue(local.isFile());                                               // kept as the local copy
        assertTrue(local.getPath().startsWith(game.getExternalFilesDir(null).getPath()));   // in the app's own folder
        // a file whose extension has no known type is sent all the same
        File other = new File(game.getCacheDir(), "avatar.unknownext");
        Files.write(other.toPath(), new byte[] {1, 2, 3});
        // Calling uploadFile directly must return the same remote address as the avatar callback.
        assertEquals(result.getString("remote"), OkHttpUtils.uploadFile(Hosts.getAvatarUploadUrl(), other.getPath(),
                Map.of("memberid", uid, "username", "player1", "token", token, "sign", sign)));
    }
}
