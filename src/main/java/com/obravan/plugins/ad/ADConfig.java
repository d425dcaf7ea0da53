/*
 * Turns one JSON block of the ad config into read-only values: parse reads every field once, and
 * the getters return them without further checks. The same class serves the global rules, a
 * provider block and a network block, so a field that a block lacks keeps its default. Per-type
 * rules are grouped into a map from ad type number to its ADRule list, and toString gives back the
 * raw JSON.
 */
package com.obravan.plugins.ad;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Online ad config: the global rules, one provider's block, or one network block of a provider's
 * "ext". Flags: below 1 off, 1 on without rules, above 1 on with rules. Thresholds default to 0
 * (off) except the player ones, which default to -1 and apply from 0 up.
 */
public class ADConfig {
    /**
     * Kept only for toString, which returns the original JSON, including keys this class does not
     * read.
     */
    private final JSONObject source;

    private int id;
    private int splashFlag;
    private int floatFlag;
    private int interstitialFlag;
    private int bannerFlag;
    private int nativeFlag;
    private int rewardFlag;
    private int expireMinutes;

    // 插屏节奏控制
    private int showInterval;
    private int clickInterval;
    private int minRoundToday;
    private int minHbQuan;
    private int minIngot;
    private int minLaunchSeconds;

    // 可视化地域/时间/版本控制
    private JSONObject region;
    private JSONObject time;
    private JSONObject version;

    // 用户行为门槛
    private int minRegisterDays;
    private int minLoginDays;
    private int minRound;
    private int freeAmount;
    private int maxPayAmount;
    private int payInterval;

    private SparseArray<ArrayList<ADRule>> adRulesMap;
    private JSONObject extConfig;
    private String adId;
    private String adKey;
    private int width;
    private int height;
    private int iECPM;

    private ADConfig(JSONObject json) {
        source = json;
    }

    /**
     * Reads every known key; absent keys keep their defaults. A "rules" key that is not a number,
     * or a type entry that is not an array, throws.
     */
    public static ADConfig parse(JSONObject json) throws JSONException {
        ADConfig c = new ADConfig(json);
        // optInt gives 0 when a key is absent or not a number; a numeric string such as "5" is
        // read as 5.
        c.id = json.optInt("id");
        c.splashFlag = json.optInt("splashFlag");
        c.floatFlag = json.optInt("floatFlag");
        c.interstitialFlag = json.optInt("interstitialFlag");
        c.bannerFlag = json.optInt("bannerFlag");
        c.nativeFlag = json.optInt("nativeFlag");
        c.rewardFlag = json.optInt("rewardFlag");
        c.expireMinutes = json.optInt("expireMinutes");

        c.showInterval = json.optInt("showInterval");
        c.clickInterval = json.optInt("clickInterval");
        c.minRoundToday = json.optInt("minRoundToday");
        c.minHbQuan = json.optInt("minHbQuan");
        c.minIngot = json.optInt("minIngot");
        c.minLaunchSeconds = json.optInt("minLaunchSeconds");

        // Null when the key is absent or its value is not a JSON object.
        c.region = json.optJSONObject("region");
        c.time = json.optJSONObject("time");
        c.version = json.optJSONObject("version");

        // A fallback of -1 lets an explicit 0 mean a threshold that applies; a default of 0 could
        // not be told apart from a missing key.
        c.minRegisterDays = json.optInt("minRegisterDays", -1);
        c.minLoginDays = json.optInt("minLoginDays", -1);
        c.minRound = json.optInt("minRound", -1);
        c.freeAmount = json.optInt("freeAmount", -1);
        c.maxPayAmount = json.optInt("maxPayAmount", -1);
        c.payInterval = json.optInt("payInterval", -1);

        // Only an object value is read here; any other value of rules leaves adRulesMap null, so
        // callers of getAdRulesMap see null too.
        JSONObject rules = json.optJSONObject("rules");
        if (rules != null) {
            c.adRulesMap = new SparseArray<>();
            Iterator<String> types = rules.keys();
            while (types.hasNext()) {
                String type = types.next();
                // Each type key is a decimal string such as "3", parsed to the SparseArray key 3.
                // Its list keeps the order of the rules, and an element that is not an object
                // throws.
                JSONArray array = rules.getJSONArray(type);
                ArrayList<ADRule> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(new ADRule(array.getJSONObject(i)));
                }
                c.adRulesMap.put(Integer.parseInt(type), list);
            }
        }

        c.extConfig = json.optJSONObject("ext");
        // The null fallback makes an absent id or key come back as null rather than as text.
        c.adId = json.optString("adId", null);
        c.adKey = json.optString("adKey", null);
        // Width and height default to 0 when absent.
        c.width = json.optInt("width");
        c.height = json.optInt("height");
        c.iECPM = json.optInt("iECPM");
        return c;
    }

    public int getId() {
        return id;
    }

    /**
     * The flag of one ADProvider TYPE_* ad type; any other type is off.
     */
    public int getAdFlag(int adType) {
        // Returns the same value as the matching per-type getter below, so both paths agree for
        // the six listed types.
        switch (adType) {
            case ADProvider.TYPE_SPLASH: return splashFlag;
            case ADProvider.TYPE_FLOAT: return floatFlag;
            case ADProvider.TYPE_INTERSTITIAL: return interstitialFlag;
            case ADProvider.TYPE_BANNER: return bannerFlag;
            case ADProvider.TYPE_NATIVE: return nativeFlag;
            case ADProvider.TYPE_REWARD: return rewardFlag;
        }
        return 0;
    }

    public int getSplashFlag() {
        return splashFlag;
    }

    public int getFloatFlag() {
        return floatFlag;
    }

    public int getInterstitialFlag() {
        return interstitialFlag;
    }

    public int getBannerFlag() {
        return bannerFlag;
    }

    public int getNativeFlag() {
        return nativeFlag;
    }

    public int getRewardFlag() {
        return rewardFlag;
    }

    public int getExpireMinutes() {
        return expireMinutes;
    }

    public int getShowInterval() {
        return showInterval;
    }

    public int getClickInterval() {
        return clickInterval;
    }

    public int getMinRoundToday() {
        return minRoundToday;
    }

    public int getMinHbQuan() {
        return minHbQuan;
    }

    public int getMinIngot() {
        return minIngot;
    }

    public int getMinLaunchSeconds() {
        return minLaunchSeconds;
    }

    /**
     * Region, time and version are returned as read, null when the block did not have them as
     * objects.
     */
    public JSONObject getRegion() {
        return region;
    }

    public JSONObject getTime() {
        return time;
    }

    public JSONObject getVersion() {
        return version;
    }

    /**
     * The player thresholds from here on return -1 when the block did not set them.
     */
    public int getMinRegisterDays() {
        return minRegisterDays;
    }

    public int getMinLoginDays() {
        return minLoginDays;
    }

    public int getMinRound() {
        return minRound;
    }

    public int getFreeAmount() {
        return freeAmount;
    }

    public int getMaxPayAmount() {
        return maxPayAmount;
    }

    public int getPayInterval() {
        return payInterval;
    }

    /**
     * Null when the block had no rules object; otherwise it holds one entry per type key there,
     * each possibly an empty list.
     */
    public SparseArray<ArrayList<ADRule>> getAdRulesMap() {
        return adRulesMap;
    }

    public JSONObject getExtConfig() {
        return extConfig;
    }

    public String getAdId() {
        return adId;
    }

    public String getAdKey() {
        return adKey;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * 0 when the block has no iECPM value.
     */
    public int getiECPM() {
        return iECPM;
    }

    @Override
    public String toString() {
        return source.toString();
    }
}
