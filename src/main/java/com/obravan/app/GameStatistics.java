/*
 * Persists a small JSON record of game statistics in the internal files directory and, when
 * available, on external storage. init must run first: it loads the stored record, preferring the
 * external copy, keeps one parsed copy as the previous run and another as the live record, bumps
 * lc, stamps lt and saves. updateGameStatistics later refreshes rt and trt in the live record and
 * saves both files again.
 */
package com.obravan.app;

import android.text.TextUtils;
import android.util.Log;

import com.obravan.sdk.common.utils.FileUtils;

import java.io.File;

import org.json.JSONObject;

public class GameStatistics {
    private static final String STAT_FILENAME = "game_statistics";
    private static final String TAG = "ENJOY_GAME";

    /**
     * Values from the previous run; null when no stored record could be read or parsed.
     */
    private static JSONObject _lastStatistics = null;
    private static JSONObject _curStatistics = null;
    private static long _lastUpdateTimestamp = 0;

    public static void init() {
        String statFilePathExternal = getExternalStatisticsFilePath();
        String statFilePathInternal = getStatisticsFilePath();

        // 读取统计信息 :
        String log = null;
        try {
            if (!TextUtils.isEmpty(statFilePathExternal)) {
                log = FileUtils.readTextFile(statFilePathExternal);
            }
            if (TextUtils.isEmpty(log)) {
                log = FileUtils.readTextFile(statFilePathInternal);
            }
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "Last Game Statistics => " + log);
            }
            if (!TextUtils.isEmpty(log)) {
                _lastStatistics = new JSONObject(log);
                // Parsed a second time so changes to the live record leave the previous-run values
                // untouched.
                _curStatistics = new JSONObject(log);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "GameStatistics Init Fail => " + e, e);
        }
        // A read or parse failure lands here with an empty record, so counting restarts with lc at
        // 1.
        if (_curStatistics == null) {
            _curStatistics = new JSONObject();
        }
        // 启动次数+1，更新启动时间 :
        try {
            long lc = 1;
            if (_lastStatistics != null) {
                // Example: a stored lc of 4 is written back as 5; with no prior record lc is 1.
                lc += _lastStatistics.optLong("lc", 0);
            }
            _curStatistics.put("lc", lc);
            long curTime = System.currentTimeMillis();
            _curStatistics.put("lt", curTime);

            // 刷新磁盘
            FileUtils.writeToFile(statFilePathInternal, _curStatistics.toString());
            if (!TextUtils.isEmpty(statFilePathExternal)) {
                FileUtils.writeToFile(statFilePathExternal, _curStatistics.toString());
            }
        }
        catch (Exception e) {
            Log.e(TAG, "GameStatistics Init Fail => " + e, e);
        }
    }

    private static String getStatisticsFilePath() {
        return GameApplication.getInstance().getFilesDir().getAbsolutePath() +
               File.separatorChar +
               STAT_FILENAME;
    }

    private static String getExternalStatisticsFilePath() {
        String rootDir = FileUtils.getSDCardGameDataPath();
        // Returns null rather than a path when no external data directory is available; callers
        // test the result with TextUtils.isEmpty.
        if (TextUtils.isEmpty(rootDir)) {
            return null;
        }
        return rootDir + File.separatorChar + STAT_FILENAME;
    }

    // 每次更新游戏统计
    static void updateGameStatistics() {
        long now = System.currentTimeMillis();
        // Throttles disk writes: _lastUpdateTimestamp starts at 0 so the first call always passes,
        // while a call 200 ms after the last accepted one is dropped.
        if (now - _lastUpdateTimestamp < 300) {
            return;
        }
        _lastUpdateTimestamp = now;
        try {
            String statFilePathInternal = getStatisticsFilePath();
            String statFilePathExternal = getExternalStatisticsFilePath();
            // 单次时长
            _curStatistics.put("rt", GameApplication.getInstance().getRunningTime());
            // 总时长
            long trt = (_lastStatistics == null ? 0 : _lastStatistics.optLong("trt", 0));
            // The total is rebuilt from the previous run's trt on every call instead of being
            // added to the live value, so repeated calls do not stack; e.g. a stored 5000 plus a
            // running time of 1200 gives 6200.
            trt += GameApplication.getInstance().getRunningTime();
            _curStatistics.put("trt", trt);
            // 刷新磁盘
            FileUtils.writeToFile(statFilePathInternal, _curStatistics.toString());
            if (!TextUtils.isEmpty(statFilePathExternal)) {
                FileUtils.writeToFile(statFilePathExternal, _curStatistics.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "updateGameStatistics => " + e, e);
        }
    }

    public static JSONObject getLastStatistics() {
        return _lastStatistics;
    }

    public static JSONObject getCurStatistics() {
        return _curStatistics;
    }
}
