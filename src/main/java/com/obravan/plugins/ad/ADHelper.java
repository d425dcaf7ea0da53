/*
 * Decides whether an ad of a given type may be shown, and which integrated provider should serve
 * it. electProvider first runs checkAdConfigRules against the global config. It then keeps each
 * provider whose status for the type is positive and that passes its own online config, or is in
 * test mode. Among the candidates it prefers a rule whose show quota is not yet used up, then a
 * weighted random draw, then the first candidate. checkAdConfigRules layers a flag switch,
 * interstitial-only pacing and balance thresholds, the region, hour and version rules, and
 * user-history thresholds. All draws share one static Random.
 */
package com.obravan.plugins.ad;

import android.util.Log;
import android.util.SparseArray;

import com.obravan.account.GameUserProfile;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOInfo;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADHelper {
    private static final String TAG = "ENJOY_AD";

    /**
     * Seeded once from the clock and shared by every electProvider call; it is used only for the
     * weighted draw.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * 判断地域限制是否成立
     */
    public static boolean isForbiddenRegion(JSONObject rule) {
        if (rule == null) {
            return false;
        }

        // With no location both codes stay 0, and negative codes are clamped to 0. List entries
        // are read with default -1, so an entry that is not a number never matches a real code.
        int cityCode = 0;
        int provinceCode = 0;

        GEOInfo info = GEOUtils.getLatestLocation(GameActivity.getInstance());

        if (info != null) {
            cityCode = info.getCityCode();
            provinceCode = info.getProvinceCode();
        }

        cityCode = Math.max(cityCode, 0);
        provinceCode = Math.max(provinceCode, 0);

        boolean forbidden = false;
        // pw and pb are tested against the province code, cw and cb against the city code; the
        // branches below decide which lists are consulted, and in what precedence.
        JSONArray pws = rule.optJSONArray("pw");
        JSONArray pbs = rule.optJSONArray("pb");
        JSONArray cws = rule.optJSONArray("cw");
        JSONArray cbs = rule.optJSONArray("cb");

        // If pw is present, the province must be listed in it, cb can still block the city, and pb
        // and cw are ignored. Otherwise, if pb is present, a listed province is blocked unless cw
        // lists the city. With neither present, cb takes precedence over cw. With all four absent,
        // nothing is forbidden.
        if (pws == null) {
            if (pbs == null) {
                // City-only rules: cb blocks just the listed cities, and cw is consulted only when
                // cb is absent; then only the listed cities pass.
                if (cbs != null) {
                    forbidden = false;
                    // 黑名单逻辑
                    for (int i = 0; i < cbs.length(); i++) {
                        if (cityCode == cbs.optInt(i, -1)) {
                            forbidden = true;
                            break;
                        }
                    }
                } else if (cws != null) {
                    // An empty cw array forbids every city here, because nothing can reset the
                    // flag.
                    forbidden = true;
                    // 白名单逻辑
                    for (int i = 0; i < cws.length(); i++) {
                        if (cityCode == cws.optInt(i, -1)) {
                            forbidden = false;
                            break;
                        }
                    }
                }
            } else {
                forbidden = false;
                // 黑名单逻辑
                for (int i = 0; i < pbs.length(); i++) {
                    if (provinceCode == pbs.optInt(i, -1)) {
                        forbidden = true;
                        break;
                    }
                }

                // cw acts only as an exception list for blocked provinces. For example, pb=[11],
                // cw=[1101], province 11, city 1101: pb matches, then cw clears the block.
                if (forbidden) {
                    if (cws != null) {
                        forbidden = true;
                        // 白名单逻辑
                        for (int i = 0; i < cws.length(); i++) {
                            if (cityCode == cws.optInt(i, -1)) {
                                forbidden = false;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // Starts as forbidden, so an empty pw array blocks every province.
            forbidden = true;
            // 白名单逻辑
            for (int i = 0; i < pws.length(); i++) {
                if (provinceCode == pws.optInt(i, -1)) {
                    forbidden = false;
                    break;
                }
            }

            // cb is consulted only after the province has passed pw, so it can narrow an allowed
            // province city by city.
            if (!forbidden && cbs != null) {
                // 黑名单逻辑
                for (int i = 0; i < cbs.length(); i++) {
                    if (cityCode == cbs.optInt(i, -1)) {
                        forbidden = true;
                        break;
                    }
                }
            }
        }

        Utils.debugLog(TAG, "isForbiddenRegion => " + forbidden + " : " + cityCode + " [ " + provinceCode + " ] : " + rule);

        return forbidden;
    }

    /**
     * 判断时间限制是否成立
     */
    public static boolean isForbiddenTime(JSONObject rule) {
        if (rule == null) {
            return false;
        }

        // When on is present the ad is allowed only in hours s..e inclusive, and off is ignored.
        // Otherwise off forbids hours s..e inclusive. For example, on={s:9,e:21}: at hour 21 it is
        // allowed, at 22 it is forbidden. The comparisons do not wrap past midnight, so
        // off={s:22,e:2} never matches.
        boolean forbidden = false;
        JSONObject on = rule.optJSONObject("on");
        JSONObject off = rule.optJSONObject("off");

        Calendar c = Calendar.getInstance();
        // 0 to 23 in the device's default time zone.
        int hour = c.get(Calendar.HOUR_OF_DAY);

        if (on != null) {
            // A missing s or e defaults to -1. If e is missing, hour > -1 always holds, so the ad
            // is forbidden at every hour.
            forbidden = (hour < on.optInt("s", -1) || hour > on.optInt("e", -1));
        } else if (off != null) {
            forbidden = (hour >= off.optInt("s", -1) && hour <= off.optInt("e", -1));
        }

        Utils.debugLog(TAG, "isForbiddenTime => " + forbidden + " : " + hour + " / " + rule);

        return forbidden;
    }

    /**
     * 判断当前应用版本是否命中黑白名单
     */
    public static boolean isForbiddenVersion(JSONObject rule) {
        if (rule == null) {
            return false;
        }

        long version = BaseUtils.getVersionCode(GameApplication.getInstance());

        boolean forbidden = false;

        JSONArray ons = rule.optJSONArray("on");
        JSONArray offs = rule.optJSONArray("off");

        // When on is present it is an allow list: the version must appear in it, and an empty
        // array forbids every version, while off is ignored. When only off is present, a listed
        // version is blocked. Entries are read with default 0.
        if (ons == null) {
            if (offs != null) {
                for (int i = 0; i < offs.length(); i++) {
                    if (version == offs.optLong(i, 0)) {
                        forbidden = true;
                        break;
                    }
                }
            }
        } else {
            forbidden = true;

            for (int i = 0; i < ons.length(); i++) {
                if (version == ons.optLong(i, 0)) {
                    forbidden = false;
                    break;
                }
            }
        }

        Utils.debugLog(TAG, "isForbiddenVersion => " + forbidden + " : " + version + " / " + rule);

        return forbidden;
    }

    /**
     * 判断服务器下发的广告相关规则是否成立，包括：
     * 1.注册天数是否达标
     * 2.登陆天数是否达标
     * 3.游戏局数是否达标
     * 4.总充值金额是否达标
     * 5.单次充值金额是否达标
     * 6.充值间隔天数是否达标
     * 7.可视化地域控制是否达标
     * 8.可视化时间控制是否达标
     */
    public static boolean checkAdConfigRules(GameUserProfile gup, final int adType, ADConfig config) {
        // Without a config the ad is rejected. electProvider passes each provider's online config
        // here, so a provider with no such config is dropped unless it is in test mode.
        if (config == null) {
            return false;
        }

        /**
         * 广告版位的开关
         */
        final int flag = config.getAdFlag(adType);
        // A flag below 1 disables the type. Exactly 1 enables it outright, skipping every later
        // check, including region, time and version. Only values above 1 fall through to the rules
        // below.
        if (flag < 1) {
            return false;
        } else if (flag == 1) {
            return true;
        }

        // A valid profile is required only once the detailed rules apply, since they read its
        // counters.
        if (gup == null || !gup.isValid()) {
            return false;
        }


        // The pacing, balance and launch-time gates apply only to interstitials; each is active
        // only when its config value is positive.
        if (adType == ADProvider.TYPE_INTERSTITIAL) { // 插屏广告
            // 上次展示间隔，单位秒
            if (config.getShowInterval() > 0) {
                // Elapsed seconds since the last show that ADManager recorded for this type. For
                // example, interval 30 with the last show 20 s ago gives 20 < 30, so the ad is
                // rejected.
                final long seconds = (System.currentTimeMillis() - ADManager.getInstance().getAdTriggerTime(adType, ADProvider.EVENT_SHOW)) / 1000;
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad ShowInterval => " + seconds + " ? " + config.getShowInterval());
                }
                if (seconds < config.getShowInterval()) {
                    if (App.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by ShowInterval => "
                                + seconds + " < " + config.getShowInterval());
                    }
                    return false;
                }
            }

            // 上次点击间隔，单位秒
            if (config.getClickInterval() > 0) {
                // Same as the show interval, but measured from the last recorded click.
                final long seconds = (System.currentTimeMillis() - ADManager.getInstance().getAdTriggerTime(adType, ADProvider.EVENT_CLICK)) / 1000;
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad ClickInterval => " + seconds + " ? " + config.getClickInterval());
                }
                if (seconds < config.getClickInterval()) {
                    if (App.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by ClickInterval => "
                                + seconds + " < " + config.getClickInterval());
                    }
                    return false;
                }
            }

            // 最小游戏局数
            if (config.getMinRoundToday() > 0) {
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad Daily Round Limit => "
                            + gup.gameRoundToday + " ? " + config.getMinRoundToday());
                }
                // Compared against today's round count, not the lifetime count checked further
                // below.
                if (gup.gameRoundToday < config.getMinRoundToday()) {
                    if (App.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by MRT => " + gup.gameRoundToday + " < " + config.getMinRoundToday());
                    }
                    return false;
                }
            }

            // 最小虚拟转卷余额门槛
            if (config.getMinHbQuan() > 0) {
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad HbQuan Limit => "
                            + gup.hbQuan + " ? " + config.getMinHbQuan());
                }
                if (gup.hbQuan < config.getMinHbQuan()) {
                    if (App.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by HbQuan Limit => "
                                + gup.hbQuan + " < " + config.getMinHbQuan());
                    }
                    return false;
                }
            }

            // 最小口袋金币余额门槛
            if (config.getMinIngot() > 0) {
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad Ingot Limit => "
                            + gup.ingot + " ? " + config.getMinIngot());
                }
                if (gup.ingot < config.getMinIngot()) {
                    if (App.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by Ingot Limit => "
                                + gup.ingot + " < " + config.getMinIngot());
                    }
                    return false;
                }
            }

            // 最小启动时长
            if (config.getMinLaunchSeconds() > 0) {
                // Application running time is in milliseconds; dividing by 1000 matches the
                // seconds in the config.
                final long seconds = GameApplication.getInstance().getRunningTime() / 1000;
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Interstitial ad Min Launch Seconds Limit => "
                            + seconds + " ? " + config.getMinLaunchSeconds());
                }
                if (seconds < config.getMinLaunchSeconds()) {
                    if (App.IS_DEBUG_MODE) {
                        Log.w(TAG, "Interstitial ad disabled by Min Launch Seconds Limit => "
                                + seconds + " < " + config.getMinLaunchSeconds());
                    }
                    return false;
                }
            }
        }

        /**
         * 可视化地域控制
         */
        if (isForbiddenRegion(config.getRegion())) {
            // A null region, time or version object counts as not forbidden, so a missing section
            // never blocks. These three gates apply to every ad type once the flag exceeds 1.
            if (App.IS_DEBUG_MODE) {
                Log.w(TAG, "==== AD DISABLED BY REGION RULES ====");
            }
            return false;
        }

        /**
         * 可视化时间控制
         */
        if (isForbiddenTime(config.getTime())) {
            if (App.IS_DEBUG_MODE) {
                Log.w(TAG, "==== AD DISABLED BY TIME RULES ====");
            }
            return false;
        }

        /**
         * 运行版本号限制
         */
        if (isForbiddenVersion(config.getVersion())) {
            if (App.IS_DEBUG_MODE) {
                Log.w(TAG, "==== AD DISABLED BY VERSION RULES ====");
            }
            return false;
        }

        // Each threshold below applies only when its config value is zero or more, so a negative
        // value switches that check off. Each runs only while ok is still true, so the first
        // failure fixes the result.
        boolean ok = true;

        /**
         * 最小注册天数限制
         */
        if (config.getMinRegisterDays() >= 0) {
            ok = gup.registerDays >= config.getMinRegisterDays();
        }

        /**
         * 最小登陆天数限制
         */
        if (ok && config.getMinLoginDays() >= 0) {
            ok = gup.loginDays >= config.getMinLoginDays();
        }

        /**
         * 最小游戏局数限制
         */
        if (ok && config.getMinRound() >= 0) {
            ok = gup.gameRound >= config.getMinRound();
        }

        /**
         * 最大可享免费广告的累充金额
         */
        if (ok && config.getFreeAmount() >= 0) {
            // Users whose total charge exceeds the free amount lose the ad. For example,
            // freeAmount 0 rejects anyone who has paid anything.
            ok = gup.charge <= config.getFreeAmount();
        }

        /**
         * 单笔最大充值金额限制
         */
        if (ok && config.getMaxPayAmount() >= 0) {
            // Rejects users whose largest single charge is above the limit.
            ok = gup.maxCharge <= config.getMaxPayAmount();
        }

        /**
         * 最小充值间隔限制
         */
        if (ok && config.getPayInterval() >= 0) {
            // Enforced only once loginDays has reached the interval. For example, with interval 7,
            // a user with 3 login days skips the check; with 10 login days and payInterval 5 the
            // user is rejected.
            if (gup.loginDays >= config.getPayInterval()) {
                ok = gup.payInterval >= config.getPayInterval();
            }
        }

        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "===============checkAdConfigRules===============");
            Log.d(TAG, "AD Type         => " + adType);
            Log.d(TAG, "AD Enabled      => " + ok);
            Log.d(TAG, "AD Register Days : " + gup.registerDays + " / " + config.getMinRegisterDays());
            Log.d(TAG, "AD Login Days    : " + gup.loginDays + " / " + config.getMinLoginDays());
            Log.d(TAG, "AD Round         : " + gup.gameRound + " / " + config.getMinRound());
            Log.d(TAG, "AD Pay           : " + gup.charge + " / " + config.getFreeAmount());
            Log.d(TAG, "AD MaxPay        : " + gup.maxCharge + " / " + config.getMaxPayAmount());
            Log.d(TAG, "AD Pay Interval  : " + gup.payInterval + " / " + config.getPayInterval());
        }

        return ok;
    }

    /**
     * 选择当前应使用的广告商
     * <p>
     * 1.优先按投放控制来选
     * 2.其次在可选广告商中根据智能权重规则来选
     * 3.最终返回选中的广告商
     */
    static IADProvider electProvider(GameActivity context, GameUserProfile gup, final int adType,
                                     ADConfig config, SparseArray<ADProvider> providers) {

        // A null global config skips the global gate entirely. A failing one returns null before
        // any provider is inspected.
        if (config != null && !checkAdConfigRules(gup, adType, config)) {
            if (App.IS_DEBUG_MODE) {
                Log.w(TAG, "AdProvider Disabled by Global Config => AdType : " + adType);
            }
            return null;
        }

        // Keyed by provider id. SparseArray keeps keys ascending, so valueAt(0) later means the
        // candidate with the smallest id.
        SparseArray<ADProvider> matchList = new SparseArray<>();

        ADProvider p;
        for (int i = 0; i < providers.size(); i++) {
            p = providers.valueAt(i);

            final boolean isTypeEnabled = p.getAdStatus(context, adType) > 0;

            // Test mode bypasses the provider's own config rules but not the positive-status
            // requirement for this type.
            if (isTypeEnabled && (p.isTestMode() || checkAdConfigRules(gup, adType, p.getConfigOnline()))) {
                matchList.put(p.getId(), p);
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Candidate AdProvider => Provider : " + p.getId() + " AdType : " + adType);
                }
            } else {
                if (App.IS_DEBUG_MODE) {
                    Log.w(TAG, "Abandoned AdProvider => Provider : " + p.getId() +
                            " AdType : " + adType + " isAvailable : " + isTypeEnabled);
                }
            }
        }

        final int size = matchList.size();

        if (size == 0) {
            if (App.IS_DEBUG_MODE) {
                Log.w(TAG, "NO AdProvider Matched => AdType : " + adType);
            }
            return null;
        } else if (size == 1) {
            p = matchList.valueAt(0);
            if (App.IS_DEBUG_MODE) {
                Log.i(TAG, "Elect Unique AdProvider => Provider : " + p.getId() + " AdType : " + adType);
            }
            return p;
        }

        /**
         *
         * ------------智能广告分发开始---------------
         */

        /**
         * 检查服务器下发的规则中，广告池是否还有存量可投放
         */
        if (config != null && config.getAdRulesMap() != null && config.getAdRulesMap().get(adType) != null) {

            // First pass: rules are walked in list order, and the first one that has a positive
            // count, names a candidate, and has fewer recorded shows than its count wins. For
            // example, with [A count 3, B count 2], A shown 3 times and B once, B is chosen.
            ArrayList<ADRule> rules = config.getAdRulesMap().get(adType);

            for (ADRule rule : rules) {
                if (rule.getCount() <= 0) {
                    continue;
                }

                // Rules naming a provider that was filtered out above are also logged as not found
                // and skipped.
                IADProvider provider = matchList.get(rule.getProviderId());

                if (provider == null) {
                    Log.e(TAG, "AdProvider Defined in Smart Rules Not Found => Provider : " + rule.getProviderId());
                    continue;
                }

                // The show count for this type and provider as kept by ADManager.
                final int n = ADManager.getInstance().getAdCount(adType,
                        ADProvider.EVENT_SHOW, provider.getId());

                if (n < rule.getCount()) {
                    if (App.IS_DEBUG_MODE) {
                        Log.i(TAG, "Elect by Display Limit => Provider : " + provider.getId() +
                                " AdType : " + adType + " >>> Displayed : " + n + " < Limit : " + rule.getCount());
                    }
                    return provider;
                } else {
                    if (App.IS_DEBUG_MODE) {
                        Log.w(TAG, "Abandoned Provider By Display Limit => Provider : " + provider.getId() +
                                " AdType : " + adType + " >>> Displayed : " + n + " > Limit : " + rule.getCount());
                    }
                }
            }

            // Second pass: reached only when no quota rule selected a provider.
            ArrayList<ElectItem> list = new ArrayList<>();
            ElectItem item;

            int total = 0;

            /**
             * 随机选择广告，同时取权重规则，进行修正
             */
            for (ADRule rule : rules) {
                if (rule.getWeight() <= 0) {
                    continue;
                }

                ADProvider provider = matchList.get(rule.getProviderId());

                if (provider == null) {
                    Log.e(TAG, "AdProvider Defined in Smart Rules Not Found => Provider : " + rule.getProviderId());
                    continue;
                }

                item = new ElectItem();

                // Each positive-weight rule gets a contiguous inclusive range. Weights A=3 and B=5
                // give A [0,2] and B [3,7], total 8; a draw of 5 picks B. Two rules for the same
                // provider give it two ranges and a larger share.
                item.start = total;
                item.end = rule.getWeight() + item.start - 1;
                item.provider = provider;
                list.add(item);
                total += rule.getWeight();
            }

            // 无有效权重时不随机，直接回退到第一个候选广告商
            final int rand = total > 0 ? random.nextInt(total) : -1;

            // The ranges tile 0..total-1 exactly, so any draw from nextInt(total) hits one of
            // them; only the -1 draw reaches the fallback.
            for (ElectItem v : list) {
                if (rand >= v.start && rand <= v.end) {
                    if (App.IS_DEBUG_MODE) {
                        Log.i(TAG, "Elect by Weight => Provider : " + v.provider.getId() +
                                " AdType : " + adType + " >>> " + rand + " [ " + v.start + ", " + v.end + " ] " + total);
                    }
                    return v.provider;
                }
            }

            // Reached when no rule had a positive weight for a candidate; this picks the candidate
            // with the smallest id.
            p = matchList.valueAt(0);
            if (App.IS_DEBUG_MODE) {
                Log.w(TAG, "Fallback to First Candidate AdProvider => Provider : " + p.getId() + " AdType : " + adType);
            }
            return p;
        }

        // Reached when the global config is null or has no rules for this type.
        p = matchList.valueAt(0);
        if (App.IS_DEBUG_MODE) {
            Log.i(TAG, "No Smart Rules Found, Using First Candidate AdProvider => Provider : " + p.getId() + " AdType : " + adType);
        }
        return p;
    }

    /**
     * Maps an inclusive range of draw values to the provider it selects.
     */
    private static class ElectItem {
        int start;
        int end;
        ADProvider provider;
    }
}
