/*
 * Tests the update and download paths end to end against the local game server. serveFiles writes
 * seeded random files and a zip into a temp folder that the server serves. The answer builders
 * make check replies: ret 200 with a fullpack for an app update, ret 300 with a respack for a
 * resource pack. check feeds one reply to the game's version check and waits until it is shown.
 * Each test then reads dialogs, toasts, started intents, files and server requests. Every test
 * calls start first, which clears what earlier tests left and gives each test a clean request and
 * call record.
 */
package com.obravan.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.LauncherActivity;
import com.obravan.app.MainActivity;
import com.obravan.app.UpdateActivity;
import com.obravan.app.ui.numberprogressbar.NumberProgressBar;
import com.obravan.gamesdk.R;
import com.obravan.permission.PermissionJobsTest;
import com.obravan.testing.Program;

import localserver.GameServer;

import org.cocos2dx.lib.GameCallLog;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * OTA check, app version update, resource update, install/uninstall and file download, with the
 * update answers (404/200/300) and md5 mismatches.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * The server path of update checks: answerNext queues a reply for it, and awaitRequest reads
     * what reached it.
     */
    static final String CHECK = "/update/check";
    /**
     * Intents drained from the application shadow but not yet claimed by awaitStarted, so an
     * intent of another action is kept while waiting for one; start clears it.
     */
    static final List<Intent> STARTED = new ArrayList<>();
    /**
     * Written once per class by serveFiles; pack's only entry holds data's bytes, so an unpacked
     * resource can be compared with data.
     */
    static File apk, pack, data;

    @BeforeClass
    public static void serveFiles() throws Exception {
        File dir = Files.createTempDirectory("served").toFile();
        // The size also seeds the bytes (see write), so the apk is the same 300000 bytes on every
        // run and data the same 200000.
        apk = write(new File(dir, "app.apk"), 300000);
        data = write(new File(dir, "data.bin"), 200000);
        pack = new File(dir, "res.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry("src/main.lua"));
            zip.write(Files.readAllBytes(data.toPath()));
        }
        // From here on the server's /files/<name> paths serve this folder, which is what url
        // builds.
        GameServer.setFilesDir(dir);
    }

    public static File write(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the content depend only on the size: write(f, 100)
        // gives the same 100 bytes each time.
        new Random(size).nextBytes(bytes);
        return Files.write(file.toPath(), bytes).toFile();
    }

    static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex, two digits per byte; %02x keeps leading zeros, so the result is always
        // 32 characters long.
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String url(File file) {
        return GameServer.BASE_URL + "/files/" + file.getName();
    }

    static String appAnswer(int mode, boolean ignorable, int version, String md5) throws Exception {
        // The md5 is a parameter, not md5(apk), so a test can send a digest the served apk does
        // not match.
        JSONObject fullpack = new JSONObject().put("ver", version).put("url", url(apk)).put("size", apk.length()).put("md5", md5);
        // ud becomes the dialog message (version 9 gives "v9"); the tests pair um 2 with ig true
        // for a skippable dialog, and um 1 with ig false for the forced one.
        return new JSONObject().put("ret", 200).put("um", mode).put("dm", 2).put("hm", 1).put("ig", ignorable)
                .put("ud", "v" + version).put("fullpack", fullpack).toString();
    }

    static String resAnswer(int mode, int version, String md5) throws Exception {
        JSONObject respack = new JSONObject().put("ver", version).put("url", url(pack)).put("size", pack.length()).put("md5", md5);
        // The tests use um 2 for an update that unpacks in the background and um 7 for the update
        // screen on the next launch.
        return new JSONObject().put("ret", 300).put("um", mode).put("respack", respack).toString();
    }

    /**
     * Starts the program; with consent, waits for the start-up check consent triggers once per
     * process. Each test has its own app folders: what the last one left in statics is dropped.
     */
    public static Activity start(boolean consent) throws Exception {
        // sCache is a private static map in FileProvider, reached by reflection; clearing it keeps
        // path roots cached by an earlier test from being reused.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        STARTED.clear();
        List<Activity> reached = Program.start();
        if (consent) {
            Program.game(() -> GameActivity.onUserAgreeProtocol("{}"));
            // The consent check has finished once update info exists; the clears below then drop
            // its request, so check reads only its own.
            Program.waitUntil(() -> UpdateAgent.getUpdateInfo() != null, 5000);
        }
        GameServer.clearRequests();
        GameCallLog.clear();
        return reached.get(reached.size() - 1);
    }

    /** The game asks for a check; returns what the update server received once the answer is shown. */
    static GameServer.Request check(String answer) throws Exception {
        // With null no reply is queued, and the server's default answer applies; the tests label
        // that case 404.
        if (answer != null) {
            GameServer.answerNext(CHECK, answer);
        }
        GameServer.clearRequests();
        // Snapshots of the toast count and the latest dialog: the wait below ends on a new toast
        // or a different dialog object, whichever answer shape arrives.
        int toasts = ShadowToast.shownToastCount();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Program.game(() -> BaseGame.checkNewVersion("{\"scene\":\"lobby\"}"));
        Program.waitUntil(() -> ShadowToast.shownToastCount() > toasts || ShadowAlertDialog.getLatestAlertDialog() != dialog, 5000);
        // Before consent no check request arrives, and the tests expect null here.
        return GameServer.awaitRequest(CHECK, 0);
    }

    public static <T> T await(Supplier<T> value, long ms) {
        List<T> found = new ArrayList<>(1);
        // found.add returns true, so the wait ends on the first non-null value and keeps it; the
        // list is a holder a lambda can fill.
        Program.waitUntil(() -> { T v = value.get(); return v != null && found.add(v); }, ms);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The next system or app screen the program started with this action (any order). */
    public static Intent awaitStarted(String action, long ms) {
        return await(() -> {
            // Drains every intent started since the last call, so intents can be claimed in any
            // order.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                STARTED.add(next);
            }
            for (Intent started : STARTED) {
                if (action.equals(started.getAction())) {
                    // The return right after the removal ends the loop, so iteration does not
                    // continue over the changed list.
                    STARTED.remove(started);
                    return started;
                }
            }
            return null;
        }, ms);
    }

    @Test
    public void otaCheckWithoutProviderAnswersZeroAndKeepsTheUserTag() throws Exception {
        start(false);
        int[] result = new int[1];
        Program.game(() -> result[0] = GameActivity.checkForUpdate("vip"));
        assertEquals(0, result[0]);
        assertEquals("vip", RuntimeEnvironment.getApplication().getSharedPreferences("game_info", 0).getString("user_tag", null));
    }

    @Test
    public void appVersionUpdateDownloadsChecksAndOpensTheInstaller() throws Exception {
        Activity game = start(true);
        GameServer.Request request = check(appAnswer(2, true, 9, md5(apk)));
        assertEquals("lobby", request.params().get("scene"));
        // vc is the installed versionCode, 1, the same value the not-newer case relies on.
        assertEquals("1", request.params().get("vc"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("v9", shadowOf(dialog).getMessage().toString());
        // With um 2 and ig true the negative button stays visible, so the user can skip; the
        // positive button starts the download.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent installer = awaitStarted(Intent.ACTION_INSTALL_PACKAGE, 8000);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The kept info is written once the download passes its md5 check, so its file must hash
        // like the served apk.
        LocalUpgradeInfo kept = LocalUpgradeInfo.loadLatestUpgradeInfo(game);
        assertEquals(9, kept.getVersionCode());
        assertEquals(md5(apk), md5(new File(kept.getFileName())));
    }

    @Test
    public void resourceUpdateRunsInTheBackgroundOrOnTheUpdateScreen() throws Exception {
        Activity game = start(true);
        check(resAnswer(2, 5, md5(pack)));
        // Version 5 unpacks into game_res_5 in the files dir and keeps the zip entry's path.
        File unpacked = new File(game.getFilesDir(), "game_res_5/src/main.lua");
        assertTrue(Program.waitUntil(unpacked::isFile, 8000));
        assertArrayEquals(Files.readAllBytes(data.toPath()), Files.readAllBytes(unpacked.toPath()));
        assertEquals(5, UpdateHelper.getGameResourceVersion());

        // mode >= 7: the next launch shows the update screen, then the game
        assertEquals("5", check(resAnswer(7, 6, md5(pack))).params().get("vr"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionJobsTest.NECESSARY);
        GameServer.clearRequests();
        // A fresh launcher intent is followed as the next launch; each screen it starts is
        // collected in order.
        List<Activity> reached = Program.follow(new Intent(game, LauncherActivity.class), 8000);
        List<Class<?>> screens = new ArrayList<>();
        reached.forEach(a -> screens.add(a.getClass()));
        assertEquals(List.of(LauncherActivity.class, UpdateActivity.class, MainActivity.class), screens);
        // The progress text holds a percentage, such as "37%".
        assertTrue(((NumberProgressBar) reached.get(1).findViewById(R.id.update_progress_bar)).getProgressText().matches("\\d+%"));
        assertEquals(6, UpdateHelper.getGameResourceVersion());
        // the game screen started after consent checks for a new version 5 s on (forceUpdate)
        assertNotNull(GameServer.awaitRequest(CHECK, 0));

        // the next start drops resources older than the game
        Program.game(() -> GameActivity.setGameMode(7, 0));
        // Called directly after setGameMode(7, 0); the assertion expects game_res_6 to be deleted.
        UpdateHelper.validateGameResource();
        assertFalse(new File(game.getFilesDir(), "game_res_6").exists());
        check(null); // later starts of this process go straight to the game
    }

    @Test
    public void installAndUninstallOpenTheSystemScreens() throws Exception {
        Activity game = start(false);
        // A 100-byte file in the app's own files dir; the ".gone" path below does not exist, and
        // installApp returns 0 for it.
        File local = write(new File(game.getFilesDir(), "other.apk"), 100);
        int[] result = new int[3];
        Program.game(() -> {
            result[0] = GameActivity.installApp(local.getAbsolutePath());
            result[1] = GameActivity.unInstallApp("com.other.game");
            result[2] = GameActivity.installApp(local.getAbsolutePath() + ".gone");
        });
        // Results in call order: the install and the uninstall start system screens (1), and the
        // missing file gives 0.
        assertArrayEquals(new int[] {1, 1, 0}, result);
        assertEquals("application/vnd.android.package-archive", awaitStarted(Intent.ACTION_INSTALL_PACKAGE, 1000).getType());
        assertEquals("package:com.other.game", awaitStarted(Intent.ACTION_DELETE, 1000).getDataString());
    }

    @Test
    public void downloadFileReportsTheCheckedFile() throws Exception {
        start(false);
        String md5 = md5(data);
        int[] result = new int[1];
        Program.game(() -> result[0] = GameActivity.downloadFile(url(data), "data.bin", md5));
        assertEquals(1, result[0]);
        // The callback JSON carries code 1, the md5 and file_path, whose bytes must equal the
        // served data.
        JSONObject done = new JSONObject(Program.awaitReceived("downloadFileCallback", 1, 8000).get(0));
        assertEquals(1, done.getInt("code"));
        assertEquals(md5, done.getString("md5"));
        assertArrayEquals(Files.readAllBytes(data.toPath()), Files.readAllBytes(Paths.get(done.getString("file_path"))));
    }

    @Test
    public void updateAnswersDecideBetweenNothingDialogAndResourcePack() throws Exception {
        start(false);
        // before consent: no request leaves the device
        assertNull(check(null));
        // The same toast as the unreadable answer below: without consent the check fails before
        // any request.
        assertEquals("检查更新失败，请稍后再试", ShadowToast.getTextOfLatestToast());

        Program.game(() -> GameActivity.onUserAgreeProtocol("{}"));
        Program.waitUntil(() -> UpdateAgent.getUpdateInfo() != null, 5000);
        check(null); // 404
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        check(appAnswer(2, true, 1, md5(apk))); // not newer than versionCode 1
        // Version 1 is not above versionCode 1, so no dialog opens and the status is 2.
        assertEquals(2, UpdateAgent.getUpdateInfo().getUpdateStatus());
        check("{\"ret\":200,\"um\":2}"); // unreadable answer
        assertEquals("检查更新失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        check(resAnswer(2, 1, md5(pack))); // pack not newer than the game
        // Status 3 for a pack that is not newer; the checks below show that no dialog opened and
        // no file download started.
        assertEquals(3, UpdateAgent.getUpdateInfo().getUpdateStatus());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Program.idle(500);
        // The 500 ms idle gives a download time to start, so an empty /files/ record is
        // meaningful.
        assertFalse(GameServer.requests().stream().anyMatch(r -> r.path.startsWith("/files/")));

        // forced: no way past the dialog
        check(appAnswer(1, false, 9, md5(apk)));
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        // The forced dialog can't be cancelled and has no visible negative button.
        assertFalse(shadowOf(forced).isCancelable());
        assertNotEquals(View.VISIBLE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void md5MismatchAndFailedDownloadsKeepNothing() throws Exception {
        Activity game = start(true);
        // A fixed hex string given as the expected digest, so each download that checks it fails.
        String wrong = "0123456789abcdef0123456789abcdef";
        check(appAnswer(2, true, 9, wrong));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Program.waitUntil(() -> "新版本下载失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertNull(awaitStarted(Intent.ACTION_INSTALL_PACKAGE, 300));
        assertFalse(new File(game.getFilesDir(), "update_9.apk").exists());
        // Nothing of the failed download remains: the apk file is gone and the kept version reads
        // 0.
        assertEquals(0, LocalUpgradeInfo.loadLatestUpgradeInfo(game).getVersionCode());

        check(resAnswer(2, 5, wrong));
        GameServer.awaitRequest("/files/res.zip", 5000);
        // Waits for the pack request, then for the resource update to stop, so the checks below
        // run after it failed.
        assertTrue(Program.waitUntil(() -> !UpdateAgent.isResourceUpdating, 8000));
        assertFalse(new File(game.getFilesDir(), "game_res_5").exists());
        // At most 0: no resource version was set by the failed pack.
        assertTrue(UpdateHelper.getGameResourceVersion() <= 0);

        int[] result = new int[4];
        Program.game(() -> {
            // The "?v=bad" query gives a URL distinct from the passing download, though it serves
            // the same bytes.
            result[0] = GameActivity.downloadFile(url(data) + "?v=bad", "bad.bin", wrong);
            result[1] = GameActivity.downloadFile(GameServer.BASE_URL + "/files/none.bin", "none.bin", "");
            result[2] = GameActivity.downloadFile(url(data), "../out.bin", "");
            result[3] = GameActivity.downloadFile("", "x.bin", "");
        });
        // Only the first two calls start downloads; the "../" name returns -2 and the empty URL -1
        // at once, with no callback.
        assertArrayEquals(new int[] {1, 1, -2, -1}, result);
        List<String> codes = new ArrayList<>();
        for (String done : Program.awaitReceived("downloadFileCallback", 2, 8000)) {
            JSONObject json = new JSONObject(done);
            assertFalse(json.has("file_path"));
            // Keys pair "does the URL end with none.bin" with the code: false for the md5
            // mismatch, true for the file the server lacks.
            codes.add(json.getString("url").endsWith("none.bin") + ":" + json.getInt("code"));
        }
        // Sorted because the two callbacks may arrive in either order; neither has a file_path, so
        // no failed file is reported.
        codes.sort(null);
        assertEquals(List.of("false:-2", "true:-1"), codes);
    }
}
