package com.obravan.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obravan.web.jsbridge.JSCallbackHandler;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WebView for in-game pages with a small JS bridge. The page calls
 * {@code _gameBridge.call("ns.method" or "method", arg, callbackId)}; the method is an
 * {@code @JavascriptInterface} method (Object) or (Object, JSCallbackHandler) of the object added
 * under that namespace. The return value (also returned at once) or the handler's value is sent
 * back with {@code window._gameBridgeResult(callbackId, value)} when a callback id is given.
 */
public class GameWebView extends WebView {
    private static final String TAG = "ENJOY_GAME";
    public static final String BRIDGE_NAME = "_gameBridge";

    /**
     * A null namespace and a call without a dot both end up under the same key, so bare-name
     * objects replace each other.
     */
    private final Map<String, Object> jsObjects = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View.OnKeyListener dispatchKeyListener;

    public GameWebView(Context context) {
        super(context);
        addJavascriptInterface(new JSBridge(), BRIDGE_NAME);
    }

    public void setDispatchKeyListener(View.OnKeyListener listener) {
        dispatchKeyListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener sees each key event first. If it returns true, the event is consumed and
        // the WebView never gets it.
        if (dispatchKeyListener != null && dispatchKeyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A null namespace puts the object's methods under their bare names.
     */
    public void addJavascriptObject(Object api, String namespace) {
        // A later object under the same namespace replaces the earlier one.
        jsObjects.put(namespace == null ? "" : namespace, api);
    }

    private void sendResult(String callbackId, String value) {
        // Without a callback id, the page gets only the direct return value.
        if (callbackId == null || callbackId.isEmpty()) {
            return;
        }
        String fn = "window." + BRIDGE_NAME + "Result";
        // The "fn && fn(...)" guard does nothing when the page has no result function. quote()
        // turns the id and value into JS string literals, and a null value is sent as JS null.
        String js = fn + " && " + fn + "(" + JSONObject.quote(callbackId) + ", "
                + (value == null ? "null" : JSONObject.quote(value)) + ")";
        mainHandler.post(() -> evaluateJavascript(js, null));
    }

    /**
     * The object the page sees as _gameBridge.
     */
    public final class JSBridge {
        @JavascriptInterface
        public String call(String method, String arg, String callbackId) {
            // Example: "a.b.c" gives namespace "a.b" and method "c". With no dot, dot is -1 and
            // the whole string is the name.
            int dot = method.lastIndexOf('.');
            Object api = jsObjects.get(dot < 0 ? "" : method.substring(0, dot));
            String name = method.substring(dot + 1);
            if (api != null) {
                // getMethods lists only public methods, inherited ones included. The first one
                // that matches is called.
                for (Method m : api.getClass().getMethods()) {
                    Class<?>[] types = m.getParameterTypes();
                    // Only annotated methods whose first parameter is exactly Object are callable.
                    // A (String) method is skipped.
                    if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)
                            || types.length < 1 || types.length > 2 || types[0] != Object.class
                            || (types.length == 2 && types[1] != JSCallbackHandler.class)) {
                        continue;
                    }
                    try {
                        m.setAccessible(true);
                        if (types.length == 2) {
                            // The handler may complete later, from any thread, because sendResult
                            // posts to the main thread. The page gets null at once and waits for
                            // the callback.
                            m.invoke(api, arg, (JSCallbackHandler) value -> sendResult(callbackId, value));
                            return null;
                        }
                        Object ret = m.invoke(api, arg);
                        // Example: a returned Integer 5 becomes "5", both as the return value and
                        // in the callback.
                        String value = ret == null ? null : ret.toString();
                        sendResult(callbackId, value);
                        return value;
                    } catch (Exception e) {
                        Log.e(TAG, "GameWebView JS call error => " + method, e);
                        return null;
                    }
                }
            }
            // Reached when the namespace is unknown or no method matches the rules above.
            Log.w(TAG, "GameWebView JS method not found => " + method);
            return null;
        }
    }
}
