/*
 * Releases streams and HTTP connections without throwing. Both methods accept null and swallow any
 * failure, so they can be called from finally blocks.
 */
package com.obravan.sdk.common.utils;

import java.io.Closeable;
import java.net.HttpURLConnection;

public class IOUtils {

    /**
     * Quiet close; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Errors are dropped so a close in a finally block cannot hide the exception that got
            // there first.
            closeable.close();
        } catch (Exception ignored) {
            // ignore
        }
    }

    public static void disconnect(HttpURLConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.disconnect();
        } catch (Exception ignored) {
            // ignore
        }
    }
}
