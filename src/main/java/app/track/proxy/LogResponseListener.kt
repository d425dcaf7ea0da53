/*
 * Logs the reply to each tracked-event request sent by TrackManager. A successful reply is cast to
 * a JSONObject and written through AppLogger.checkDebugInfo, and a Volley failure goes to
 * AppLogger.logWarning. Both messages are built the same way: the value that the request's sorted
 * parameter map holds under one decoded key, followed by the reply or the error.
 */
package app.track.proxy

import app.log.AppLogger
import app.network.ResponseCallback
import com.android.volley.VolleyError
import java.util.SortedMap
import org.json.JSONObject

/**
 * 日志响应监听器
 */
class LogResponseListener(
    private val params: SortedMap<String, Any?>
) : ResponseCallback {
    
    /**
     * The reply is cast without a type check, so a null or non-JSONObject response makes the cast
     * throw before anything is logged.
     */
    override fun onResponse(response: Any?) {
        val jsonObj = response as JSONObject
        // The lookup uses the same encoded key that TrackManager uses for the event name entry, so
        // each log line names its event. If that key is absent, the lookup yields null and the
        // concatenation prints "null" instead of failing.
        AppLogger.checkDebugInfo(app.compat.StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + params[
            app.compat.StringDecryptor.StringDecoder.decode(
                byteArrayOf(
                    -49,
                    90,
                    -21,
                    33,
                    -48,
                    98,
                    -89
                ),
                byteArrayOf(
                    -92,
                    53,
                    -113,
                    77,
                    -71,
                    22,
                    -61,
                    -53
                )
            )
        ] + app.compat.StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + jsonObj)
    }
    
    override fun onErrorResponse(error: VolleyError) {
        // Builds the same parameter lookup as onResponse. The VolleyError is appended through its
        // toString, and the message is logged as a warning.
        AppLogger.logWarning(app.compat.StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + params[
            app.compat.StringDecryptor.StringDecoder.decode(
                byteArrayOf(
                    -49,
                    90,
                    -21,
                    33,
                    -48,
                    98,
                    -89
                ),
                byteArrayOf(
                    -92,
                    53,
                    -113,
                    77,
                    -71,
                    22,
                    -61,
                    -53
                )
            )
        ] + app.compat.StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + error)
    }
}
