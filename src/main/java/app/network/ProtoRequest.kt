/*
 * A Volley request that POSTs a protobuf message and turns the reply bytes into any object through
 * the given parser. Volley calls getBody and getBodyContentType to send, then parseNetworkResponse
 * on a worker thread. Anything the parser throws becomes a ParseError and reaches
 * callback.onErrorResponse; a parsed object reaches callback.onResponse.
 */
package app.network

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.protobuf.MessageLite

/** POSTs a protobuf message; the reply bytes go through [parser] to the callback. */
class ProtoRequest(
    url: String,
    private val body: MessageLite,
    private val parser: (ByteArray) -> Any,
    private val callback: ResponseCallback
) : Request<Any>(Request.Method.POST, NetworkSetup.resolve(url), Response.ErrorListener { callback.onErrorResponse(it) }) {

    init {
        // Replies are never served from Volley's cache, so every send reaches the server.
        setShouldCache(false)
    }

    override fun getBodyContentType(): String = "application/x-protobuf"

    // The message is serialised anew each time Volley asks for the body.
    override fun getBody(): ByteArray = body.toByteArray()

    override fun parseNetworkResponse(response: NetworkResponse): Response<Any> = try {
        Response.success(parser(response.data), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: Exception) {
        Response.error(ParseError(e))
    }

    override fun deliverResponse(response: Any) = callback.onResponse(response)
}
