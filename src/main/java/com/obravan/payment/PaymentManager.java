/*
 * Chooses and drives the game's payment gateways. It reads the PAYMENT block of the app config
 * once and creates gateway initializer classes by reflection. When the activity is created, it
 * builds an ordered list of gateway IDs from a built-in, remote or cached config, and creates the
 * listed gateways into a map keyed by ID. A payment walks that list from an index that the shared
 * gateway callback advances on failure, so a failed gateway passes the order to the next usable
 * one through a delayed Handler message. An application hook must run initPaymentManager before
 * onActivityCreate, and onActivityCreate must run before any payment.
 */
package com.obravan.payment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.app.IExitCallback;
import com.obravan.config.ConfigManager;
import com.obravan.config.ConfigUtils;
import com.obravan.config.ExConfigUpdater;
import com.obravan.net.Hosts;
import com.obravan.plugins.analytics.AnalyticsManager;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.MobileNetworkOperators;
import com.obravan.sdk.common.utils.StrUtils;
import com.obravan.sdk.common.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentManager {
    private static final String TAG = "ENJOY_PAY";
    /**
     * Message codes for _messageHandler: START launches the remote fetch, FINISH applies a fetched
     * config, ERROR falls back to the cached copy, and RETRY runs doPay again with the OrderInfo
     * in msg.obj.
     */
    private static final int MSG_UPDATE_REMOTE_CONFIG_ERROR = 404;
    private static final int MSG_UPDATE_REMOTE_CONFIG_FINISH = 200;
    private static final int MSG_UPDATE_REMOTE_CONFIG_START = 1;
    private static final int MSG_PAYMENT_RETRY = 10;

    /**
     * Eagerly created instance returned by getInstance; all the state below lives on it.
     */
    private static final PaymentManager _instance = new PaymentManager();

    public static PaymentManager getInstance() {
        return _instance;
    }

    /**
     * Gateway instances keyed by ID. Only initGateways fills it, and only with gateways whose
     * isPaymentGatewayAvailable accepted their CONFIG. An ID can sit in _active_gateway_list
     * without an entry here, and every loop below skips such IDs.
     */
    private final Map<Integer, IPaymentGateway> _active_gateway_map = new HashMap<>();
    /**
     * Every ID from the GATEWAY array, including disabled ones. isEnabled reports whether it is
     * non-empty, and the remote fetch sends its enabled subset.
     */
    private final List<Integer> BUILTIN_GATEWAYS = new ArrayList<>();
    /**
     * Initializers created from INIT_CLASS for enabled gateways. Each receives the application and
     * activity creation hooks before any gateway exists.
     */
    private final List<IPaymentGatewayInitializer> GATEWAY_INITIALIZERS = new ArrayList<>();
    /**
     * Set by whichever of FINISH or ERROR is handled first, so only one of the fetch result and
     * the timeout timer is applied.
     */
    private boolean IS_CONFIG_UPDATED = false;
    private JSONObject PAYMENT_CONFIG;
    /**
     * Overwritten by the PAYMENT block and again by every config that loadPaymentConfig reads.
     * When true and more than one gateway is listed, the last successful gateway is moved to the
     * front.
     */
    private boolean SMART_MODE = true;
    /**
     * Both this and AMOUNT_TO_FALLBACK_GATEWAY use -1 for unset. startPayment diverts an order
     * only when the gateway is above 0 and the amount is at least 0.
     */
    private int FALLBACK_GATEWAY = -1;
    private double AMOUNT_TO_FALLBACK_GATEWAY = -1;

    private GameApplication _application;
    private GameActivity _activity;
    private Handler _messageHandler;
    private String REMOTE_CONFIG_URL = null;

    private JSONObject DEFAULT_PAYMENT_CONFIG;
    private JSONObject REVIEW_PAYMENT_CONFIG;
    /**
     * Ordered gateway IDs that doPay tries. It is replaced on every config load and stays null
     * until one of the onActivityCreate paths sets it.
     */
    private List<Integer> _active_gateway_list;

    /**
     * Position in _active_gateway_list for the order in progress. startPayment resets it, doPay
     * advances it past unusable entries, and a status-3 callback advances it past a failed one. A
     * second order started before the first finishes resets it.
     */
    private int currentGatewayIndex = 0;
    private int retryCount = 0;
    private String _channel_id = null;

    /**
     * Set before the config is parsed, so if parsing throws, later calls return true without
     * parsing again.
     */
    private boolean PAYMENTMANAGER_INITED = false;

    /**
     * Null or empty means every gateway counts as enabled. It comes from PAYMENT.ENABLED and may
     * then be replaced by the ENABLED list in the cached remote config.
     */
    private int[] ENABLED_GATEWAYS = null;

    /**
     * Values are in milliseconds. The connect and read timeouts go to HttpUtils.doPost. The SO
     * timeout is used only as the delay of the fallback ERROR message, which fires at 8000 + 300 =
     * 8300 ms.
     */
    private static final int UPDATE_REMOTE_CONFIG_CONN_TIMEOUT = 3000;
    private static final int UPDATE_REMOTE_CONFIG_READ_TIMEOUT = 5000;
    private static final int UPDATE_REMOTE_CONFIG_SO_TIMEOUT = 8000;

    private IPaymentCallback _paymentCallback;
    /**
     * Config last applied by initPaymentConfig. It stays null on the review-mode and no-URL paths,
     * which never call that method.
     */
    private JSONObject _current_payment_config = null;

    public PaymentManager() {
    }

    /**
     * True when the GATEWAY array had at least one row, even a disabled one. It is false until
     * initPaymentManager has run.
     */
    public boolean isEnabled() {
        return BUILTIN_GATEWAYS.size() > 0;
    }

    /**
     * The first call with a non-null application parses the config. A throw from one initializer
     * skips the rest, because the try wraps the whole loop.
     */
    public void onApplicationAttachBaseContext(GameApplication application, Context base) {

        if (!initPaymentManager(application)) {
            return;
        }

        try {
            for (int i = 0, size = GATEWAY_INITIALIZERS.size(); i < size; i++) {
                GATEWAY_INITIALIZERS.get(i).onApplicationAttachBaseContext(_application, base);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Payment Initializer Error => " + e, e);
        }
    }


    /**
     * Same pattern as onApplicationAttachBaseContext. Whichever of the two runs first does the
     * parsing.
     */
    public void onApplicationCreate(GameApplication application) {

        if (!initPaymentManager(application)) {
            return;
        }

        try {
            for (int i = 0, size = GATEWAY_INITIALIZERS.size(); i < size; i++) {
                GATEWAY_INITIALIZERS.get(i).onApplicationCreate(_application);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Payment Initializer Error => " + e, e);
        }

    }

    /**
     * Example: with ENABLED "3,8", ID 8 returns true and ID 5 returns false. A null or zero-length
     * array enables every ID.
     */
    private boolean isGatewayEnabled(int gatewayID) {
        if (ENABLED_GATEWAYS == null) {
            return true;
        }

        if (ENABLED_GATEWAYS.length < 1) {
            return true;
        }

        for (int id : ENABLED_GATEWAYS) {
            if (id == gatewayID) {
                return true;
            }
        }

        Log.d(TAG, "Gateway Disabled => " + gatewayID);

        return false;
    }

    /**
     * Returns false only for a null application. The first successful call parses PAYMENT. A
     * missing DEFAULT, REVIEW, ENABLED, GATEWAY or row ID, or a non-numeric ENABLED entry, is
     * reported to analytics and rethrown as IllegalArgumentException.
     */
    private boolean initPaymentManager(GameApplication application) {
        if (application == null) {
            return false;
        }

        if (PAYMENTMANAGER_INITED) {
            return true;
        }

        PAYMENTMANAGER_INITED = true;

        _application = application;
        try {

            BUILTIN_GATEWAYS.clear();
            GATEWAY_INITIALIZERS.clear();

            // URL is optional. An empty value makes onActivityCreate use DEFAULT instead of
            // fetching.
            PAYMENT_CONFIG = ConfigManager.getConfig(_application).getJSONObject("PAYMENT");

            this.REMOTE_CONFIG_URL = PAYMENT_CONFIG.optString("URL", "");

            DEFAULT_PAYMENT_CONFIG = PAYMENT_CONFIG.getJSONObject("DEFAULT");
            REVIEW_PAYMENT_CONFIG = PAYMENT_CONFIG.getJSONObject("REVIEW");

            if (PAYMENT_CONFIG.has("SMART_MODE")) {
                SMART_MODE = PAYMENT_CONFIG.getBoolean("SMART_MODE");

                Log.d(TAG, "SMART_MODE switched on : " + SMART_MODE);
            }

            String enabledGWIDStr = PAYMENT_CONFIG.getString("ENABLED");
            // Example: "3,8" gives [3,8], and Java's split drops a trailing empty entry, so "3,8,"
            // gives the same. An empty string splits to one empty entry, which parseInt rejects,
            // so the whole parse fails.
            String[] enabledGWIDs = enabledGWIDStr.split(",");
            int idSize = enabledGWIDs.length;

            StringBuilder sb = new StringBuilder();
            ENABLED_GATEWAYS = new int[idSize];
            for (int i = 0; i < idSize; ++i) {
                ENABLED_GATEWAYS[i] = Integer.parseInt(enabledGWIDs[i]);
                sb.append(ENABLED_GATEWAYS[i]);
                sb.append(",");
            }

            Utils.debugLog(TAG, "Default Enabled Gateways = " + sb);

            JSONArray payRows = PAYMENT_CONFIG.getJSONArray("GATEWAY");
            for (int i = 0, size = payRows.length(); i < size; i++) {

                JSONObject payRow = payRows.getJSONObject(i);
                int id = payRow.getInt("ID");

                // Added before the enabled check, so BUILTIN_GATEWAYS keeps disabled IDs too.
                BUILTIN_GATEWAYS.add(id);

                if (isGatewayEnabled(id) == false) {
                    continue;
                }

                // A row without INIT_CLASS just has no initializer. initGateway builds the gateway
                // itself from CLASS later.
                if (!payRow.has("INIT_CLASS")) {
                    continue;
                }

                String clazz = payRow.getString("INIT_CLASS");

                // The per-row try means a bad class name or a missing CONFIG drops only this
                // initializer, not the whole config.
                try {

                    IPaymentGatewayInitializer obj = (IPaymentGatewayInitializer) Class
                            .forName(clazz).newInstance();

                    obj.setConfig(payRow.getJSONObject("CONFIG"));

                    GATEWAY_INITIALIZERS.add(obj);

                } catch (Throwable e) {
                    Log.e(TAG, "Gateway Initialize Error: " + id, e);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Payment Config Error => " + e, e);
            AnalyticsManager.getInstance().reportError(_application, "Payment Config Error => " + e);
            throw new IllegalArgumentException("Payment Config Error!");
        }

        // Runs after the built-in ENABLED list is set, so a cached remote list takes precedence
        // over it.
        loadEnabledGateways();

        return true;
    }

    /**
     * Reads the cache file named for the current version code, so a cache written by another app
     * version is not found. ids is assigned only after every entry parses, so one bad number keeps
     * the previous list.
     */
    private void loadEnabledGateways() {
        String localConfig = Utils.loadLocalConfig(getLocalGatewayConfigFileName(_application));

        if (!StrUtils.isNotEmpty(localConfig)) {

            Log.d(TAG, "Remote Config Enabled Gateways Not Exists In Local Cache");

            return;
        }

        try {

            JSONObject configs = new JSONObject(localConfig);
            if (configs.has("ENABLED")) {

                final String enabledGWIDStr = configs.getString("ENABLED");

                String[] enabledGWIDs = enabledGWIDStr.split(",");

                int idSize = enabledGWIDs.length;

                // An ENABLED value made only of commas, such as ",", splits to zero entries and
                // lands in the else branch.
                if (idSize > 0) {
                    StringBuilder sb = new StringBuilder();
                    int[] ids = new int[idSize];
                    for (int i = 0; i < idSize; ++i) {
                        ids[i] = Integer.parseInt(enabledGWIDs[i]);
                        sb.append(ids[i]);
                        sb.append(",");
                    }

                    Utils.debugLog(TAG, "Remote Config Enabled Gateways = " + sb);

                    ENABLED_GATEWAYS = ids;
                } else {
                    Log.d(TAG, "Remote Config Enabled Gateways is Empty");
                }
            }
        } catch (Throwable error) {
            Log.e(TAG, "loadEnabledGateways Error " + error, error);
        }
    }

    /**
     * Every instantiated gateway except ID 8 gets exit(). Gateway 8 is closed only through
     * ydbaseExit.
     */
    public void onApplicationExit() {

        if (!PAYMENTMANAGER_INITED) {
            return;
        }

        for (Map.Entry<Integer, IPaymentGateway> entry : _active_gateway_map
                .entrySet()) {
            if (entry.getKey() != 8) {
                entry.getValue().exit();
            }
        }
    }

    /**
     * True only for IDs that initGateways instantiated. A configured ID that failed to initialize
     * returns false.
     */
    public boolean isGatewayAvailable(int gatewayId) {
        if (!PAYMENTMANAGER_INITED) {
            return false;
        }

        return _active_gateway_map.containsKey(gatewayId);
    }

    /**
     * If gateway 8 was never instantiated, nothing happens and the callback is not invoked.
     */
    public void ydbaseExit(IExitCallback callback) {
        if (!PAYMENTMANAGER_INITED) {
            return;
        }

        IPaymentGateway gw = _active_gateway_map.get(8);
        if (gw != null) {

            gw.exitWithUI(callback);

        }
    }

    /**
     * Stores the activity, callback and channel, and builds the Handler before choosing a config.
     * The REVIEW block is used when isReviewMode is set, DEFAULT when URL is empty, and otherwise
     * a remote fetch starts. A built-in block that fails to parse throws.
     */
    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState, IPaymentCallback callback, String channel, boolean isReviewMode) {

        // Uses the application stored by an earlier application hook. Without one, it returns
        // before storing anything and payments then report failure.
        if (!initPaymentManager(_application)) {
            return;
        }

        _activity = activity;
        _paymentCallback = callback;
        _channel_id = channel;

        // Bound to the activity's main looper, so config application, gateway init and payment
        // retries all run on that thread.
        _messageHandler = new Handler(activity.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                // Every message, including the payment retry, is held until strict privacy is
                // accepted: it is posted again after a delay.
                if (!BaseUtils.isStrictPrivacyReady()) {
                    Log.d(TAG, "Privacy Policy not accepted.");
                    // The copy is needed because the looper recycles msg once handleMessage
                    // returns.
                    sendMessageDelayed(Message.obtain(msg), 1000);
                    return;
                }

                if (MSG_UPDATE_REMOTE_CONFIG_START == msg.what) {

                    /**
                     * 更新远程计费配置
                     */
                    startRemoteConfigUpdate();

                } else if (MSG_UPDATE_REMOTE_CONFIG_FINISH == msg.what) {

                    // The fetch result and the 8300 ms timer can both arrive. Whichever is first
                    // applies its config, and the later one is ignored here.
                    if (IS_CONFIG_UPDATED) {
                        return;
                    } else {
                        IS_CONFIG_UPDATED = true;
                    }

                    // Raw response body. If it is not JSON, or lacks "default", initPaymentConfig
                    // falls back to DEFAULT and nothing is cached.
                    String payConfigStr = (String) msg.obj;

                    Log.d(TAG, "Loading Remote Payment Config => " + payConfigStr);

                    initPaymentConfig(payConfigStr, true);

                    initGateways();

                } else if (MSG_UPDATE_REMOTE_CONFIG_ERROR == msg.what) {

                    if (IS_CONFIG_UPDATED) {
                        return;
                    } else {
                        IS_CONFIG_UPDATED = true;
                    }

                    // The copy saved by an earlier successful fetch for this version code. With no
                    // cache the string is empty and DEFAULT is used.
                    String localPayConfig = Utils.loadLocalConfig(getLocalGatewayConfigFileName(_activity));

                    Log.d(TAG, "Remote Update Fail, Fallback to Local Payment Config => " + localPayConfig);

                    initPaymentConfig(localPayConfig, false);

                    initGateways();

                } else if (MSG_PAYMENT_RETRY == msg.what) {

                    // The retry resumes from currentGatewayIndex, which the failure callback
                    // already advanced, so it tries the next gateway rather than the failed one.
                    OrderInfo orderInfo = (OrderInfo) msg.obj;

                    doPay(orderInfo);

                }
            }
        };

        try {
            for (int i = 0, size = GATEWAY_INITIALIZERS.size(); i < size; i++) {
                GATEWAY_INITIALIZERS.get(i).onActivityCreate(activity, savedInstanceState);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Payment Initializer Error => " + e, e);
        }

        if (isReviewMode) {

            Log.d(TAG, "Running in Review Mode, Using Review Payment Config => " + REVIEW_PAYMENT_CONFIG.toString());

            _active_gateway_list = loadPaymentConfig(REVIEW_PAYMENT_CONFIG);

            // loadPaymentConfig returns null on any parse error. The list is set empty before the
            // throw, so later checks see no gateways instead of a null list.
            if (_active_gateway_list == null) {
                Log.e(TAG, "Default Payment Config Error!!");
                _active_gateway_list = new ArrayList<>();
                throw new IllegalArgumentException("Default Payment Config Error!");
            }

            initGateways();

        } else {

            Log.d(TAG, "Running in Production Mode");

            // 远程地址为空，直接调用默认支付配置
            if (TextUtils.isEmpty(REMOTE_CONFIG_URL)) {

                Utils.debugLog(TAG, "Using Default Payment Config => " + DEFAULT_PAYMENT_CONFIG.toString());

                _active_gateway_list = loadPaymentConfig(DEFAULT_PAYMENT_CONFIG);

                if (_active_gateway_list == null) {
                    Log.e(TAG, "Default Payment Config Error!!");
                    _active_gateway_list = new ArrayList<>();
                    throw new IllegalArgumentException("Default Payment Config Error!");
                }

                initGateways();

            } else {

                // Gateways are created only when FINISH or ERROR is handled. Until then
                // _active_gateway_list is null and doPay reports failure.
                _messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_REMOTE_CONFIG_START, 500);

            }
        }
    }

    /**
     * Creates each listed ID above 0 and stores the instance. An ID that fails stays in the list
     * but not in the map, so doPay skips it. Example of the SMART_MODE step: list [3,5,8] with
     * last successful gateway 5, of type 2 and enabled, becomes [5,3,8].
     */
    private void initGateways() {

        int gwSize = _active_gateway_list.size();
        for (int i = 0; i < gwSize; ++i) {
            int id = _active_gateway_list.get(i);
            if(id <= 0) {
                continue;
            }
            IPaymentGateway gw = initGateway(id);
            if (gw != null) {
                Log.d(TAG, "Gateway inited => " + id);
                _active_gateway_map.put(id, gw);
            } else {
                Log.e(TAG, "Gateway init failed => " + id);
            }
        }

        // With a single gateway there is nothing to reorder.
        if (SMART_MODE && _active_gateway_list.size() > 1) {

            int lastGateway = loadLastPaymentGateway();

            Log.d(TAG, "SMART_MODE Checking for Last Payment Gateway => " + lastGateway);

            if (lastGateway > 0) {
                IPaymentGateway gateway = _active_gateway_map.get(lastGateway);
                // last_gateway defaults to 0, so no saved gateway skips this. Only an
                // instantiated, enabled, type-2 gateway is promoted.
                if (gateway != null && gateway.getType() == 2 && isGatewayEnabled(lastGateway)) {

                    int listSize = _active_gateway_list.size();
                    for (int i = 0; i < listSize; i++) {

                        if (_active_gateway_list.get(i) == lastGateway) {
                            // remove(int) removes by position here, not by value. Re-adding at 0
                            // moves the ID to the front without duplicating it.
                            _active_gateway_list.remove(i);
                            _active_gateway_list.add(0, lastGateway);

                            Log.d(TAG, "Smart Gateway => " + lastGateway);

                            break;
                        }
                    }

                }
            }

        }

        debugGatewayList();
    }

    /**
     * Finds the GATEWAY row with this ID and creates its CLASS by reflection. It returns null when
     * no row matches, the gateway rejects its CONFIG, or creation fails. A missing TYPE, CLASS or
     * CONFIG falls outside the inner try and throws IllegalArgumentException.
     */
    private IPaymentGateway initGateway(int gatewayID) {
        try {

            JSONArray payRows = PAYMENT_CONFIG.getJSONArray("GATEWAY");

            for (int i = 0, size = payRows.length(); i < size; i++) {

                JSONObject payRow = payRows.getJSONObject(i);
                int id = payRow.getInt("ID");

                if (gatewayID == id) {
                    int type = payRow.getInt("TYPE");

                    String clazz = payRow.getString("CLASS");

                    JSONObject payConfig = payRow.getJSONObject("CONFIG");

                    try {
                        IPaymentGateway obj = (IPaymentGateway) Class
                                .forName(clazz).newInstance();

                        if (obj.isPaymentGatewayAvailable(payConfig)) {
                            // Every gateway gets the shared _gatewayCallback, so results pass
                            // through the failover logic before reaching the game's callback.
                            obj.init(_application, _activity, type, payConfig, _gatewayCallback);

                            return obj;
                        } else {
                            Log.e(TAG, "Payment Gateway Not available => " + id);
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Gateway instance create error: " + id + " => " + e, e);
                        AnalyticsManager.getInstance().reportError(_application, "Gateway instance create error: " + id + e);
                    }
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "Payment Config Error => " + e, e);
            AnalyticsManager.getInstance().reportError(_application, "Payment Config Error => " + e);
            throw new IllegalArgumentException("Payment Config Error!");
        }

        return null;
    }

    /**
     * Forwards to every instantiated gateway. The following lifecycle methods use the same pattern
     * and do nothing before init.
     */
    public void onPause() {
        if (!PAYMENTMANAGER_INITED) {
            return;
        }

        for (Map.Entry<Integer, IPaymentGateway> entry : _active_gateway_map
                .entrySet()) {
            entry.getValue().onPause();
        }
    }

    public void onResume() {
        if (!PAYMENTMANAGER_INITED) {
            return;
        }

        for (Map.Entry<Integer, IPaymentGateway> entry : _active_gateway_map
                .entrySet()) {
            entry.getValue().onResume();
        }
    }

    /**
     * Passes the intent to each gateway. The activity argument is not forwarded.
     */
    public void onNewIntent(GameActivity activity, Intent intent) {
        if (!PAYMENTMANAGER_INITED) {
            return;
        }

        for (Map.Entry<Integer, IPaymentGateway> entry : _active_gateway_map
                .entrySet()) {
            entry.getValue().onNewIntent(intent);
        }
    }

    public void onAttachedToWindow(GameActivity activity) {
        if (!PAYMENTMANAGER_INITED) {
            return;
        }

        for (Map.Entry<Integer, IPaymentGateway> entry : _active_gateway_map
                .entrySet()) {
            entry.getValue().onAttachedToWindow();
        }
    }

    /**
     * Every gateway receives every activity result, whatever the request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!PAYMENTMANAGER_INITED) {
            return;
        }

        for (Map.Entry<Integer, IPaymentGateway> entry : _active_gateway_map
                .entrySet()) {
            entry.getValue().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy() {
        if (!PAYMENTMANAGER_INITED) {
            return;
        }

        for (Map.Entry<Integer, IPaymentGateway> entry : _active_gateway_map
                .entrySet()) {
            entry.getValue().onDestroy();
        }
    }

    /**
     * Logs the ordered IDs and the instance IDs side by side, which shows which listed gateways
     * failed to instantiate.
     */
    private void debugGatewayList() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _active_gateway_list.size(); ++i) {
            sb.append(_active_gateway_list.get(i)).append(", ");
        }

        Log.d(TAG, "Current Active Gateway IDs = " + sb);

        StringBuilder instIds = new StringBuilder();
        for (Map.Entry<Integer, IPaymentGateway> entry : _active_gateway_map.entrySet()) {
            instIds.append(entry.getValue().getID()).append(", ");
        }

        Log.d(TAG, "Current Active Gateway Instances = " + instIds);
    }

    /**
     * Start Pay
     */
    public void startPay(OrderInfo orderInfo) {
        startPayment(orderInfo);
    }

    /**
     * Status 1 or 5 saves the gateway for SMART_MODE and logs end code 0. Status 2 logs end code 1
     * without saving. Status 3 runs failover. Any other status goes to the game with no reporting.
     * Reported event codes are the status plus 100, for example 3 becomes 103, while starts report
     * 100.
     */
    private final IPaymentCallback _gatewayCallback = new IPaymentCallback() {

        @Override
        public void onFinished(int statusCode, int gatewayID,
                               OrderInfo orderInfo) {
            switch (statusCode) {
                case 1:
                case 5:
                    postPayment();

                    saveLastPaymentGateway(gatewayID);

                    _paymentCallback.onFinished(statusCode, gatewayID, orderInfo);

                    JSONArray data1 = new JSONArray();
                    data1.put(gatewayID);
                    data1.put(orderInfo.orderId);
                    data1.put(orderInfo.itemId);
                    Reporter.reportNow(statusCode + 100, data1);

                    PaymentLogger.logPayEnd(_activity, orderInfo, gatewayID, getChannelId(), 0);
                    break;
                case 2:
                    postPayment();

                    _paymentCallback.onFinished(statusCode, gatewayID, orderInfo);

                    JSONArray data0 = new JSONArray();
                    data0.put(gatewayID);
                    data0.put(orderInfo.orderId);
                    data0.put(orderInfo.itemId);
                    Reporter.reportNow(statusCode + 100, data0);

                    PaymentLogger.logPayEnd(_activity, orderInfo, gatewayID, getChannelId(), 1);
                    break;
                case 3:

                    // Example: with list [3,5], gateway 3 fails, so the index becomes 1, which is
                    // below 2. retryCount is 0, so a retry is posted for 300 ms later and tries
                    // gateway 5. If gateway 5 fails, the index becomes 2, which is at least the
                    // size, and the failure goes to the game.
                    currentGatewayIndex++;
                    // The failure reaches the game when the list is exhausted or the 2 retries are
                    // used up. Otherwise the order is retried later without telling the caller.
                    if (currentGatewayIndex >= _active_gateway_list.size() || retryCount >= 2) {

                        postPayment();

                        _paymentCallback.onFinished(statusCode, gatewayID, orderInfo);

                        JSONArray data = new JSONArray();
                        data.put(gatewayID);
                        data.put(orderInfo.orderId);
                        data.put(orderInfo.itemId);
                        Reporter.reportNow(statusCode + 100, data);

                        PaymentLogger.logPayEnd(_activity, orderInfo, gatewayID, getChannelId(), 2);
                    } else {
                        retryAfterDelay(orderInfo, 300);
                    }

                    break;
                default:
                    _paymentCallback.onFinished(statusCode, gatewayID, orderInfo);
                    break;
            }
        }

    };

    /**
     * Before init, the game gets status 3 with gateway 0. Example of the diversion: with fbamt 30
     * and fb 7, an order with no fixed gateway and payAmount 30 goes to gateway 7 if it was
     * instantiated. Otherwise it follows the normal list.
     */
    private void startPayment(OrderInfo orderInfo) {
        if (!PAYMENTMANAGER_INITED) {

            if (null != _paymentCallback) {
                _paymentCallback.onFinished(
                        3, 0,
                        orderInfo);
            }

            return;
        }

        currentGatewayIndex = 0;
        retryCount = 0;

        if (orderInfo.gwId <= 0 && AMOUNT_TO_FALLBACK_GATEWAY >= 0 && FALLBACK_GATEWAY > 0) {
            if (orderInfo.payAmount >= AMOUNT_TO_FALLBACK_GATEWAY) {
                // 切换到备用支付
                IPaymentGateway gw = _active_gateway_map.get(FALLBACK_GATEWAY);
                if (gw != null) {

                    Log.d(TAG, "Start Pay with Fallback Gateway => " + gw.getID());

                    Log.d(TAG, "StartPay Running on Main Thread = " + (Looper.myLooper() == Looper.getMainLooper()));

                    PaymentLogger.logPayStart(_activity, orderInfo, getChannelId(), gw.getID());

                    // If the fallback gateway fails, failover starts at the list's first entry.
                    currentGatewayIndex = -1;
                    gw.startPay(orderInfo);

                    JSONArray data = new JSONArray();
                    data.put(gw.getID());
                    data.put(orderInfo.orderId);
                    data.put(orderInfo.itemId);
                    Reporter.reportNow(100, data);
                    return;
                }
             }
        }

        doPay(orderInfo);
    }

    /**
     * With gwId at most 0, it scans from currentGatewayIndex for the first instantiated gateway
     * that is type 2, or of any type when isFastPay is set. Skipped indices stay consumed. A
     * positive gwId uses that gateway directly with no type check, so a retry after status 3 asks
     * the same gateway again.
     */
    private void doPay(OrderInfo orderInfo) {
        IPaymentGateway gw = null;

        // The list is null while the remote config is still pending, which gives a size of 0 and
        // the no-gateway branch.
        final int gwSize = null == _active_gateway_list ? 0 : _active_gateway_list.size();
        if (orderInfo.gwId <= 0) {

            try {
                while (currentGatewayIndex < gwSize) {

                    final int gatewayID = _active_gateway_list.get(currentGatewayIndex);
                    gw = _active_gateway_map.get(gatewayID);
                    if (gw != null && (orderInfo.isFastPay || gw.getType() == 2)) {
                        break;
                    }

                    Log.d(TAG, "Unavailable Gateway: " + gatewayID + " index = " + currentGatewayIndex);
                    gw = null;
                    currentGatewayIndex++;
                }
            } catch (Exception e) {
                Log.e(TAG, "PaymentManager doPay Error => " + e, e);
            }

        } else {
            gw = _active_gateway_map.get(orderInfo.gwId);
        }

        // This failure goes straight to the game's callback with gateway 0, bypassing
        // _gatewayCallback. No retry follows.
        if (gw == null) {

            Log.e(TAG, "NO Payment gateway available: isFastPay = " + orderInfo.isFastPay + " itemId = " + orderInfo.itemId + " gwId = " + orderInfo.gwId);
            _paymentCallback.onFinished(3, 0, orderInfo);

            StringBuilder instIds = new StringBuilder();
            StringBuilder configIds = new StringBuilder();

            if (gwSize > 0) {
                for (int i = 0; i < gwSize; ++i) {
                    configIds.append(_active_gateway_list.get(i)).append(",");
                }
                for (Map.Entry<Integer, IPaymentGateway> entry : _active_gateway_map.entrySet()) {
                    instIds.append(entry.getValue().getID()).append(",");
                }
            } else {
                configIds = new StringBuilder("none");
                instIds = new StringBuilder("none");
            }

            AnalyticsManager.getInstance().reportError(_application,
                    "NO Payment gateway available => " + MobileNetworkOperators.getCurrentCarrier() +  "," + orderInfo.itemId + " , " + currentGatewayIndex + " / " + configIds + " / " + instIds);

            return;
        }

        Log.d(TAG, "Start Pay with Gateway => " + gw.getID() + " Type = " + gw.getType() + " Index = " + currentGatewayIndex + " >> " + orderInfo.orderId + " : " + orderInfo.itemName + "[ " + orderInfo.itemId + " ] : " + orderInfo.payAmount);

        PaymentLogger.logPayStart(_activity, orderInfo, getChannelId(), gw.getID());

        gw.startPay(orderInfo);

        JSONArray data = new JSONArray();
        data.put(gw.getID());
        data.put(orderInfo.orderId);
        data.put(orderInfo.itemId);
        // 上报
        Reporter.reportNow(100, data);
    }

    private void postPayment() {
    }

    private void retryAfterDelay(final OrderInfo orderInfo, final int delay) {
        // retryCount counts from 0 per order, so this allows at most 2 delayed retries: the 1st
        // and 2nd calls post a message and the 3rd returns. The status 3 handler does not call it
        // a 3rd time: it sends the final callback instead.
        if (++retryCount >= 3) {
            return;
        }

        Message retryMsg = new Message();
        retryMsg.what = MSG_PAYMENT_RETRY;
        retryMsg.obj = orderInfo;
        _messageHandler.sendMessageDelayed(retryMsg, delay);
    }

    /**
     * An empty, non-JSON or unparseable string falls back to DEFAULT. Only a usable remote string
     * is written to the version-specific cache, which loadEnabledGateways and the ERROR path read
     * later.
     */
    private void initPaymentConfig(String configStr, boolean isRemoteConfig) {
        JSONObject config = null;
        List<Integer> gatewayList = null;
        try {
            if (!TextUtils.isEmpty(configStr)) {
                config = new JSONObject(configStr);
                gatewayList = loadPaymentConfig(config);
            }
        } catch (Exception e) {
            Log.e(TAG, "PaymentManager initPaymentConfig Error => " + e, e);
        }

        if (config == null || gatewayList == null) {
            Log.e(TAG, "Config File Error, Fallback to Default => " + DEFAULT_PAYMENT_CONFIG.toString());

            _current_payment_config = DEFAULT_PAYMENT_CONFIG;

            gatewayList = loadPaymentConfig(_current_payment_config);
        } else {

            _current_payment_config = config;

            if (isRemoteConfig) {
                Utils.saveLocalConfig(getLocalGatewayConfigFileName(_activity), configStr);
            }
        }

        _active_gateway_list = gatewayList;
    }

    /**
     * Sets SMART_MODE and the fallback amount and gateway as side effects, even if it later
     * returns null. The gateway list comes from "default" unless a key "c" plus the carrier value
     * exists. For example, a carrier value of 2 selects key "c2". It returns null when "default"
     * is missing or an ID is not numeric.
     */
    private List<Integer> loadPaymentConfig(JSONObject jo) {
        try {
            if (jo.has("SMART_MODE")) {
                SMART_MODE = jo.getBoolean("SMART_MODE");
                Log.d(TAG, "SMART_MODE switched on : " + SMART_MODE);
            }


            String paymentConfig = jo.getString("default");

            Log.d(TAG, "Default Global Payment Gateway Setting => " + paymentConfig);

            AMOUNT_TO_FALLBACK_GATEWAY = jo.optDouble("fbamt", -1);
            FALLBACK_GATEWAY = jo.optInt("fb", -1);

            Log.d(TAG, "Switch to fallback Gateway : " + FALLBACK_GATEWAY + " when Amount >= " + AMOUNT_TO_FALLBACK_GATEWAY);

            String operatorConfig = "c" + MobileNetworkOperators.getCurrentCarrier();

            Log.d("ENJOY_GAME", "Current Carrier  => " + MobileNetworkOperators.getCurrentCarrier());

            // A failure reading the carrier key keeps the "default" list rather than failing the
            // whole config.
            try {
                if (jo.has(operatorConfig)) {
                    paymentConfig = jo.getString(operatorConfig);

                    Log.d(TAG, "Carrier Payment Gateway => [ c" + MobileNetworkOperators.getCurrentCarrier() + " ] = " + paymentConfig);
                } else {
                    Log.d(TAG, "Carrier Payment Gateway Config => [ c" + MobileNetworkOperators.getCurrentCarrier() + " ] NOT FOUND ");
                }
            } catch (Exception e) {
                Log.e(TAG, "Payment Gateway Config Error =>" + e.getMessage());
            }

            return parseGateways(paymentConfig);
        } catch (Exception e) {
            Log.e(TAG, "PaymentManager loadPaymentConfig Error => " + e, e);
            return null;
        }
    }

    /**
     * Keeps only enabled IDs, in config order. Example: "3,5" with ENABLED "5" gives [5]. A string
     * of only commas returns null. An empty string or an entry with spaces, such as "3, 5", makes
     * parseInt throw into loadPaymentConfig.
     */
    private List<Integer> parseGateways(String str) {
        String[] ids = str.split(",");
        if (ids.length < 1) {
            return null;
        }

        List<Integer> list = new ArrayList<>();
        for (String id : ids) {
            int gwType = Integer.parseInt(id);
            if (isGatewayEnabled(gwType)) {
                list.add(gwType);
            }
        }

        return list;
    }

    /**
     * Runs the fetch off the Handler and arms the ERROR timer at the same time. The
     * IS_CONFIG_UPDATED check then lets only the first outcome apply.
     */
    private void startRemoteConfigUpdate() {
        Log.d(TAG, "Updating Payment Config => " + this.REMOTE_CONFIG_URL);

        App.execute(new UpdateRemoteConfigRunnable());

        _messageHandler.sendEmptyMessageDelayed(MSG_UPDATE_REMOTE_CONFIG_ERROR, UPDATE_REMOTE_CONFIG_SO_TIMEOUT + 300);
    }

    /**
     * Falls back to BaseUtils.getCPID when no channel was given to onActivityCreate, and keeps
     * that value.
     */
    public String getChannelId() {
        if (TextUtils.isEmpty(_channel_id)) {
            _channel_id = BaseUtils.getCPID(_application);
        }
        return _channel_id;
    }

    /**
     * Posts the enabled built-in IDs as "gws", plus the client info map, to URL, and sends the
     * outcome back to the Handler. Example: built-in [3,5,8] with ENABLED [3,8] sends "3,8".
     */
    private class UpdateRemoteConfigRunnable implements Runnable {

        @Override
        public void run() {
            try {

                String enabledGWID = "";
                for (int i = 0, size = BUILTIN_GATEWAYS.size(); i < size; i++) {
                    if (isGatewayEnabled(BUILTIN_GATEWAYS.get(i)) == false) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(enabledGWID)) {
                        enabledGWID += ",";
                    }

                    enabledGWID += String.valueOf(BUILTIN_GATEWAYS.get(i));
                }

                Map<String, String> params = new HashMap<>();
                params.put("gws", enabledGWID);
                params.putAll(ConfigUtils.getClientInfoMap());
                String updatedPayConfig = HttpUtils
                        .doPost(REMOTE_CONFIG_URL, UPDATE_REMOTE_CONFIG_CONN_TIMEOUT, UPDATE_REMOTE_CONFIG_READ_TIMEOUT,
                                params);

                // A null body or an exception sends ERROR at once, so the cache fallback does not
                // wait for the 8300 ms timer.
                if (updatedPayConfig != null) {

                    Message updateMsg = _messageHandler.obtainMessage();
                    updateMsg.what = MSG_UPDATE_REMOTE_CONFIG_FINISH;
                    updateMsg.obj = updatedPayConfig;
                    _messageHandler.sendMessage(updateMsg);

                } else {

                    _messageHandler
                            .sendEmptyMessage(MSG_UPDATE_REMOTE_CONFIG_ERROR);

                    Log.e(TAG, "UpdateRemoteConfig, no response from server.");
                }
            } catch (Throwable e) {
                _messageHandler
                        .sendEmptyMessage(MSG_UPDATE_REMOTE_CONFIG_ERROR);
                Log.e(TAG, "UpdateRemoteConfig Error => " + e, e);
            }
        }

    }

    /**
     * Stored under "payment_info"/"last_gateway". apply() writes in the background. initGateways
     * reads it on the next config load.
     */
    private void saveLastPaymentGateway(int gatewayID) {
        try {

            SharedPreferences.Editor editor = _activity.getSharedPreferences("payment_info", GameActivity.MODE_PRIVATE).edit();
            editor.putInt("last_gateway", gatewayID);
            editor.apply();

        } catch (Throwable e) {
            Log.e(TAG, "saveLastPaymentGateway Error => " + e, e);
        }

    }

    /**
     * Returns 0 when nothing is saved or the activity is not set. initGateways treats 0 as no
     * saved gateway.
     */
    public int loadLastPaymentGateway() {
        try {
            SharedPreferences prefs = _activity.getSharedPreferences("payment_info", GameActivity.MODE_PRIVATE);

            return prefs.getInt("last_gateway", 0);

        } catch (Throwable e) {
            Log.e(TAG, "loadLastPaymentGateway Error => " + e, e);
        }

        return 0;
    }

    /**
     * Uses only the first listed gateway, which SMART_MODE may have promoted. It returns 0 when
     * that gateway was not instantiated, without checking the others.
     */
    public int getCurrentPayConfirmMode() {
        if (_active_gateway_list == null || _active_gateway_list.size() == 0) {
            return 0;
        } else {
            int gateway = _active_gateway_list.get(0);
            IPaymentGateway paymentGateway = _active_gateway_map.get(gateway);
            if (paymentGateway == null) {
                return 0;
            } else {
                return paymentGateway.getPayConfirmMode();
            }
        }
    }

    /**
     * Returns 1 if any instantiated listed gateway has type 2, otherwise 0, including before a
     * config is loaded.
     */
    public int supportOnlinePayment() {
        if (_active_gateway_list == null || _active_gateway_list.size() == 0) {
            return 0;
        }

        for (int i = 0, size = _active_gateway_list.size(); i < size; ++i) {
            int gwID = _active_gateway_list.get(i);
            IPaymentGateway gw = _active_gateway_map.get(gwID);
            if (gw == null) {
                Log.e(TAG, "Online Payment Check: Gateway not found = " + gwID);
                continue;
            }

            if (gw.getType() == 2) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Same scan as supportOnlinePayment, but for type 1.
     */
    public int supportSmsPayment() {
        if (_active_gateway_list == null || _active_gateway_list.size() == 0) {
            return 0;
        }

        for (int i = 0, size = _active_gateway_list.size(); i < size; ++i) {
            int gwID = _active_gateway_list.get(i);
            IPaymentGateway gw = _active_gateway_map.get(gwID);
            if (gw == null) {
                Log.e(TAG, "SMS Payment Check: Gateway not found = " + gwID);
                continue;
            }

            if (gw.getType() == 1) {
                return 1;
            }
        }

        return 0;
    }

    /**
     * The version code in the name gives each app version its own cache, so an upgrade starts
     * without one.
     */
    private String getLocalGatewayConfigFileName(Context context) {
        return "gateway_config_v" + BaseUtils.getVersionCode(context);
    }

    /**
     * 获取当前生成的支付配置
     */
    public JSONObject getCurrentPaymentConfig() {
        // Null until initPaymentConfig has run, which happens only on the remote-fetch path.
        return _current_payment_config;
    }

    /**
     * 请求服务器查询订单是否成功
     */
    public void queryOrder(final String orderId) {
        // Reuses the config timeouts of 3000 ms connect and 5000 ms read. The response goes to
        // _activity.orderQueryCallback on whatever thread App.execute runs this task. A null
        // response is only logged.
        App.execute(() -> {
            try {
                final String url = Hosts.getOrderQueryUrl();

                Log.d(TAG, "Start Order Query => " + orderId + " : " + url);

                Map<String, String> params = new HashMap<>();
                params.put("gameorderid", orderId);
                String ret = HttpUtils.doPost(url, UPDATE_REMOTE_CONFIG_CONN_TIMEOUT, UPDATE_REMOTE_CONFIG_READ_TIMEOUT,
                        params);

                if (ret != null) {
                    _activity.orderQueryCallback(ret);
                } else {
                    Log.e(TAG, "Order Query Error => " + orderId);
                }

            } catch (Throwable e) {
                Log.e(TAG, "Exception When Query Order => " + e, e);
            }
        });
    }

    /**
     * 计费点是否存在
     *
     * @return 第一个可用通道的检查结果，无可用通道时返回-1
     */
    public int checkPayCode(String payCode) {
        // Returns the answer of the first instantiated listed gateway only. It returns -1 when the
        // list is empty or none is instantiated.
        if (_active_gateway_list == null || _active_gateway_list.size() == 0) {
            Log.e(TAG, "No Available Payment Gateway");
            return -1;
        }

        for (int i = 0, size = _active_gateway_list.size(); i < size; ++i) {
            int gwID = _active_gateway_list.get(i);
            final IPaymentGateway gw = _active_gateway_map.get(gwID);
            if (gw == null) {
                Log.e(TAG, "SMS Payment Check: Gateway not found = " + gwID);
                continue;
            }

            return gw.checkPayCode(payCode);
        }

        return -1;
    }

    /**
     * 获取离线支付配置
     */
    public JSONObject getOfflinePaymentConfig(String pname) {
        // Looks up "payment" and then pname in the ExConfigUpdater local config. It returns null
        // when either is missing or when any exception occurs.
        try {
            JSONObject jo = ExConfigUpdater.getLocalConfig();
            if (jo == null) {
                return null;
            }

            JSONObject payment = jo.optJSONObject("payment");
            if (payment != null) {
                JSONObject pay = payment.optJSONObject(pname);
                return pay;
            }

        } catch (Exception e) {
        }
        return null;
    }

}
