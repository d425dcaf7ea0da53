/*
 * Fetches images over HTTP through one lazily built OkHttp client, blocking, on OkHttp's own
 * callback threads, or as a background prefetch, and uploads a local file as a multipart form.
 * Image reads go through clients derived from the shared base client that add a 64 MB disk cache
 * in the app cache directory and a network interceptor built with the cache life; uploads use the
 * base client with no cache. A prefetch reads a response body fully so it lands in the disk cache,
 * then records the URL in a static map so later prefetches of that URL are skipped. Failures are
 * logged and reported as null returns or callback error codes.
 */
package com.obravan.sdk.common.net;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class OkHttpUtils {

    private static final String TAG = "ENJOY_GAME";
    private static final int DEFAULT_CACHE_LIFE = 259200; // 72 hours
    private static final long CACHE_SIZE = 64 * 1024 * 1024;
    private static final int DEFAULT_TIMEOUT_CONN = 5;
    private static final int DEFAULT_TIMEOUT_READ = 15;
    /**
     * Shared base client; every client used here is built from it, so they share its connection
     * pool and dispatcher.
     */
    private static OkHttpClient okHttpClient = null;
    /**
     * The disk cache and its interceptor are created together on first cached use, and are rebuilt
     * if either is still null.
     */
    private static Cache okHttpCache = null;
    private static OkHttpCacheInterceptor okHttpCacheInterceptor = null;

    /**
     * 存已经下载好了的图片地址
     */
    private static final ConcurrentHashMap<String, String> cachedFileMap = new ConcurrentHashMap<>();

    /**
     * Synchronized so concurrent first callers build only one client; connect timeout is 5 s and
     * read timeout 15 s.
     */
    private synchronized static OkHttpClient getHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder().connectTimeout(DEFAULT_TIMEOUT_CONN, TimeUnit.SECONDS)
                    .readTimeout(DEFAULT_TIMEOUT_READ, TimeUnit.SECONDS).build();
        }
        return okHttpClient;
    }

    /**
     * Returns a new client on each call, but newBuilder keeps the base client's pool and
     * dispatcher, and the Cache object is shared, so every cached request reads and writes the
     * same cache directory.
     */
    private synchronized static OkHttpClient getCachedHttpClient() {
        if (okHttpCache == null || okHttpCacheInterceptor == null) {
            File cacheFile = new File(GameApplication.getInstance().getCacheDir(), "EnjoyGameCache");
            okHttpCache = new Cache(cacheFile, CACHE_SIZE);
            okHttpCacheInterceptor = new OkHttpCacheInterceptor(DEFAULT_CACHE_LIFE);
        }
        return getHttpClient().newBuilder().cache(okHttpCache).addNetworkInterceptor(okHttpCacheInterceptor).build();
    }

    /**
     * Blocking GET, so it must run off the main thread, where Android rejects network calls. In
     * prefetch mode with caching on, the body is read only to fill the disk cache and null is
     * returned; otherwise the body is decoded, and the Bitmap is null if the bytes are not a
     * decodable image. A non-success status, a missing body or any exception also gives null.
     */
    private static Bitmap getRemoteBitmap(String url, boolean useCache, boolean isPreFetch) {
        Log.d(TAG, "OkHttpUtils getRemoteBitmap => " + url + " useCache: " + useCache + " isPreFetch :" + isPreFetch);
        long startGetStream = System.currentTimeMillis();
        Response response = null;
        InputStream inputStream = null;
        try {
            OkHttpClient client = getCachedHttpClient();
            Request getRequest = new Request.Builder().url(url).build();
            response = client.newCall(getRequest).execute();
            if (response.isSuccessful() && response.body() != null) {
                Bitmap bitmap = null;
                // Both flags are needed: with isPreFetch true but useCache false the body is still
                // decoded and the URL is not recorded.
                if (useCache && isPreFetch) {
                    response.body().bytes();
                    // 触发预下载功能，不走内存，这里直接读取bytes,如果是服务端开了强制缓存，这里就不会走网络了
                    cachedFileMap.put(url, "");
                } else {
                    inputStream = response.body().byteStream();
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }
                long timecost = System.currentTimeMillis() - startGetStream;
                // contentLength is -1 when the server sent no length.
                Log.d(TAG, "OkHttpUtils getRemoteBitmap Finished => " + response.body().contentLength() + " bytes in " + timecost + "ms fromCache : " + (response.cacheResponse() != null));
                return bitmap;
            } else {
                Log.e(TAG, "OkHttpUtils getRemoteBitmap Http Status Error => " + response.code());
            }
        } catch (Exception e) {
            Log.e(TAG, "OkHttpUtils getRemoteBitmap Error : " + e + " => " + url, e);
        } finally {
            // Closing again here covers paths where the body read or decode throws before the
            // explicit close; closing the response releases its connection.
            IOUtils.close(inputStream);
            IOUtils.close(response);
        }
        return null;
    }

    /**
     * Always decodes through the cached client, so a URL fetched earlier or prefetched can be
     * served from disk.
     */
    public static Bitmap getRemoteBitmap(String url) {
        return getRemoteBitmap(url, true, false);
    }

    /**
     * The map lives only in memory, so after a process restart a URL is fetched again, though the
     * disk cache may then answer it.
     */
    public static void cacheRemoteBitmap(String url) {
        if (!cachedFileMap.containsKey(url)) {
            // url 没下载过，则去下载，并缓存
            getRemoteBitmap(url, true, true);
        }
    }

    /**
     * Asynchronous GET on the cached client; the callback runs on an OkHttp worker thread, not the
     * main thread. Error codes: -1 transport or read failure, -2 body not decodable, 0 non-success
     * HTTP status, -3 failure while building or enqueueing the request.
     */
    public static void getRemoteBitmapAsync(String url, final boolean useCache, final IBitmapDownloadCallback callback) {
        Log.d(TAG, "OkHttpUtils getRemoteBitmapAsync => " + url + " useCache: " + useCache);
        try {
            OkHttpClient client = getCachedHttpClient();
            Request getRequest = new Request.Builder().url(url).build();

            // Taken before enqueue, so timecost includes time waiting in the dispatcher queue as
            // well as network and decode.
            final long startRequestTimeStamp = System.currentTimeMillis(); // 请求开始时间

            client.newCall(getRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync onFailure => " + e, e);
                    callback.onError(-1, String.valueOf(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful() && response.body() != null) {
                        Log.d(TAG, "OkHttpUtils getRemoteBitmapAsync Success.");
                        InputStream inputStream = null;
                        try {
                            inputStream = response.body().byteStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();

                            if (bitmap != null) {
                                long timecost = System.currentTimeMillis() - startRequestTimeStamp;
                                // fromCache is true when any part of the response came from the
                                // disk cache, including a conditional hit revalidated with the
                                // server.
                                callback.onSuccess(url, bitmap, response.cacheResponse() != null, timecost);
                            } else {
                                Log.d(TAG, "OkHttpUtils getRemoteBitmapAsync Decode Fail.");
                                callback.onError(-2, "read or decode fail");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync Error => " + e, e);
                            callback.onError(-1, String.valueOf(e));
                        } finally {
                            IOUtils.close(inputStream);
                            IOUtils.close(response);
                        }
                    } else {
                        // Closed before the callback so the connection is released even if onError
                        // throws.
                        IOUtils.close(response);
                        callback.onError(0, "http status error: " + response.code());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync Error => " + e, e);
            callback.onError(-3, String.valueOf(e));
        }
    }

    /**
     * Loads a URL into an ImageView; errors are only logged and the view is left as it was. The
     * bitmap is posted to the UI thread because the callback arrives on a worker thread, and it is
     * dropped if BaseUtils.isValidActivity rejects the activity.
     */
    public static void getRemoteBitmapAsync(final Activity activity, final ImageView imgView, final String url, final boolean useCache) {
        OkHttpUtils.getRemoteBitmapAsync(url, useCache, new IBitmapDownloadCallback() {
            @Override
            public void onSuccess(String url, final Bitmap bitmap, boolean fromCache, long timecost) {
                Log.d(TAG, "OkHttpUtils getRemoteBitmapAsync onSuccess in " + timecost + " ms fromCache : " + fromCache + " => " + url);
                if (bitmap != null && BaseUtils.isValidActivity(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                imgView.setImageBitmap(bitmap);
                            } catch (Exception e) {
                                Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync setImageBitmap Error : " + e, e);
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync callback on invalid context");
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.e(TAG, "OkHttpUtils getRemoteBitmapAsync Error => " + errorCode + " : " + msg);
            }
        });
    }

    /**
     * A null or empty list returns at once; otherwise one task is passed to App.execute and the
     * URLs are fetched one at a time in list order.
     */
    public static void preFetchFiles(final List<String> urlList) {
        if (urlList == null || urlList.isEmpty()) {
            return;
        }
        App.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (String url : urlList) {
                        long startFetchTime = System.currentTimeMillis();
                        // getRemoteBitmap catches its own errors, so one failing URL does not stop
                        // the rest of the list.
                        cacheRemoteBitmap(url);
                        Log.d(TAG, "OkHttpUtils preFetchFiles Finished timecost : " + (System.currentTimeMillis() - startFetchTime) + " ms => " + url);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "OkHttpUtils preFetchFiles Exception => " + e, e);
                }
            }
        });
    }

    /**
     * Blocking multipart upload on the uncached client. Parts from params come first, then the
     * file under field name "file" with a type from getMediaType. Returns the "url" field when the
     * JSON reply has ret equal to 0, and null for a missing or unreadable file, a non-success
     * status, any other ret or any exception.
     */
    public static String uploadFile(String uploadUrl, String filePath, Map<String, String> params) {
        String resultUrl = null;
        Response response = null;
        try {
            File uploadFile = new File(filePath);
            if (!uploadFile.exists() || !uploadFile.canRead()) {
                Log.e(TAG, "OkHttpUtils uploadFile Error, file not exists not can not read => " + filePath);
                return null;
            }
            MediaType mediaType = getMediaType(uploadFile);
            Log.d(TAG, "OkHttpUtils uploadFile MediaType => " + mediaType);
            MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // 添加额外的参数
            if (params != null && !params.isEmpty()) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    multipartBodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }
            multipartBodyBuilder.addFormDataPart("file", uploadFile.getName(), RequestBody.create(mediaType, uploadFile));
            Request postRequest = new Request.Builder().url(uploadUrl).post(multipartBodyBuilder.build()).build();
            response = getHttpClient().newCall(postRequest).execute();
            int responseStatus = response.code();
            if (response.isSuccessful() && response.body() != null) {
                String responseJson = response.body().string();
                Log.d(TAG, "OkHttpUtils uploadFile response data : " + responseJson);
                JSONObject jsonObject = new JSONObject(responseJson);
                // A reply without ret counts as failure because optInt falls back to -1; a reply
                // of {"ret":0} with no url gives an empty string, not null.
                if (jsonObject.optInt("ret", -1) == 0) {
                    resultUrl = jsonObject.optString("url");
                } else {
                    Log.e(TAG, "OkHttpUtils uploadFile Fail.");
                }
            } else {
                Log.e(TAG, "OkHttpUtils uploadFile Fail, response code => " + responseStatus);
            }
        } catch (Exception e) {
            Log.e(TAG, "OkHttpUtils uploadFile Error => " + e, e);
        } finally {
            IOUtils.close(response);
        }
        return resultUrl;
    }

    /**
     * For a file path the scheme is "file", so the type comes from the extension. An unknown
     * extension is sent as "application/octet-stream".
     */
    private static MediaType getMediaType(File file) {
        String type;
        Uri uri = Uri.parse(file.toURI().toString());
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver resolver = GameApplication.getInstance().getContentResolver();
            type = resolver.getType(uri);
        } else {
            // The extension is taken from the encoded URI string, so a file named a.PNG gives PNG,
            // lowercased before lookup.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return MediaType.parse(type != null ? type : "application/octet-stream");
    }

}
