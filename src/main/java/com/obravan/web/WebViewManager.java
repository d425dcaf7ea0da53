/*
 * Manages the game's embedded web views on top of a Cocos2d-x surface. init reads the GAME_WEBVIEW
 * config once and sets up GameWebViewManager. After that, createGameWebView hands out integer
 * handles and builds each view on the UI thread, storing it in a shared map keyed by handle. The
 * remove methods look views up in that map and tear them down on the UI thread, and a single-view
 * removal also returns focus to the game surface and reports to the game through callGameFunction.
 * Each view carries a JSApi object whose methods let page scripts close the view, start a payment
 * or clear caches.
 */
package com.obravan.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.payment.OrderInfo;
import com.obravan.payment.PaymentManager;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.web.jsbridge.JSCallbackHandler;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;

public class WebViewManager {
    private static final String TAG = "ENJOY_GAME";
    /**
     * Single shared instance, created lazily by getInstance; the public constructor can still make
     * separate instances with their own state.
     */
    private static WebViewManager _instance;

    /**
     * Set by the first init call that gets past the null check, even when a later check rejects
     * it, so init's setup runs at most once.
     */
    private boolean isInited;
    /**
     * True only after init has read config and set up GameWebViewManager without throwing; it
     * gates create, get and remove.
     */
    private boolean isEnabled;
    private boolean isDebugMode;
    /**
     * Passed through to GameWebViewManager; it defaults to 2 and only CACHE_MODE in config changes
     * it.
     */
    private int cacheMode;

    /**
     * Live views keyed by the handle from createGameWebView; it is created in init, so it stays
     * null while the manager is disabled.
     */
    private SparseArray<GameWebView> gameWebViews;
    /**
     * Next handle to give out; it starts at 1 and only grows, so handles are not reused after
     * removal.
     */
    private int webViewIndex;

    public static WebViewManager getInstance() {
        if(_instance == null) {
            _instance = new WebViewManager();
        }

        return _instance;
    }

    public WebViewManager() {
        isInited = false;
        isEnabled = false;
        isDebugMode = false;
        cacheMode = 2;
        webViewIndex = 1;
    }

    /**
     * Returns 0 when app is null, init already ran, the process is not the main one, the OS is
     * below Android M, or config has ENABLED at 0. Otherwise it returns 1 even if setup threw, so
     * callers must read isEnabled to know whether views can be made.
     */
    public int init(GameApplication app) {
        if(app == null) {
            return 0;
        }

        if (isInited) {
            return 0;
        }

        isInited = true;

        if (!BaseUtils.isMainProcess(app)) {
            Log.w(TAG, "GameWebView disabled => not main process");
            return 0;
        }

        if (BaseUtils.getOsVersion() < Build.VERSION_CODES.M) {
            Log.w(TAG, "GameWebView disabled => too old os version: " + BaseUtils.getOsVersion());
            return 0;
        }

        Log.d(TAG, "GameWebView Initializing...");
        try {
            JSONObject config = ConfigManager.getConfig(app);
            JSONObject gameWebViewConfig = config.optJSONObject("GAME_WEBVIEW");
            // With no GAME_WEBVIEW block the feature stays on, with cache mode 2 and debug taken
            // from App.IS_DEBUG_MODE; with a block, a missing or 0 ENABLED turns it off.
            if(gameWebViewConfig != null) {
                if(gameWebViewConfig.optInt("ENABLED", 0) == 0) {
                    Log.w(TAG, "GameWebView disabled in config.");
                    return 0;
                }
                cacheMode = gameWebViewConfig.optInt("CACHE_MODE", 2);
                isDebugMode = gameWebViewConfig.optInt("DEBUG_MODE", 0) == 1;
            } else {
                isDebugMode = App.IS_DEBUG_MODE;
            }

            Log.d(TAG, "GameWebView Cache Mode => " + cacheMode);
            Log.d(TAG, "GameWebView Debug Mode => " + isDebugMode);

            GameWebViewManager.init(app, cacheMode, isDebugMode);

            // The map is made before isEnabled is set, so the enabled state always has a map to
            // use.
            this.gameWebViews = new SparseArray<>();

            isEnabled = true;
        } catch (Throwable t) {
            Log.e(TAG, "GAME_WEBVIEW Init Error => " + t, t);
        }

        Log.d(TAG, "GameWebView Init Finished => " + isEnabled);
        return 1;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isCacheEnabled() {
        // For example CACHE_MODE 0 gives false even when enabled, and so does any negative value.
        return isEnabled && cacheMode > 0;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public int createGameWebView(GameActivity activity, ViewGroup viewGroup, int gravity, String url) {
        if(!isEnabled) {
            Log.e(TAG, "GameWebView Disabled.");
            return -1;
        }

        // The handle is taken and returned on the calling thread while the view is built later on
        // the UI thread, so getGameWebView(index) can return null until that runnable has run.
        int index = webViewIndex ++;

        activity.runOnUiThread(() -> {
            GameWebView webView = GameWebViewManager.createGameWebView(activity, index);

            gameWebViews.put(index, webView);

            Log.d(TAG, "Create webview => " + webView.getId());

            // Consumes every back key event and lets all other keys pass through.
            View.OnKeyListener keyListener = (v, keyCode, event) -> {
                if(keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }

                // Only the press opens the dialog, so one back press shows one dialog, while the
                // release is still consumed.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    final String [] items = new String [] { "确定", "取消" };
                    // 创建一个列表对话框
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle("确定退出？");
                    // The first item removes this view by its id. Any other choice posts a focus
                    // request with 300 as the delay, so the view's key listener gets the next back
                    // press.
                    dialog.setItems(items, (dialogInterface, i) -> {
                        if(i == 0) {
                            Log.d(TAG, "Remove WebView => " + webView.getId());
                            removeGameWebView(activity, webView.getId());
                        } else {
                            App.runOnUiThread(()-> {
                                Log.d(TAG, "GameWebView ReRequest Focus.");
                                webView.requestFocus();
                            }, 300);
                        }

                    });
                    // 创建并显示对话框
                    dialog.create().show();
                }

                return true;
            };
            webView.setDispatchKeyListener(keyListener);
            webView.setOnKeyListener(keyListener);

            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);

            // JSApi is attached before the URL loads, so the page can call it from the start.
            webView.addJavascriptObject(new JSApi(activity, webView), null);
            if (viewGroup != null) {
                // gravity 1 sizes the view to its content, and any other value fills the parent;
                // with no viewGroup the view is built and loads its URL but is never attached.
                viewGroup.addView(webView, gravity == 1 ? new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                        : new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }

            webView.loadUrl(url);
            webView.requestFocus();
        });

        return index;
    }

    /**
     * Returns null when disabled, when the handle was never given out or was removed, or while its
     * view is still being built.
     */
    public GameWebView getGameWebView(int index) {
        if(!isEnabled) {
            Log.e(TAG, "GameWebView Disabled.");
            return null;
        }

        return gameWebViews.get(index);
    }

    /**
     * Looks the view up by handle and drops it from the map. Then, on the UI thread, it unloads,
     * detaches and destroys the view, gives focus to the Cocos surface and calls webViewCallBack
     * with JSON such as {"id":2,"event":3}.
     */
    public void removeGameWebView(final Activity activity, int index) {
        if(!isEnabled) {
            Log.e(TAG, "GameWebView Disabled.");
            return;
        }

        final GameWebView webView = gameWebViews.get(index);
        if(webView == null) {
            Log.e(TAG, "GameWebView is not exists => " + index + " / " + gameWebViews.size());
            // When the lookup misses, every stored key is logged to show which handles are live.
            for(int i = 0, size = gameWebViews.size(); i < size; i ++) {
                int key = gameWebViews.keyAt(i);
                Log.e(TAG, "GameWebView => " + i + " : key = " + key + " " + (gameWebViews.get(key) != null));
            }
            return;
        }

        // The entry is dropped before the activity check, so a view with no activity leaves the
        // map without being destroyed or reporting event 3.
        gameWebViews.delete(index);

        if(activity == null) {
            Log.e(TAG, "Activity is null => " + index);
            return;
        }

        // A view with no parent is still torn down and reported closed.
        final ViewGroup viewGroup = (ViewGroup) webView.getParent();
        if(viewGroup == null) {
            Log.e(TAG, "GameWebView's Parent is null => " + index);
        }

        activity.runOnUiThread(()-> {
            // Loading about:blank and stopping first halts page work before teardown; destroy
            // comes last because the view must not be used after it.
            webView.loadUrl("about:blank");
            webView.stopLoading();

            final Handler handler = webView.getHandler();
            if (null != handler) {
                // A null token removes every pending callback and message on the view's handler.
                handler.removeCallbacksAndMessages(null);
            }

            webView.removeAllViews();
            if (viewGroup != null) {
                viewGroup.removeView(webView);
            }
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();

            // Sends key input back to the game surface once the view is gone.
            Cocos2dxGLSurfaceView.getInstance().requestFocus();

            JSONObject param = new JSONObject();
            try {
                param.put("id", index);
                param.put("event", 3);
                GameActivity.callGameFunction("webViewCallBack", param.toString());
            }catch (Exception e) {
                Log.e(TAG, "GameWebView call back error => " + param, e);
            }
        });
    }

    /**
     * Unlike removeGameWebView, this does not move focus back to the game surface.
     */
    public void removeAllGameWebViews(final Activity activity) {
        if(!isEnabled) {
            Log.e(TAG, "GameWebView Disabled.");
            return;
        }

        if(activity == null) {
            Log.e(TAG, "Activity is null!");
            return;
        }

        activity.runOnUiThread(()-> {
            try {
                // Views are detached and destroyed here, and no close event is sent; a missing
                // parent skips the detach.
                for(int i = 0, size = gameWebViews.size(); i < size; i ++) {
                    int key = gameWebViews.keyAt(i);
                    GameWebView webView = gameWebViews.get(key);
                    final ViewGroup viewGroup = (ViewGroup) webView.getParent();
                    if(viewGroup == null) {
                        Log.w(TAG, "GameWebview's Parent is null => " + key);
                        webView.destroy();
                        continue;
                    }
                    viewGroup.removeView(webView);
                    webView.destroy();
                }
                // The map is cleared once after the loop, so entries are not deleted while the
                // loop walks them by position.
                gameWebViews.clear();
            }catch (Exception e) {
                Log.e(TAG, "GameWebView removeAllGameWebViews Error => " + e, e);
            }
        });
    }

    /**
     * These cache methods delegate straight to GameWebViewManager and do not check isEnabled.
     */
    public void clearCache() {
        GameWebViewManager.clearCache();
    }

    public void addPathToStaticCache(String path) {
        GameWebViewManager.addPathToStaticCache(path);
    }

    public void removePathFromStaticCache(String path) {
        GameWebViewManager.removePathFromStaticCache(path);
    }

    public void clearStaticCachePath() {
        GameWebViewManager.clearStaticCachePath();
    }

    /**
     * js调用app端函数入口
     */
    class JSApi {

        private final GameActivity gameActivity;
        private final GameWebView webView;

        public JSApi(GameActivity activity, GameWebView webView) {
            this.gameActivity = activity;
            this.webView = webView;
        }

        /**
         * Returns "1" at once; the removal itself happens later on the UI thread.
         */
        @JavascriptInterface
        public String exitGame(final Object arg) {
            Log.d(TAG, "exitGame called = " + arg);
            gameActivity.runOnUiThread(()-> {
                try {
                    removeGameWebView(gameActivity, webView.getId());
                }catch (Exception e) {
                    Log.e(TAG, "GameWebView Handler Exit Error => " + arg, e);
                }
            });
            return "1";
        }

        /**
         * Parses arg as a JSON order in which gid, oid, product_id, product_name, amount and ext
         * are all required. A missing or mistyped key throws into the catch, which answers the
         * page with code 3. On success, the callback travels with the order to PaymentManager on
         * the UI thread.
         */
        @JavascriptInterface
        public void startPay(final Object arg, final JSCallbackHandler webPaymentCallback) {
            Log.d(TAG, "startPay called = " + arg.toString());
            try {
                JSONObject json = new JSONObject(arg.toString());

                final OrderInfo info = new OrderInfo();
                info.isFastPay = false;

                // Player identity comes from GameActivity statics, not from the page.
                info.sdkUID = GameActivity.s_thirdUid;
                info.uidStr = GameActivity.s_uid;
                info.unameStr = GameActivity.s_uname;
                //设置支付数据
                info.subGameId = json.getString("gid");
                // For example, gid "12" and oid "345" give the order id SG12V345.
                info.orderId = "SG" + info.subGameId + "V" + json.getString("oid"); //订单号
                info.itemId = json.getString("product_id"); //商品ID
                info.itemName = json.getString("product_name"); //商品名称
                info.payAmount = json.getDouble("amount"); //金额
                info.ext = json.getString("ext"); //拓展信息

                info.isWebOrder = true;
                // The view and callback ride on the order so the payment result can be returned to
                // this page.
                info.webView = webView;
                info.webPaymentCallback = webPaymentCallback;

                gameActivity.runOnUiThread(()-> {
                    PaymentManager.getInstance().startPay(info);
                });
            } catch (Exception e) {
                Log.e(TAG, "GameWebView Handler startPay Error => " + e, e);
                // The page still gets an answer: the order failed (3).
                gameActivity.runOnUiThread(()-> webPaymentCallback.complete("{\"code\":3}"));
            }
        }

        /**
         * Clears the shared cache through GameWebViewManager and then this view's own cache,
         * including disk files; it returns "1" before either runs.
         */
        @JavascriptInterface
        public String clearCache(final Object arg) {
            Log.d(TAG, "clearCache called = " + arg);
            gameActivity.runOnUiThread(()-> {
                try {
                    GameWebViewManager.clearCache();
                    webView.clearCache(true);
                }catch (Exception e) {
                    Log.e(TAG, "GameWebView Handler clearCache Error => " + e, e);
                }
            });
            return "1";
        }
    }
}
