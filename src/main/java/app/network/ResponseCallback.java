package app.network;

import com.android.volley.VolleyError;

/** Answer of an EP request, delivered on the main thread. */
public interface ResponseCallback {
    /**
     * The type depends on the request: a JSONObject for FormPostRequest, or the parser's result
     * for ProtoRequest.
     */
    void onResponse(Object response);

    void onErrorResponse(VolleyError error);
}
