/*
 * Keeps, per ad type, the provider currently in charge of that type's ads, and refreshes that
 * choice. checkAdProviders collects the types that any integrated provider reports a positive
 * status for, then runs check for each of the five types. An unused type is dropped, a stored
 * provider whose status is loading, ready or showing is kept, and otherwise a new one is elected
 * through ADHelper.electProvider. A provider is stored only if its loadAd returns a positive
 * value. ACTIVE_PROVIDERS is static state shared with getAdProvider.
 */
package com.obravan.plugins.ad;

import android.util.Log;
import android.util.SparseArray;

import com.obravan.account.GameUserProfile;
import com.obravan.app.GameActivity;

import java.util.HashSet;
import java.util.Set;

class ADLoader {
    private static final String TAG = "ENJOY_AD";

    /**
     * 各类广告类型当前加载的广告商
     */
    private static final SparseArray<IADProvider> ACTIVE_PROVIDERS = new SparseArray<>();

    /**
     * 取广告类型对应当前加载到的广告商
     */
    static IADProvider getAdProvider(int type) {
        // Returns null when no provider is recorded for the type, including after a failed
        // election or load.
        return ACTIVE_PROVIDERS.get(type);
    }

    /**
     * 检查并加载各广告类型应用的广告商
     * <p>
     * 兼容策略：
     * 1.应用未使用某广告类型，则直接从缓存删除该广告类型
     * 2.检查当前已加载的该类型广告商，若没有则继续检查，不需跳到第3条规则，
     * 因为如果没有就表示该类型广告商没有加载到过可用的广告商，则只需根据第4条规则，
     * 选择应使用的广告商，然后加载即可；若有则根据第3条规则来处理；
     * 3.当前已加载到的广告商被使用并展示
     * 或更新完毕，便不能更换当前广告商加载广告；
     * 4.到了此处，表示当前无加载到的可用广告商，需要选择应使用的广告商，详见
     * {@link ADHelper } electProvider 方法；
     *
     * @param activity  activity
     * @param config    全局广告规则
     * @param providers 应用已集成的广告商
     */
    static void checkAdProviders(GameActivity activity, ADConfig config, SparseArray<ADProvider> providers) {
        // Any exception is logged and swallowed; types already processed keep their new state, and
        // later types stay unchanged.
        try {
            GameUserProfile gup = GameUserProfile.getCurrentProfile();

            Set<Integer> usedAdTypes = new HashSet<>();
            ADProvider provider;

            // A type counts as used if at least one provider reports a positive status for it.
            for (int i = 0; i < providers.size(); i++) {
                provider = providers.valueAt(i);
                if (provider.getAdStatus(activity, ADProvider.TYPE_INTERSTITIAL) > 0) {
                    usedAdTypes.add(ADProvider.TYPE_INTERSTITIAL);
                }

                if (provider.getAdStatus(activity, ADProvider.TYPE_BANNER) > 0) {
                    usedAdTypes.add(ADProvider.TYPE_BANNER);
                }

                if (provider.getAdStatus(activity, ADProvider.TYPE_NATIVE) > 0) {
                    usedAdTypes.add(ADProvider.TYPE_NATIVE);
                }

                if (provider.getAdStatus(activity, ADProvider.TYPE_REWARD) > 0) {
                    usedAdTypes.add(ADProvider.TYPE_REWARD);
                }

                if (provider.getAdStatus(activity, ADProvider.TYPE_FLOAT) > 0) {
                    usedAdTypes.add(ADProvider.TYPE_FLOAT);
                }
            }

            // Each type is checked independently, in this fixed order, with the same profile and
            // config.
            check(activity, usedAdTypes, ADProvider.TYPE_INTERSTITIAL, config, gup, providers);
            check(activity, usedAdTypes, ADProvider.TYPE_BANNER, config, gup, providers);
            check(activity, usedAdTypes, ADProvider.TYPE_NATIVE, config, gup, providers);
            check(activity, usedAdTypes, ADProvider.TYPE_REWARD, config, gup, providers);
            check(activity, usedAdTypes, ADProvider.TYPE_FLOAT, config, gup, providers);
        } catch (Exception e) {
            Log.e(TAG, "checkAdProviders error => " + e, e);
        }
    }

    private static void check(GameActivity activity, Set<Integer> usedAdTypes, final int type,
                              ADConfig config, GameUserProfile gup, SparseArray<ADProvider> providers) {
        // A type no provider uses loses any stored provider.
        if (!usedAdTypes.contains(type)) {
            ACTIVE_PROVIDERS.remove(type);
        } else {
            final IADProvider currentProvider = ACTIVE_PROVIDERS.get(type);

            // -1 stands for no stored provider and matches none of the kept statuses, so an
            // election follows.
            final int providerStatus = currentProvider == null ?
                    -1 : currentProvider.getAdStatus(activity, type);

            // 状态为 2、3、4 时保留当前广告商
            if (providerStatus == ADProvider.STATUS_LOADING
                    || providerStatus == ADProvider.STATUS_READY
                    || providerStatus == ADProvider.STATUS_SHOWING) {

                return;
            }

            // Removed before electing, so a failed election or load leaves the type empty rather
            // than pointing at a provider that did not load.
            ACTIVE_PROVIDERS.remove(type);
            final IADProvider provider = ADHelper.electProvider(activity, gup, type,
                    config, providers);

            // A null election or a non-positive loadAd result stores nothing; the next
            // checkAdProviders call retries the election.
            if (provider != null && provider.loadAd(activity, type) > 0) {
                ACTIVE_PROVIDERS.put(type, provider);
                Log.d(TAG, "Elected AdProvider : " + provider.getId() + " => " + type);
            }
        }
    }
}
