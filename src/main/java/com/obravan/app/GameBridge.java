/*
 * Calls functions in the Cocos2d-x script layer through reflection. Non-creator builds use the Lua
 * bridge and creator builds use the JavaScript bridge, chosen by ConfigManager.isCreatorGame. The
 * resolved class and methods are cached in static fields. Resolution is retried whenever
 * _bridgeType is 0, and any invocation failure clears the cache so the next call resolves again.
 * callGameFunc posts each call onto the game's GL thread.
 */
package com.obravan.app;

import android.util.Log;

import com.obravan.config.ConfigManager;

import java.lang.reflect.Method;
import java.net.URLEncoder;

class GameBridge {
    private static final String TAG = "ENJOY_GAME";
    /**
     * 0 means not resolved, 1 means Lua and 2 means JavaScript.
     */
    private static int _bridgeType = 0;
    private static Class<?> _bridgeClass;
    private static Method _callMethod;
    private static Method _releaseMethod;

    /**
     * Synchronized so that concurrent lazy calls do not resolve the cache at the same time.
     */
    private static synchronized void init() {
        // 非创作者版本，初始化 Lua
        if (!ConfigManager.isCreatorGame()
                && (null == _bridgeClass || null == _callMethod || null == _releaseMethod)) {
            try {
                _bridgeClass = Class.forName("org.cocos2dx.lib.Cocos2dxLuaJavaBridge");
                _callMethod = _bridgeClass.getMethod("callLuaGlobalFunctionWithString", String.class, String.class);
                // The Lua path needs the call and release methods together; if either lookup
                // fails, reset clears all cached values.
                _releaseMethod = _bridgeClass.getMethod("releaseLuaFunction", int.class);
                _bridgeType = 1; // Lua
                return;
            } catch (Exception ex) {
                reset();
                Log.e(TAG, "GameBridgeLua Init Fail => " + ex, ex);
            }
        }

        // 创作者版本，跳过 Lua 初始化
        if (ConfigManager.isCreatorGame()
                && (null == _bridgeClass || null == _callMethod)) {
            // JS 版本
            try {
                // The JS path resolves only evalString, so _releaseMethod stays null and
                // releaseBridgeFunc just logs and returns.
                _bridgeClass = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge");
                _callMethod = _bridgeClass.getMethod("evalString", String.class);
                _bridgeType = 2; // JS
            } catch (Exception ex) {
                reset();
                Log.e(TAG, "GameBridgeJS Init Fail => " + ex, ex);
            }
        }
    }

    private static void reset() {
        _bridgeClass = null;
        _callMethod = null;
        _releaseMethod = null;
        _bridgeType = 0;
    }

    private static void callBridgeFunc(String func, String param) {
        // Resolution is attempted lazily on each call until a bridge type is set.
        if (_bridgeType == 0) {
            init(); // 尝试初始化
        }

        if (null == _callMethod) {
            Log.e(TAG, "callBridgeFunc Fail => _callMethod not found");
            // 无效的方法
            return;
        }

        try {
            if (_bridgeType == 2) {
                // JS
                String jsCode = "_ddz.Api." + func + "(\"" + URLEncoder.encode(param, "UTF-8").replace("+", "%20") + "\")";

                int ret = (int) _callMethod.invoke(null, jsCode);
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Cocos2dxJavascriptJavaBridge call : " + ret + " => " + jsCode);
                }
            } else {
                // Lua
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Cocos2dxLuaJavaBridge call : " + func + " => " + param);
                }

                // The Lua bridge receives an empty string instead of null.
                if (param == null) {
                    param = "";
                }

                _callMethod.invoke(null, func, param);
            }
        } catch (Exception ex) {
            // A failed call clears the cache, so the next call runs init again.
            reset();
            Log.e(TAG, "callBridgeFunc Fail => " + _bridgeType, ex);
        }
    }

    private static void releaseBridgeFunc(int handle) {
        if (_bridgeType == 0) {
            init(); // 尝试初始化
        }

        if (null == _releaseMethod) {
            Log.e(TAG, "releaseBridgeFunc Fail => _releaseMethod not found");
            // 无效的方法
            return;
        }

        try {
            _releaseMethod.invoke(null, handle);
        } catch (Exception ex) {
            reset();
            Log.e(TAG, "releaseBridgeFunc Fail => " + ex, ex);
        }
    }

    /**
     * 在 GL 线程执行游戏方法
     */
    static void callGameFunc(BaseGame game, final String func, final String param) {
        if (null == game) {
            return;
        }

        // Posts the bridge call to the game's GL thread instead of running it on the caller's
        // thread.
        game.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                callBridgeFunc(func, param);
            }
        });
    }

    static void releaseFunction(int handle) {
        // Handles of 0 or less are ignored.
        if (handle > 0) {
            releaseBridgeFunc(handle);
        }
    }
}
