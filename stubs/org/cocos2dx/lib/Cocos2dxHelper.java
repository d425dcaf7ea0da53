/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper: not the real engine; there is no audio, so the
 * calls are logged and recorded in the game call log (GameCallLog) with an empty value.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
    private static final String TAG = "ENJOY_GAME";

    public static void stopBackgroundMusic() {
        Log.d(TAG, "Cocos2dxHelper stopBackgroundMusic");
        GameCallLog.record("Cocos2dxHelper.stopBackgroundMusic", "");
    }

    public static void stopAllEffects() {
        Log.d(TAG, "Cocos2dxHelper stopAllEffects");
        GameCallLog.record("Cocos2dxHelper.stopAllEffects", "");
    }
}
