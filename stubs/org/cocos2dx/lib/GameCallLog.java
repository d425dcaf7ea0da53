/*
 * Part of the Cocos2d-x engine stand-in: what the game received through the engine bridges, as
 * (name, value) pairs in order, kept in memory and appended to files/game_calls.log
 * ("name<TAB>value" per line) so a run can read it.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

import com.obravan.app.GameApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class GameCallLog {
    private static final String TAG = "ENJOY_GAME";
    public static final String FILE_NAME = "game_calls.log";
    private static final List<String[]> CALLS = new ArrayList<>();

    static synchronized void record(String name, String value) {
        CALLS.add(new String[] { name, value });
        Context context = GameApplication.getInstance();
        if (context == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME), true)) {
            out.write((name + "\t" + value + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "GameCallLog write error => " + e, e);
        }
    }

    /** A copy of the calls so far, each {name, value}. */
    public static synchronized List<String[]> getCalls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
