/*
 * Drives the game's ad calls through ADManager and provider 33 in one long test, watching
 * adCallback values, the game server's event reports and the EP backend's action posts. Helpers
 * turn the received callbacks into comma lists of event codes per ad type, so each step compares a
 * string such as "3,5,2", read from an index taken just before that step. The second test calls
 * ADHelper directly: checkAdConfigRules against a parsed player profile and configs, then
 * electProvider over two OtherProvider instances, where counts recorded through onAdEvent cap one
 * of them.
 */
package com.obravan.plugins.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;

import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.StandInAds;
import com.anythink.nativead.api.ATNativeAdView;
import com.obravan.account.GameUserProfile;
import com.obravan.app.GameActivity;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.Utils;
import com.obravan.testing.Program;

import localserver.EpServer;
import localserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

/**
 * The ad calls of the game on one first run of the program (statics outlive a test method, so the
 * run is one method), then the election rules and caps those calls rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {
    /**
     * The same five permissions, granted when the system request is answered.
     */
    static final String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};
    /**
     * All four type flags set to 1, spliced into both the global config and the provider entry.
     */
    private static final String FLAGS = "\"interstitialFlag\":1,\"bannerFlag\":1,\"nativeFlag\":1,\"rewardFlag\":1";
    /**
     * Player JSON for the reward calls; its adPosTag 5 comes back in the reward callback's ext.
     */
    private static final String PLAYER = "{\"mid\":10001,\"adPosTag\":5}";

    @Test
    public void adCallsOfTheGameRunThroughTheToponProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Activity> reached = Program.start();
        // The last activity reached by the start is taken as the game activity.
        Activity game = reached.get(reached.size() - 1);

        // provider 33 from AD.PROVIDERS; consent, then the system answers the permission request
        assertTrue(ADManager.getInstance().isEnabled());
        assertEquals(1, (int) game(() -> GameActivity.onUserAgreeProtocol("{}")));
        // online config; a bad provider list fails and leaves a retry open
        String global = "{\"splashFlag\":0," + FLAGS + "}";
        // "[" is not valid JSON, so initAd returns 0; a valid list right after returns 1.
        assertEquals(0, (int) game(() -> GameActivity.initAd(global, "[")));
        assertEquals(1, (int) game(() -> GameActivity.initAd(global, "[{\"id\":33," + FLAGS + ",\"iECPM\":99}]")));
        // splashFlag 0 is stored as the string "0" under splashad_enabled in the ad preferences.
        assertEquals("0", Utils.readPreference(app, "ad", "splashad_enabled"));
        answerPermissions(game);
        focus(game);

        // the 1 s timer elects provider 33 per type and loads: ready callbacks, EP LOAD/LOADED
        assertTrue(Program.waitUntil(() -> events(0, 3).equals("2") && events(0, 5).equals("2") && events(0, 7).equals("2"), 15000));
        assertTrue(Program.received("adCallback").contains("{\"adtype\":7,\"event\":2,\"provider\":33,\"adid\":\"reward-1\"}"));
        // LOAD and LOADED with tp 400 must both appear among the bodies posted to the EP action
        // path.
        assertTrue(Program.waitUntil(() -> epActions().contains("LOAD 400") && epActions().contains("LOADED 400"), 15000));

        // info and availability of the ready reward ad
        assertEquals(1, (int) game(() -> GameActivity.isAdAvailable(PLAYER, 7)));
        // The ready reward ad answers with its placement and eCPM as JSON, while type 4 has
        // nothing ready and gives an empty string.
        assertEquals("{\"network_id\":0,\"placement_id\":\"standin_reward-1\",\"ecpm\":100,\"currency\":\"CNY\",\"precision\":\"estimated\"}",
                game(() -> GameActivity.getAdInfo(7)));
        assertEquals("", game(() -> GameActivity.getAdInfo(4)));

        // reward video: show, reward {adPosTag, ecpm}, close; reports 200+event; reloads
        int fromReward = Program.received("adCallback").size();
        GameServer.clearRequests();
        assertEquals(1, (int) game(() -> GameActivity.showRewardAd(PLAYER)));
        // Once shown, the reward ad stops being available until it has loaded again.
        assertEquals(0, (int) game(() -> GameActivity.isAdAvailable(PLAYER, 7)));
        assertTrue(Program.waitUntil(() -> events(fromReward, 7).equals("3,6,5,2"), 15000));
        // The second callback after the show carries the reward ext, with eCPM and the player's
        // adPosTag both as strings.
        assertEquals("{\"adtype\":7,\"event\":6,\"provider\":33,\"adid\":\"reward-1\",\"ext\":{\"ecpm\":\"100\",\"adPosTag\":\"5\"}}",
                Program.received("adCallback").get(fromReward + 1));
        assertTrue(Program.waitUntil(() -> reports().equals("200,203,206"), 15000));
        // hideRewardAd gives -1 once the ad has closed.
        assertEquals(-1, (int) game(() -> GameActivity.hideRewardAd(PLAYER)));

        // interstitial above its eCPM floor: show, close, reload
        int fromInterstitial = Program.received("adCallback").size();
        assertEquals(1, (int) game(() -> GameActivity.showInterstitialAd("{}")));
        assertTrue(Program.waitUntil(() -> events(fromInterstitial, 3).equals("3,5,2"), 15000));
        assertEquals(-1, (int) game(() -> GameActivity.hideInterstitialAd("{}")));

        // banner shown twice on the game's frame layout, closed between
        assertEquals("640,100", game(() -> GameActivity.getBannerAdSize("{}")));
        int fromBanner = Program.received("adCallback").size();
        // Both rounds read from fromBanner, so the second round's list is the first round's "2,3"
        // followed by "5,2,3".
        for (int i = 1; i <= 2; i++) {
            assertEquals(1, (int) game(() -> GameActivity.showBannerAd("{}", 2, 9, 640, 0, 600, 100, 7)));
            // Copied to an effectively final local so the lambda can read the loop counter.
            int shown = i;
            assertTrue(Program.waitUntil(() -> events(fromBanner, 4).equals(shown == 1 ? "2,3" : "2,3,5,2,3"), 15000));
            // The banner view must be attached somewhere under the decor view; find() searches it
            // depth first.
            assertNotNull(find(game.getWindow().getDecorView(), ATBannerView.class));
            // isAdVisible gives 1 while the banner is attached and 0 after closeBannerAd.
            assertEquals(1, (int) game(() -> GameActivity.isAdVisible("{}", 4, 7)));
            assertEquals(1, (int) game(() -> GameActivity.closeBannerAd("{}", 7)));
            assertEquals(0, (int) game(() -> GameActivity.isAdVisible("{}", 4, 7)));
        }

        // native shown twice: closed, reloaded by the timer, shown again
        assertEquals("720,405", game(() -> GameActivity.getNativeAdSize("{}")));
        int fromNative = Program.received("adCallback").size();
        // The native size passed here differs from the reported 720,405, and the show still
        // succeeds.
        assertEquals(1, (int) game(() -> GameActivity.showNativeAd("{}", 2, 9, 640, 0, 600, 300, 8)));
        assertTrue(Program.waitUntil(() -> events(fromNative, 5).equals("3"), 15000));
        assertNotNull(find(game.getWindow().getDecorView(), ATNativeAdView.class));
        assertEquals(1, (int) game(() -> GameActivity.closeNativeAd("{}", 8)));
        assertTrue(Program.waitUntil(() -> events(fromNative, 5).equals("3,5,2"), 15000));
        assertEquals(1, (int) game(() -> GameActivity.showNativeAd("{}", 2, 9, 640, 0, 600, 300, 8)));
        assertTrue(Program.waitUntil(() -> events(fromNative, 5).equals("3,5,2,3"), 15000));
        // a self-render ad renders into a content layout of its own inside the ad view
        StandInAds.selfRender = true;
        assertEquals(1, (int) game(() -> GameActivity.closeNativeAd("{}", 8)));
        assertTrue(Program.waitUntil(() -> events(fromNative, 5).equals("3,5,2,3,5,2"), 15000));
        assertEquals(1, (int) game(() -> GameActivity.showNativeAd("{}", 2, 9, 640, 0, 600, 300, 8)));
        assertTrue(Program.waitUntil(() -> events(fromNative, 5).equals("3,5,2,3,5,2,3"), 15000));
        StandInAds.selfRender = false;

        // calls the provider does not support
        assertEquals(-2, (int) game(() -> GameActivity.showFloatingAd("{}")));
        assertEquals(-2, (int) game(() -> GameActivity.hideFloatingAd("{}")));
        assertEquals(-1, (int) game(() -> GameActivity.showAdUserProtocol(33)));
        assertEquals("", game(() -> GameActivity.getAdUserProtocolStatus(33)));

        // reward failures: a failed play is closed for the game and frees the slot; failed loads
        // call back 1 until the retry limit disables the type
        int fromFail = Program.received("adCallback").size();
        StandInAds.failNext("reward-1", 1);
        assertEquals(1, (int) game(() -> GameActivity.showRewardAd(PLAYER)));
        // The failed play brings only 5 and 2, with no 3 before them.
        assertTrue(Program.waitUntil(() -> events(fromFail, 7).equals("5,2"), 15000));
        assertEquals(1, (int) game(() -> GameActivity.showRewardAd(PLAYER)));
        // Six failures queued after the second show: its play still succeeds, and each of the six
        // reloads that follow fails with a 1.
        StandInAds.failNext("reward-1", 6);
        // Not asserted here, so the next line shows the actual list if the wait ran out.
        Program.waitUntil(() -> events(fromFail, 7).equals("5,2,3,6,5,1,1,1,1,1,1"), 30000);
        assertEquals("5,2,3,6,5,1,1,1,1,1,1", events(fromFail, 7));
        assertTrue(Program.received("adCallback").contains(
                "{\"adtype\":7,\"event\":1,\"provider\":33,\"adid\":\"reward-1\",\"ext\":{\"msg\":\"4001\",\"code\":\"1\"}}"));
        // With the type disabled, the reward ad is no longer available.
        assertEquals(0, (int) game(() -> GameActivity.isAdAvailable(PLAYER, 7)));
        // Five more seconds of clock bring no new callback, so nothing more is tried once the
        // limit is reached.
        idleFor(5);
        assertEquals("5,2,3,6,5,1,1,1,1,1,1", events(fromFail, 7));
    }

    @Test
    public void rulesAndCapsDecideWhichProviderServes() throws Exception {
        // Profile fields as given: mrd 3, mld 2, mpay 6, mpi 1, mrt 2; the thresholds below are
        // checked against these.
        GameUserProfile player = GameUserProfile.parseAndUpdate("{\"mid\":10001,\"mrd\":3,\"mld\":2,\"mpay\":6,\"mpi\":1,\"mrt\":2}");
        // flags: below 1 off, 1 on without rules, above 1 rules that need a player
        assertFalse(ADHelper.checkAdConfigRules(player, 7, config("{\"rewardFlag\":0}")));
        // Flag 1 passes even with a null player and a rule that player would fail.
        assertTrue(ADHelper.checkAdConfigRules(null, 7, config("{\"rewardFlag\":1,\"minRegisterDays\":9}")));
        assertFalse(ADHelper.checkAdConfigRules(null, 7, config("{\"rewardFlag\":2}")));
        assertTrue(ADHelper.checkAdConfigRules(player, 7, config("{\"rewardFlag\":2}")));
        // region (city of the latest location), hour, version code
        GEOInfo geo = GEOUtils.getLatestLocation(RuntimeEnvironment.getApplication());
        // With no known location the city is 0, and every region rule is built from that same
        // value.
        int city = geo == null ? 0 : geo.getCityCode();
        assertFalse(rule(player, "\"region\":{\"cb\":[" + city + "]}"));
        assertTrue(rule(player, "\"region\":{\"cw\":[" + city + "]}"));
        assertFalse(rule(player, "\"region\":{\"cw\":[" + (city + 1) + "]}"));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // An on window from this hour to this hour includes the current hour; an off window from
        // now to 23 excludes it.
        assertTrue(rule(player, "\"time\":{\"on\":{\"s\":" + hour + ",\"e\":" + hour + "}}"));
        assertFalse(rule(player, "\"time\":{\"off\":{\"s\":" + hour + ",\"e\":23}}"));
        int vc = BaseUtils.getVersionCode(RuntimeEnvironment.getApplication());
        assertTrue(rule(player, "\"version\":{\"on\":[" + vc + "]}"));
        assertFalse(rule(player, "\"version\":{\"off\":[" + vc + "]}"));
        // player thresholds: active from 0; the pay interval counts only once login days reach it
        assertTrue(rule(player, "\"minRegisterDays\":3,\"minLoginDays\":2"));
        assertFalse(rule(player, "\"minRegisterDays\":4"));
        assertFalse(rule(player, "\"freeAmount\":5"));
        // payInterval 2 fails and 3 passes for this player.
        assertFalse(rule(player, "\"payInterval\":2"));
        assertTrue(rule(player, "\"payInterval\":3"));
        // interstitial pacing: seconds since the last show, rounds today
        ADManager.getInstance().onAdEvent(false, 3, 3, 33, null, null);
        assertFalse(ADHelper.checkAdConfigRules(player, 3, config("{\"interstitialFlag\":2,\"showInterval\":30}")));
        assertFalse(ADHelper.checkAdConfigRules(player, 3, config("{\"interstitialFlag\":2,\"minRoundToday\":3}")));
        // minRoundToday 3 fails and 2 passes for this player.
        assertTrue(ADHelper.checkAdConfigRules(player, 3, config("{\"interstitialFlag\":2,\"minRoundToday\":2}")));

        // election among two providers: each one's own config, then count caps, then weights
        SparseArray<ADProvider> providers = new SparseArray<>();
        providers.put(40, new OtherProvider(40, "{\"rewardFlag\":1}"));
        providers.put(41, new OtherProvider(41, "{\"rewardFlag\":1}"));
        // Rules for type 7: 41 with c 2 listed first, then 40 with weight 1.
        ADConfig capped = config("{\"rewardFlag\":1,\"rules\":{\"7\":[{\"p\":41,\"c\":2},{\"p\":40,\"w\":1}]}}");
        // 41 is elected until two type 7 events are recorded for it; after that 40 takes over.
        assertSame(providers.get(41), ADHelper.electProvider(null, player, 7, capped, providers));
        ADManager.getInstance().onAdEvent(false, 7, 3, 41, null, null);
        assertSame(providers.get(41), ADHelper.electProvider(null, player, 7, capped, providers));
        ADManager.getInstance().onAdEvent(false, 7, 3, 41, null, null);
        assertSame(providers.get(40), ADHelper.electProvider(null, player, 7, capped, providers));
        // With the type's flag off, no provider is elected and the result is null.
        assertNull(ADHelper.electProvider(null, player, 7, config("{\"rewardFlag\":0}"), providers));
        ADConfig weighted = config("{\"rewardFlag\":1,\"rules\":{\"7\":[{\"p\":40,\"w\":1},{\"p\":41,\"w\":3}]}}");
        int second = 0;
        // 400 draws with weights 1 and 3 should give 41 about 300 times; 250 to 350 allows for
        // random spread.
        for (int i = 0; i < 400; i++) {
            second += ADHelper.electProvider(null, player, 7, weighted, providers).getId() == 41 ? 1 : 0;
        }
        assertTrue("41 elected " + second + " of 400", second > 250 && second < 350);
        // Replacing 41 with a provider whose own config has the flag off leaves 40.
        providers.put(41, new OtherProvider(41, "{\"rewardFlag\":0}"));
        assertSame(providers.get(40), ADHelper.electProvider(null, player, 7, weighted, providers));
    }

    /** A second ad network, as the election sees one: every type enabled, its own online config. */
    private static class OtherProvider extends ADProvider {
        private final int id;

        /**
         * initAd is given a null first argument and the parsed online config.
         */
        OtherProvider(int id, String online) throws Exception {
            this.id = id;
            initAd(null, config(online));
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public int getAdStatus(GameActivity activity, int adType) {
            // Always idle, and loadAd always returns 1, so only configs, rules and caps decide the
            // election.
            return STATUS_IDLE;
        }

        @Override
        public int loadAd(GameActivity activity, int adType) {
            return 1;
        }

        @Override
        public String getAdId(int adType) {
            return "other-" + id;
        }
    }

    private static ADConfig config(String json) throws Exception {
        return ADConfig.parse(new JSONObject(json));
    }

    private static boolean rule(GameUserProfile player, String keys) throws Exception {
        return ADHelper.checkAdConfigRules(player, 7, config("{\"rewardFlag\":2," + keys + "}"));
    }

    /** A call of the game script, its result. */
    static <T> T game(Supplier<T> call) {
        // The list holds the value from inside the lambda; get(0) throws if nothing was added.
        List<T> result = new ArrayList<>();
        Program.game(() -> result.add(call.get()));
        return result.get(0);
    }

    /** The events of one ad type in the adCallbacks the game received from index from on. */
    static String events(int from, int adType) {
        List<String> all = Program.received("adCallback");
        StringBuilder events = new StringBuilder();
        // Math.min keeps a start index past the end from throwing; the result is then an empty
        // string.
        for (String value : all.subList(Math.min(from, all.size()), all.size())) {
            try {
                JSONObject json = new JSONObject(value);
                if (json.getInt("adtype") == adType) {
                    events.append(events.length() > 0 ? "," : "").append(json.getInt("event"));
                }
            } catch (Exception e) {
                // A callback that is not JSON or lacks adtype or event fails the test with its raw
                // value.
                throw new AssertionError(value, e);
            }
        }
        return events.toString();
    }

    /** Event ids the game server's event report received, in order. */
    static String reports() {
        StringBuilder ids = new StringBuilder();
        for (GameServer.Request request : GameServer.requests()) {
            if (request.path.equals("/report/event")) {
                ids.append(ids.length() > 0 ? "," : "").append(request.params().get("eid"));
            }
        }
        return ids.toString();
    }

    /** "TYPE tp" of each ad action the EP backend received. */
    private static List<String> epActions() {
        List<String> actions = new ArrayList<>();
        for (EpServer.Request request : EpServer.requests()) {
            if (request.path.equals(EpServer.ACTION_PATH)) {
                // Ampersands at both ends let every field, first and last, be found as &name=...&.
                String body = "&" + new String(request.body) + "&";
                actions.add(field(body, "type") + " " + field(body, "tp"));
            }
        }
        return actions;
    }

    private static String field(String form, String name) {
        // Example: for "&type=LOAD&tp=400&" and name tp, start lands just after "&tp=" and the
        // value runs to the next &, giving 400.
        int start = form.indexOf("&" + name + "=") + name.length() + 2;
        return form.substring(start, form.indexOf('&', start));
    }

    /** The system's answer to the pending runtime permission request: all granted. */
    static void answerPermissions(Activity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Each recorded request screen is answered; the results array stays all zeros, which is
        // PERMISSION_GRANTED, for every name.
        for (Intent screen : Program.SYSTEM_SCREENS) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(screen.getAction())) {
                String[] names = screen.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            }
        }
        Program.idle(100);
    }

    /** The window focus Android gives the front activity's window. */
    static void focus(Activity activity) {
        // Only a decor view attached to a window has a ViewRootImpl; focus is delivered through
        // its shadow.
        ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
    }

    /** Runs the main looper for that many seconds of clock at once. */
    static void idleFor(int seconds) {
        // Advances the main looper's clock by the whole duration and runs every task that falls
        // due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Depth-first search that returns the first view of the type, or null.
     */
    private static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
