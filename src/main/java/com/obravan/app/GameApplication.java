package com.obravan.app;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.obravan.account.AccountManager;
import com.obravan.config.ConfigManager;
import com.obravan.config.ExConfigUpdater;
import com.obravan.net.Hosts;
import com.obravan.payment.PaymentManager;
import com.obravan.plugins.ad.ADManager;
import com.obravan.plugins.analytics.AnalyticsManager;
import com.obravan.plugins.feedback.FeedbackManager;
import com.obravan.plugins.ota.OTAManager;
import com.obravan.plugins.push.PushManager;
import com.obravan.plugins.share.ShareManager;
import com.obravan.report.BuglyAgent;
import com.obravan.report.EventReporter;
import com.obravan.sdk.common.net.UDPUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.GEOUtils;
import com.obravan.sdk.common.utils.OAIDHelper;
import com.obravan.updater.UpdateAgent;

public class GameApplication extends BaseApplication {
    private static GameApplication _instance;
    private static boolean gameInitialized = false;
    private long startTimestamp;

    @Override
    public void onCreate() {
        startTimestamp = System.currentTimeMillis();
        // The instance is set before super.onCreate so code reached from base initialization can
        // call getInstance.
        _instance = this;

        super.onCreate();

        // The crash SDK starts only after the strict privacy state is ready.
        if (BaseUtils.isStrictPrivacyReady()) {
            BuglyAgent.initSDK();
        }

        // Debug mode is set before the managers below start, since they read App.IS_DEBUG_MODE.
        App.init(BaseUtils.isDebugMode());
        Hosts.init(this);
        OAIDHelper.init(this);

        // 启动时间、运行状态统计
        GameStatistics.init();
        // 热更新
        OTAManager.getInstance().onApplicationCreate(this);
        // 统计服务
        AnalyticsManager.getInstance().onApplicationCreate(this);
        // 账号服务
        AccountManager.getInstance().onApplicationCreate(this);
        // 支付服务
        PaymentManager.getInstance().onApplicationCreate(this);
        // 玩家反馈
        FeedbackManager.getInstance().onApplicationCreate(this);
        // 消息推送
        PushManager.getInstance().onApplicationCreate(this);
        // 第三方分享
        ShareManager.getInstance().onApplicationCreate(this);
        // 初始化客户端环境
        initGame();

        // 广告服务
        ADManager.getInstance().onApplicationCreate(this);
    }

    @Override
    public void attachBaseContext(Context base) {
        // Also set here because attachBaseContext runs before onCreate, and the managers below may
        // call getInstance.
        _instance = this;
        super.attachBaseContext(base);

        // 账号服务
        AccountManager.getInstance().onApplicationAttachBaseContext(this, base);
        // 支付服务
        PaymentManager.getInstance().onApplicationAttachBaseContext(this, base);
        // 广告服务
        ADManager.getInstance().onApplicationAttachBaseContext(this, base);
    }

    /**
     * Callback when the Application is going to low memory state.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // 账号服务
        AccountManager.getInstance().onApplicationLowMemory(this);
    }

    /**
     * Called when the operating system determines that it is a good time for a process to trim its
     * memory usage, e.g. it is put in the background and is a good time to give up resources that
     * are not absolutely needed in order to avoid being killed.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // 账号服务
        AccountManager.getInstance().onApplicationTrimMemory(this, level);
    }

    /**
     * Called by the system when the device configuration changes while your application is running.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 账号服务
        AccountManager.getInstance().onApplicationConfigurationChanged(this, newConfig);
    }

    public static GameApplication getInstance() {
        return _instance;
    }

    /**
     * 启动起始时间戳
     */
    public long getStartTimestamp() {
        return startTimestamp;
    }

    /**
     * 当前运行时间
     */
    public long getRunningTime() {
        return System.currentTimeMillis() - startTimestamp;
    }

    /**
     * 初始化客户端环境
     */
    private static void initGame() {
        // Preloading runs in every process; only the steps after the main-process check are
        // limited to the main process.
        App.execute(() -> {
            // 预热
            AnalyticsManager.getInstance().onPreloadAsync();
        });

        // 非主进程，不执行初始化客户端环境
        if (!BaseUtils.isMainProcess(_instance)) {
            return;
        }

        BaseGame.initGameEnv();
        initGameNetwork(false);
    }

    /**
     * 初始化游戏网络（只执行一次）
     */
    public static void initGameNetwork(boolean isUserSwitchAccount) {
        // This runs only once per process; a call made before privacy consent returns without
        // setting the flag, so a later call can still run.
        if (gameInitialized) {
            return;
        }

        // 隐私方式检测
        if (!BaseUtils.isStrictPrivacyReady()) {
            Log.d("ENJOY_GAME", "Privacy Policy not accepted.");
            return;
        }

        // The flag is set only after the privacy check passes.
        gameInitialized = true;
        // 版本更新
        App.execute(() -> {
            UpdateAgent.checkForNewVersion(null);
        });

        // 更新地理位置信息
        GEOUtils.updateCurrentLocation();

        // 远程配置与状态上报
        App.execute(() -> {
            // 检测远程配置是否发生变化
            ExConfigUpdater.getRemoteConfig();
            // 加载云端配置
            if (isUserSwitchAccount) {
                ExConfigUpdater.syncConfig();
            }

            // 开启状态上报定时器
            EventReporter.initReporter();
        });

        // 域名预热、延迟测试
        App.execute(() -> {
            Hosts.preheat();

            // 非创作者版本进行 UDP 延迟测试
            if (!ConfigManager.isCreatorGame()) {
                // UDP ping to port 5055 with a 1000 ms timeout and 3 attempts.
                UDPUtils.ping(Hosts.SERVICE_SERVER, 5055, 1000, 3);
            }
        });
    }
}
