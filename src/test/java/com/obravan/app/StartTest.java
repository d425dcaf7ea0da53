/*
 * Checks that Program.start goes from EntranceActivity through LauncherActivity to MainActivity,
 * that the game screen ends resumed, and that the payment and ad managers are enabled. The results
 * are printed before the asserts, so the output shows how far the start got even when an assert
 * fails.
 */
package com.obravan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.obravan.payment.PaymentManager;
import com.obravan.plugins.ad.ADManager;
import com.obravan.testing.Program;

import org.cocos2dx.lib.GameCallLog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The program's start: the launcher activity, the screens it leads to, and the managers the
 * application starts. It also prints how far the run got (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsFromEntranceThroughLauncherToTheGame() {
        List<Activity> reached = Program.start();
        List<String> names = new ArrayList<>();
        for (Activity activity : reached) {
            names.add(activity.getClass().getSimpleName());
        }
        String[] info = new String[1];
        Program.game(() -> info[0] = GameActivity.getGameInfo());

        System.out.println("Activities reached: " + String.join(" -> ", names));
        System.out.println("Game info: " + info[0]);
        // Each logged call is printed as its first two elements, a name and an argument.
        for (String[] call : GameCallLog.getCalls()) {
            System.out.println("Game received: " + call[0] + " " + call[1]);
        }

        assertEquals(List.of("EntranceActivity", "LauncherActivity", "MainActivity"), names);
        Activity game = reached.get(reached.size() - 1);
        // The lifecycle monitor checks that the game screen reached RESUMED, not just that it was
        // created.
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(game));
        assertTrue(PaymentManager.getInstance().isEnabled());
        assertTrue(ADManager.getInstance().isEnabled());
        assertTrue(GameStatistics.getCurStatistics().optLong("lc") >= 1);
    }
}
