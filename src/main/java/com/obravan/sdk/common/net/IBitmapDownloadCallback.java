package com.obravan.sdk.common.net;

import android.graphics.Bitmap;

/**
 * Result of an async bitmap download (called on an OkHttp worker thread).
 */
public interface IBitmapDownloadCallback {

    /**
     * Runs on an OkHttp worker thread, so hand the bitmap to the UI thread before showing it.
     */
    void onSuccess(String url, Bitmap bitmap, boolean fromCache, long timecost);

    /**
     * @param errorCode -1 IO error, -2 decode failure, 0 HTTP status error, -3 request not built
     */
    void onError(int errorCode, String msg);
}
