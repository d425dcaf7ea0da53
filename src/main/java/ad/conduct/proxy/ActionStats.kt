/*
 * Turns ad actions and ad events into form POSTs to the ad action path on the EP host. Both public
 * methods put their arguments into a map under the parameter names, and post hands that map to
 * RequestParams.buildParams. It then queues a FormPostRequest whose answer goes to a new
 * ConductResponseListener.
 */
package ad.conduct.proxy

import app.network.FormPostRequest
import app.network.RequestParams
import com.b.w.ep.ad.ActionType

/** Signed form posts of ad actions and events to the EP backend. */
object ActionStats {
    /**
     * Host-relative, so NetworkSetup.resolve puts EPConfig.host in front of this port and path.
     */
    private const val ACTION_PATH = ":1443/v1/ad/action"

    /**
     * The enum goes out by its name: SHOW is sent as "SHOW".
     */
    fun reportAction(
        type: ActionType, id: String, gi: Int, tp: Int, ci: Int, bi: String,
        ri: Int, si: String, mi: Int, ri2: Int, ti: Long, zi: String
    ) = post(mapOf("type" to type.name, "id" to id, "gi" to gi, "tp" to tp, "ci" to ci, "bi" to bi,
        "ri" to ri, "si" to si, "mi" to mi, "ri2" to ri2, "ti" to ti, "zi" to zi))

    fun reportEvent(
        type: String, si: Int, gi: Int, uid: Int, cg: String, ct: Int, ua: String, ua2: Int, ip: Int, ts: String
    ) = post(mapOf("type" to type, "si" to si, "gi" to gi, "uid" to uid, "cg" to cg, "ct" to ct,
        "ua" to ua, "ua2" to ua2, "ip" to ip, "ts" to ts))

    /**
     * Each call builds and queues a fresh request.
     */
    private fun post(payload: Map<String, Any>) =
        FormPostRequest(ACTION_PATH, RequestParams.buildParams(payload), ConductResponseListener()).enqueue()
}
