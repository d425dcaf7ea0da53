/*
 * Callback for a download: repeated progress with raw and formatted speed and time left, then a
 * success with path and size, or a failure code.
 */
package com.obravan.sdk.common.net;

public interface IDownloadCallback {

    void onProgress(final long fileSize, final long currentProgress,
                    final long speed, final String speedLabel,
                    final int timeLeft, final String timeLeftLabel);

    void onSuccess(final String filePath, final long fileSize);

    void onFail(final int code);

}
