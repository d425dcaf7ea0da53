/*
 * Checks the game's permission calls against an app started through UpdateJobsTest.start(true),
 * acting as the system screens and settings apps those calls open. answer() finds the last
 * permission request intent, grants the named permissions in the shadow app and hands per-name
 * results back to the activity. request() calls requestNecessaryPermissions on the game thread,
 * and reported() collects the pa values of event 3 reports. The tests check return codes, the
 * callback JSON, the reports, the preferences written and the intents started.
 */
package com.obravan.permission;

import static com.obravan.updater.UpdateJobsTest.await;
import static com.obravan.updater.UpdateJobsTest.awaitStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.obravan.app.GameActivity;
import com.obravan.config.ConfigManager;
import com.obravan.gamesdk.R;
import com.obravan.testing.Program;
import com.obravan.updater.UpdateJobsTest;

import localserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Necessary permissions, settings pages and the permission level, with the denied paths. Runtime
 * requests are system screens here: the test answers them as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {
    /**
     * The five permissions; the first test grants only the two storage ones, leaving phone state
     * and location denied.
     */
    public static final String[] NECESSARY = {
        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION"
    };
    static final String CALLBACK = "requestNecessaryPermissionsCallback";
    final Application app = RuntimeEnvironment.getApplication();

    static Activity start() throws Exception {
        return UpdateJobsTest.start(true);
    }

    /** The user's answer on the system permission screen the program opened last. */
    void answer(Activity game, String... granted) {
        // If no request intent starts within 2 s, request is null and the next line throws,
        // failing the test.
        Intent request = awaitStarted(PackageManager.ACTION_REQUEST_PERMISSIONS, 2000);
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Example: granted READ and WRITE external storage gives PERMISSION_GRANTED for those
            // two names and PERMISSION_DENIED for the other three.
            results[i] = Arrays.asList(granted).contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting in the shadow app as well keeps later permission checks in line with the
        // results handed back.
        shadowOf(app).grantPermissions(granted);
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Gives the program 200 ms to handle the result before the test asserts.
        Program.idle(200);
    }

    static int request(int showDescDialog) {
        int[] result = new int[1];
        // Runs on the game thread; the one-slot array carries the return value out of the lambda.
        Program.game(() -> result[0] = GameActivity.requestNecessaryPermissions(showDescDialog));
        return result[0];
    }

    /** The permission events (3) reported, as their values. */
    static List<String> reported() {
        // Waits half a second first, so reports still on their way are included.
        Program.idle(500);
        // pa values of /report/event requests whose eid is "3", in the order the server received
        // them.
        return GameServer.requests().stream().filter(r -> r.path.equals("/report/event") && "3".equals(r.params().get("eid")))
                .map(r -> r.params().get("pa")).toList();
    }

    /** installApp with the install permission missing: the settings page opened for result 1025. */
    ShadowActivity.IntentForResult installThroughSettings() throws Exception {
        // The install permission is marked as one to show a rationale for before installApp runs.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.REQUEST_INSTALL_PACKAGES, true);
        File apk = UpdateJobsTest.write(new File(app.getFilesDir(), "other.apk"), 100);
        Program.game(() -> GameActivity.installApp(apk.getAbsolutePath()));
        AlertDialog ask = await(ShadowAlertDialog::getLatestAlertDialog, 2000);
        // Choosing the first item of the dialog leads to the settings page checked below.
        shadowOf(ask).clickOnItem(0);
        Program.idle(200);
        ShadowActivity.IntentForResult settings = shadowOf(GameActivity.getInstance()).getNextStartedActivityForResult();
        // The page is opened for result with code 1025, so the test can deliver that result back
        // to the game.
        assertEquals(1025, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        return settings;
    }

    @Test
    public void necessaryPermissionsAskOnceWithTheirDescriptionFirst() throws Exception {
        Activity game = start();
        // The call returns 1 at once; the outcome arrives later in the callback.
        assertEquals(1, request(0));
        PermissionDialog dialog = (PermissionDialog) await(ShadowDialog::getLatestDialog, 2000);
        assertNotNull(dialog);
        // The description dialog is recorded as shown in permission_desc before the user confirms
        // it.
        assertEquals(true, game.getSharedPreferences("permission_desc", 0).getBoolean("hadshown", false));
        // Confirming the dialog opens the system request answered next.
        dialog.findViewById(R.id.dialog_confirm_btn).performClick();

        answer(game, NECESSARY[0], NECESSARY[1]);
        // Granting only the two storage permissions gives result 1.
        assertEquals(List.of("{\"result\":1}"), Program.awaitReceived(CALLBACK, 1, 2000));
        assertEquals(List.of("[1]", "[2]", "[3,0,\"S\"]", "[4,1,\"P\",\"L\"]"), reported());
    }

    @Test
    public void settingsPagesLevelAndTheInstallDetour() throws Exception {
        Activity game = start();
        // Without a settings app that resolves them, launchAppSettings returns 0, as the last test
        // shows; these ResolveInfos make both pages resolvable.
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "com.android.settings.Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS), settingsApp);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null)), settingsApp);
        int[] result = new int[3];
        Program.game(() -> {
            // Argument 2 opens the notification settings and 1 the app details page, as the
            // intents asserted below show.
            result[0] = GameActivity.launchAppSettings(2);
            result[1] = GameActivity.launchAppSettings(1);
            result[2] = GameActivity.getPermissionLevel();
        });
        assertArrayEquals(new int[] {1, 1, 1}, result);
        assertEquals(app.getPackageName(), awaitStarted(Settings.ACTION_APP_NOTIFICATION_SETTINGS, 500).getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("package:" + app.getPackageName(), awaitStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 500).getDataString());

        // back from the settings page (1025) with the install permission granted: the installer
        ShadowActivity.IntentForResult settings = installThroughSettings();
        // The result code is not what counts: the permission is granted before RESULT_CANCELED is
        // delivered, and the installer still starts.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(awaitStarted(Intent.ACTION_INSTALL_PACKAGE, 1000));
    }

    @Test
    public void deniedPermissionsLimitsAndDetoursEndWithoutGrant() throws Exception {
        Activity game = start();
        // Denying everything gives result 2 and a last report whose first value is 4.
        assertEquals(1, request(1));
        answer(game);
        assertEquals(List.of("{\"result\":2}"), Program.awaitReceived(CALLBACK, 1, 2000));
        List<String> events = reported();
        assertEquals(4, new org.json.JSONArray(events.get(events.size() - 1)).getInt(0));

        // one request per app version: the next one is not asked and counts as done
        JSONObject config = ConfigManager.getConfig();
        // Changes the shared config object; the finally block puts -1 back so other tests in the
        // process are not limited.
        config.put("NECESSARY_PERMISSION_REQ_LIMIT", 1);
        try {
            request(1);
            answer(game);
            // req_count reaches 1 after the one answered request.
            assertEquals(1, game.getSharedPreferences("necessary_permission_1", 0).getInt("req_count", 0));
            // Over the limit, no system screen opens within 300 ms and the callback answers 1.
            request(1);
            assertNull(awaitStarted(PackageManager.ACTION_REQUEST_PERMISSIONS, 300));
            // The three callbacks: the request denied earlier, the one under the limit, and the
            // one skipped over the limit.
            assertEquals(List.of("{\"result\":2}", "{\"result\":2}", "{\"result\":1}"), Program.awaitReceived(CALLBACK, 3, 2000));
        } finally {
            config.put("NECESSARY_PERMISSION_REQ_LIMIT", -1);
        }

        // install permission still off after the settings page: no installer; no settings app: 0
        shadowOf(game).receiveResult(installThroughSettings().intent, Activity.RESULT_CANCELED, null);
        assertNull(awaitStarted(Intent.ACTION_INSTALL_PACKAGE, 300));
        int[] result = new int[1];
        // Robolectric resets the package manager for each test, so the ResolveInfos of the other
        // test are not there.
        Program.game(() -> result[0] = GameActivity.launchAppSettings(1));
        assertEquals(0, result[0]);
    }
}
