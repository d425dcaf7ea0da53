/*
 * Builds the in-game web views and serves page requests from local files. init sets the cache
 * mode, which every web view made afterwards reads, and the app that clearCache needs. Each web
 * view's client asks findStaticFile first and falls back to the normal network load when no file
 * matches. The folder list is static and shared by all web views, so adding or removing a folder
 * changes lookups for web views that already exist.
 */
package com.obravan.web;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds the game web views. A cache mode above 0 turns the HTTP cache on and serves page requests
 * from the static cache folders: a request whose path is found as a file under one of them
 * (folder + URL path) is answered with that file.
 */
public class GameWebViewManager {
    private static final String TAG = "ENJOY_GAME";
    private static final List<String> staticCachePaths = new CopyOnWriteArrayList<>();
    private static GameApplication application;
    /**
     * Stays 2 until init runs, so web views made before init still get the HTTP cache and the file
     * lookup.
     */
    private static int cacheMode = 2;

    public static void init(GameApplication app, int mode, boolean debug) {
        application = app;
        cacheMode = mode;
        // This flag is process-wide, so it also covers web views not made here.
        WebView.setWebContentsDebuggingEnabled(debug);
    }

    public static GameWebView createGameWebView(GameActivity activity, int index) {
        GameWebView webView = new GameWebView(activity);
        webView.setId(index);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With 0 or less, the WebSettings cache mode is LOAD_NO_CACHE and findStaticFile returns
        // null, so both caches are off together.
        settings.setCacheMode(cacheMode > 0 ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse local = findStaticFile(request.getUrl());
                // Returning null from super lets the web view load the request normally.
                return local != null ? local : super.shouldInterceptRequest(view, request);
            }
        });
        return webView;
    }

    static WebResourceResponse findStaticFile(Uri url) {
        String path = url == null ? null : url.getPath();
        if (cacheMode <= 0 || TextUtils.isEmpty(path)) {
            return null;
        }
        // Folders are tried in the order they were added, and the first one holding the file wins.
        for (String folder : staticCachePaths) {
            File file = new File(folder, path);
            if (file.isFile()) {
                try {
                    String mime = URLConnection.guessContentTypeFromName(file.getName());
                    // The encoding is left null. A name with no known type, such as
                    // "data.unknownext", is served as application/octet-stream.
                    return new WebResourceResponse(mime != null ? mime : "application/octet-stream", null, new FileInputStream(file));
                } catch (Exception e) {
                    // If the file cannot be opened, the error is logged and the next folder is
                    // tried.
                    Log.e(TAG, "GameWebView static cache error => " + file, e);
                }
            }
        }
        return null;
    }

    /**
     * The WebView cache is shared by every WebView of the app; must run on the UI thread.
     */
    public static void clearCache() {
        if (application == null) {
            return;
        }
        // A temporary web view is enough because the cleared cache is shared. Passing true removes
        // the disk files as well, and destroy releases the view at once.
        WebView webView = new WebView(application);
        webView.clearCache(true);
        webView.destroy();
    }

    public static void addPathToStaticCache(String path) {
        // Null, empty and duplicate folders are ignored, so each folder is tried at most once per
        // request.
        if (!TextUtils.isEmpty(path) && !staticCachePaths.contains(path)) {
            staticCachePaths.add(path);
        }
    }

    public static void removePathFromStaticCache(String path) {
        staticCachePaths.remove(path);
    }

    public static void clearStaticCachePath() {
        staticCachePaths.clear();
    }
}
