package app.network

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import org.json.JSONObject
import java.util.SortedMap

/** Form POST of signed parameters; the reply is delivered as a JSONObject. */
class FormPostRequest(
    url: String,
    private val params: SortedMap<String, *>,
    private val callback: ResponseCallback
) : Request<JSONObject>(Request.Method.POST, NetworkSetup.resolve(url), Response.ErrorListener { callback.onErrorResponse(it) }) {

    init {
        // Never cached, so each post reaches the server.
        setShouldCache(false)
    }

    /** Queues the request; a url that is not http(s) is answered with an error and nothing is sent. */
    fun enqueue() {
        // The url was already resolved, so a relative path only fails here when EPConfig.host is
        // not http(s).
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // Reported at once on the caller's thread, not through the queue.
            callback.onErrorResponse(VolleyError("Not an http(s) url: $url"))
            return
        }
        NetworkSetup.ensureInitialized()
        RequestParams.getRequestQueue().add(this)
    }

    // Null values are dropped, and the rest are sent as toString, e.g. 12L becomes "12".
    override fun getParams(): Map<String, String> =
        params.entries.filter { it.value != null }.associate { it.key to it.value.toString() }

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> = try {
        // The reply must be UTF-8 JSON. Anything else reaches the error listener as a ParseError.
        Response.success(JSONObject(String(response.data, Charsets.UTF_8)), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: Exception) {
        Response.error(ParseError(e))
    }

    override fun deliverResponse(response: JSONObject) = callback.onResponse(response)
}
