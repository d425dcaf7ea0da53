/*
 * Runs one program start with the review flag set in the config and a release date far ahead in
 * the package metadata, then checks what the game's payment queries and a first pay call answer.
 * Five query results are gathered on the game thread and compared as one printed list. The pay
 * call must come back with result -9 on gateway 1, and the game server must never have been asked
 * for a payment config.
 */
package com.obravan.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.obravan.app.GameActivity;
import com.obravan.config.ConfigManager;
import com.obravan.testing.Program;

import localserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Review-date gate of the payment config: with REVIEW_TIL_RELEASE_DATE and a release date still to
 * come, the packaged REVIEW config ("1") is used and no remote config is asked for (own process:
 * the review mode is decided once).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentReviewTest {

    @Test
    public void beforeTheReleaseDateTheReviewConfigIsUsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The flag and the metadata are both set before Program.start, so the start already sees
        // them.
        ConfigManager.getConfig(app).put("REVIEW_TIL_RELEASE_DATE", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("RELEASE_DATE", "2099-01-01 00:00:00");
        Program.start();
        Program.game(() -> GameActivity.onUserAgreeProtocol("{}"));
        // One slot per query below, in the order of the expected string "[1, 1, 0, 1, 0]".
        int[] answers = new int[5];
        Program.game(() -> {
            answers[0] = GameActivity.getRunningMode();
            answers[1] = GameActivity.isPaymentGatewayAvailable(1);
            answers[2] = GameActivity.isPaymentGatewayAvailable(2);
            answers[3] = GameActivity.isSupportOnlinePayment();
            answers[4] = GameActivity.isSupportSmsPayment();
        });
        assertEquals("[1, 1, 0, 1, 0]", Arrays.toString(answers));
        Program.game(() -> GameActivity.startPay("R1", "6", "10001", "p", "Gem", "t", "i", 7));
        List<String> got = Program.awaitReceived("payCallback", 1, 3000);
        assertEquals(List.of("{\"result\":-9,\"order_id\":\"R1\",\"item_id\":\"i\",\"amount\":6,\"gateway\":1}"), got);
        // Null here shows that no config request was recorded during this run.
        assertNull(GameServer.awaitRequest("/payment/config", 0));
    }
}
