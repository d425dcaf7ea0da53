package ad.conduct.proxy

import app.log.AppLogger
import app.network.ResponseCallback
import com.android.volley.VolleyError
import org.json.JSONObject

class ConductResponseListener: ResponseCallback {
    override fun onResponse(result: Any?) {
        val response = result as JSONObject
    }

    override fun onErrorResponse(error: VolleyError?) {
        AppLogger.checkDebugInfo("$error")
    }
}
