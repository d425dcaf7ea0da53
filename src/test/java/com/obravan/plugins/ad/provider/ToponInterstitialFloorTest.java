package com.obravan.plugins.ad.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obravan.app.GameActivity;
import com.obravan.testing.Program;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The interstitial's eCPM floor on the program's game screen: the stand-in's ads bring an eCPM of
 * 100.
 */
@RunWith(RobolectricTestRunner.class)
public class ToponInterstitialFloorTest {
    @Test
    public void anAdAtTheFloorIsRejectedUntilTheResetInterval() {
        List<Activity> reached = Program.start();
        // The floor is 100 and the ads served here bring eCPM 100. The floor is not exceeded, so
        // the ad is rejected.
        ToponInterstitialAdProvider provider = new ToponInterstitialAdProvider((GameActivity) reached.get(reached.size() - 1), "floor-1", 100);
        assertEquals(1, provider.loadAd());
        // Status 0 means the loaded ad was rejected.
        assertTrue(Program.waitUntil(() -> provider.getAdStatus() == 0, 5000));
        // the next poll keeps it off: the interval counts from the rejection
        provider.onUpdate();
        assertEquals(0, provider.getAdStatus());
        // With no accepted ad, showing answers 0.
        assertEquals(0, provider.showInterstitialAd());
    }
}
