/*
 * Handles keyAdValue responses: successes are ignored and errors are logged as text.
 */
package ad.conduct.proxy

import app.log.AppLogger
import app.network.ResponseCallback
import com.android.volley.VolleyError

class ConductResponseListener: ResponseCallback {
    override fun onResponse(result: Any?) {
    }

    override fun onErrorResponse(error: VolleyError?) {
        AppLogger.checkDebugInfo("$error")
    }
}
