/*
 * Blocking HTTP helpers built on HttpURLConnection: POST with a form or JSON body, GET, and a file
 * download with progress. The Map and JSONObject doPost overloads only build a body and content
 * type, then call the seven-argument doPost. doPost and doGet return the response text only on
 * HTTP 200, and null for any other status or exception. downloadFile returns the saved file's
 * absolute path or null. Android rejects network calls on the main thread, so callers need a
 * worker thread.
 */
package com.obravan.sdk.common.net;

import android.net.Uri;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.sdk.common.utils.FileUtils;
import com.obravan.sdk.common.utils.IOUtils;
import com.obravan.sdk.common.utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * 封装的 HttpUtils 辅助网络接口管理类
 */
public class HttpUtils {

    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded;charset=utf-8";
    public static final String CONTENT_TYPE_JSON = "application/json;charset=utf-8";

    private static final String TAG = "ENJOY_NETWORK";

    public static String doPost(final String url, final Map<String, String> params) {
        // Defaults are 5000 ms to connect, 10000 ms to read, and no "Connection: close" header.
        return doPost(url, 5000, 10000, false, params);
    }

    public static String doPost(final String url, final int connectTimeout,
                                final int readTimeout, final Map<String, String> params) {
        return doPost(url, connectTimeout, readTimeout, false, params);
    }

    public static String doPost(final String url, final int connectTimeout,
                                final int readTimeout, final boolean isClose,
                                final Map<String, String> params) {
        String contentType = null, postData = null;
        // A null or empty map sends a POST with no body and no Content-Type. Otherwise entries are
        // percent-encoded in the map's iteration order, e.g. {a="1 2", b="x&y"} becomes
        // "a=1%202&b=x%26y".
        if (params != null && !params.isEmpty()) {
            Uri.Builder builder = new Uri.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            postData = builder.build().getEncodedQuery();
            contentType = CONTENT_TYPE_FORM;
        }

        return doPost(url, connectTimeout, readTimeout, isClose, null, contentType, postData);
    }

    public static String doPost(final String url, final JSONObject params) {
        return doPost(url, 5000, 10000, false, params);
    }

    public static String doPost(final String url, final int connectTimeout,
                                final int readTimeout, final JSONObject params) {
        return doPost(url, connectTimeout, readTimeout, false, params);
    }

    public static String doPost(final String url, final int connectTimeout,
                                final int readTimeout, final boolean isClose,
                                final JSONObject params) {
        String contentType = null, postData = null;
        // A null object sends no body; an empty JSONObject still sends "{}" as JSON.
        if (params != null) {
            postData = params.toString();
            contentType = CONTENT_TYPE_JSON;
        }

        return doPost(url, connectTimeout, readTimeout, isClose, null, contentType, postData);
    }

    public static String doPost(final String url, final int connectTimeout,
                                final int readTimeout, final boolean isClose,
                                final Map<String, String> headers, final String contentType, final String postData) {
        String response = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try {
            long tsStart = System.currentTimeMillis();

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);

            connection.setRequestProperty("Accept-Charset", "utf-8");
            // isClose asks the server not to keep the connection alive for reuse.
            if (isClose) {
                connection.setRequestProperty("Connection", "close");
            }

            connection.setRequestMethod("POST");
            connection.setDoInput(true);

            if (StrUtils.isNotEmpty(contentType)) {
                connection.setRequestProperty("Content-Type", contentType);
            }

            // Entries with an empty key or value are skipped. These are set after Content-Type, so
            // a "Content-Type" entry overrides the given contentType.
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (!StrUtils.isNotEmpty(entry.getKey()) || !StrUtils.isNotEmpty(entry.getValue())) {
                        continue;
                    }

                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (StrUtils.isNotEmpty(postData)) {
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "HttpUtils POST Url  : " + url);
                    Log.d(TAG, "HttpUtils POST Data : " + postData);
                }

                // The length must be the UTF-8 byte count, not the character count: "é" is one
                // character but two bytes. Fixed-length mode streams the body without buffering it
                // and fails if fewer or more bytes are written.
                byte[] data = postData.getBytes("UTF-8");
                connection.setFixedLengthStreamingMode(data.length);
                connection.setDoOutput(true);

                output = connection.getOutputStream();
                output.write(data);
                output.flush();
                // Nulling the stream after the explicit close leaves the finally block's close for
                // the case where writing threw.
                output.close();
                output = null;
            }

            // When no body was written, this call is what actually sends the request.
            int statusCode = connection.getResponseCode();
            // Only 200 reads the body; 201, 204 and every other status return null, like a
            // failure.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                response = StrUtils.readFrom(connection.getInputStream());
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "HttpUtils POST Response in " + (System.currentTimeMillis() - tsStart)
                            + " ms : " + statusCode + " => " + url + " >> " + response);
                }
            } else if (App.IS_DEBUG_MODE) {
                Log.e(TAG, "HttpUtils POST Fail in " + (System.currentTimeMillis() - tsStart) +
                        " ms : " + statusCode + " => " + url);
            }
        } catch (Exception error) {
            if (App.IS_DEBUG_MODE) {
                Log.e(TAG, "HttpUtils POST Error Url  : " + url);
                Log.e(TAG, "HttpUtils POST Error Data : " + postData);
            }
            Log.e(TAG, "HttpUtils POST Error => " + error, error);
            response = null;
        } finally {
            IOUtils.close(output);
            IOUtils.disconnect(connection);
        }

        return response;
    }

    public static String doGet(final String url) {
        String result = null;
        HttpURLConnection connection = null;

        try {
            long tsStart = System.currentTimeMillis();

            connection = (HttpURLConnection) new URL(url).openConnection();
            // Headers and timeouts are fixed here (5000 ms connect, 10000 ms read). A non-200
            // status returns null without logging anything.
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)");
            connection.setRequestProperty("Content-type", "text/html");
            connection.setRequestProperty("Connection", "close");
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);

            int response = connection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                result = StrUtils.readFrom(connection.getInputStream());
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "HttpUtils doGet Response in " + (System.currentTimeMillis() - tsStart)
                            + " ms : " + response + " => " + url + " >> " + result);
                }
            }
        } catch (Exception error) {
            if (App.IS_DEBUG_MODE) {
                Log.e(TAG, "HttpUtils doGet Error Url  : " + url);
            }
            Log.e(TAG, "HttpUtils doGet error => " + error, error);
            result = null;
        } finally {
            IOUtils.disconnect(connection);
        }

        return result;
    }

    /**
     * 下载文件
     *
     * @param url          下载连接
     * @param saveFile     储存文件路径
     * @param listener     监听器
     * @return 下载文件的绝对路径，失败返回 null
     */
    public static String downloadFile(final String url, final String saveFile, final ProgressListener listener) {
        // Any existing file is removed first. The output file is opened before connecting, so a
        // failed connection leaves an empty file at saveFile.
        FileUtils.deleteFile(saveFile);

        BufferedInputStream bis = null;
        HttpURLConnection connection = null;
        FileOutputStream fos = null;

        try {
            File file = new File(saveFile);
            fos = new FileOutputStream(file);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            // 1000 * 60 * 30 = 1,800,000 ms, so a single read may stall up to 30 minutes before
            // failing.
            connection.setReadTimeout(1000 * 60 * 30);
            // HttpURLConnection returns -1 when the server sends no length, so the listener can
            // receive -1 as the total.
            long contentLength = connection.getContentLength();

            // The status code is not checked. For a status of 400 or above, getInputStream throws
            // and the method returns null; other statuses have their body saved as the file.
            bis = new BufferedInputStream(connection.getInputStream());

            byte[] buffer = new byte[8192];
            int length;
            long total = 0;

            while ((length = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
                total += length;
                // Called once per chunk of up to 8192 bytes, with the running total, so it can
                // fire many times for a large file.
                if (listener != null) {
                    listener.onDownloadProgress(total, contentLength);
                }
            }

            if (listener != null) {
                listener.onDownloadFinished();
            }

            Log.d(TAG, "HttpUtils downloadFile finished => " + file.getAbsolutePath() +
                    " [ " + total + " / " + contentLength + " ]");
            if (App.IS_DEBUG_MODE) {
                App.showToast("文件下载完成 : [ " + file.getAbsolutePath() + " ]", true);
            }

            return file.getAbsolutePath();
        } catch (Throwable t) {
            Log.e(TAG, "HttpUtils downloadFile error => " + url, t);
        } finally {
            IOUtils.close(bis);
            IOUtils.close(fos);
            IOUtils.disconnect(connection);
        }
        return null;
    }

}
