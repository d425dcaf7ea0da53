package com.obravan.account;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's profile as the game last reported it: keeps every key of the game's JSON (ads read
 * adPosTag from it) plus the numbers used by ad rules and client reports. Keys are the client-map
 * codes, e.g. {"mid":10001,"mpay":30,"mrd":5,"mld":3,"mgr":120,"mrt":8,"g":5000}.
 */
public class GameUserProfile extends JSONObject {
    private static final String TAG = "ENJOY_GAME";

    /**
     * Volatile so a profile set on one thread is seen whole by readers on another. Only a
     * successful parse replaces it.
     */
    private static volatile GameUserProfile _current = null;

    /**
     * Member id; the profile is valid only above 0.
     */
    public final long userId;
    /** 累计充值 */
    public final long charge;
    /** 注册天数 */
    public final long registerDays;
    /** 登录天数 */
    public final long loginDays;
    /** 总局数 */
    public final long gameRound;
    /** 今日局数 */
    public final long gameRoundToday;
    /** 距上次充值天数 */
    public final long payInterval;
    /** 单笔最大充值 */
    public final long maxCharge;
    /**
     * Balances read from "g", "d", "h" and "i".
     */
    public final long gold;
    public final long redDiamond;
    public final long hbQuan;
    public final long ingot;
    /** 在线时长 */
    public final long onlineTime;

    private GameUserProfile(String json) throws JSONException {
        // Parsing happens before any field is set, so malformed text throws here. A missing or
        // non-numeric key reads as 0.
        super(json);
        userId = optLong("mid", 0);
        charge = optLong("mpay", 0);
        registerDays = optLong("mrd", 0);
        loginDays = optLong("mld", 0);
        gameRound = optLong("mgr", 0);
        gameRoundToday = optLong("mrt", 0);
        payInterval = optLong("mpi", 0);
        maxCharge = optLong("mmc", 0);
        gold = optLong("g", 0);
        redDiamond = optLong("d", 0);
        hbQuan = optLong("h", 0);
        ingot = optLong("i", 0);
        onlineTime = optLong("t", 0);
    }

    /**
     * Parses the game's JSON and makes it the current profile. Empty or malformed input returns
     * null and leaves the current profile as it was.
     */
    public static GameUserProfile parseAndUpdate(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            GameUserProfile profile = new GameUserProfile(json);
            // Set only after the constructor finished, so the current profile is never half-built.
            // With the class example, userId is 10001 and the profile is valid.
            _current = profile;
            return profile;
        } catch (Exception e) {
            Log.e(TAG, "GameUserProfile parse error => " + json, e);
        }
        return null;
    }

    /**
     * Null until the game has reported a profile.
     */
    public static GameUserProfile getCurrentProfile() {
        return _current;
    }

    public boolean isValid() {
        // A profile without "mid", or with 0 or a negative id, is invalid.
        return userId > 0;
    }
}
