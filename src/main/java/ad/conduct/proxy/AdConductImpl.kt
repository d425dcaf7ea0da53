/*
 * Implements IAdConduct. The two action-record calls and the event call go straight to
 * ActionStats. keyAdValue instead posts its four fields as a form request. The methods share no
 * state and need no call order. keyAdValue only queues its request, so its outcome reaches
 * ConductResponseListener later.
 */
package ad.conduct.proxy

import app.network.FormPostRequest
import app.network.RequestParams
import codec.StringDecoder
import com.b.w.ep.ad.ActionType
import com.b.w.ep.ad.IAdConduct

class AdConductImpl: IAdConduct {
    override fun adActiveRecord(
        type: ActionType,
        id: String,
        gi: Int,
        tp: Int,
        ci: Int,
        bi: String,
        ri: Int,
        si: String,
        mi: Int,
        ri2: Int,
        ti: Long,
        zi: String
    ) {
        // Arguments pass on in the order received, so this parameter order must match
        // reportAction's.
        ActionStats.reportAction(type, id, gi, tp, ci, bi, ri, si, mi, ri2, ti, zi)
    }

    override fun amRecord(
        type: String,
        si: Int,
        gi: Int,
        uid: Int,
        cg: String,
        ct: Int,
        ua: String,
        ua2: Int,
        ip: Int,
        ts: String
    ) {
        ActionStats.reportEvent(type, si, gi, uid, cg, ct, ua, ua2, ip, ts)
    }

    override fun feedsAdActiveRecord(
        type: ActionType,
        id: String,
        fi: Int,
        ai: Int,
        ti: Int,
        gi: String,
        ci: Int,
        si: String,
        gi2: Int,
        ri: Int,
        ti2: Long,
        zi: String
    ) {
        // Shares reportAction with adActiveRecord, so fi, ai and ti fill the slots that
        // adActiveRecord fills with gi, tp and ci.
        ActionStats.reportAction(type, id, fi, ai, ti, gi, ci, si, gi2, ri, ti2, zi)
    }

    override fun keyAdValue(
        id: Int,
        type: Int,
        sub: String,
        sub1: Int
    ) {
        // Values are boxed as Any. If two decoded keys are equal, the later put replaces the
        // earlier value.
        val payload = mutableMapOf<String, Any>().apply {
            put(StringDecoder.decodeBase64(byteArrayOf(), byteArrayOf()), id)
            put(StringDecoder.decodeBase64(byteArrayOf(), byteArrayOf()), type)
            put(StringDecoder.decodeBase64(byteArrayOf(), byteArrayOf()), sub)
            put(StringDecoder.decodeBase64(byteArrayOf(), byteArrayOf()), sub1)
        }
        val params = RequestParams.buildParams(payload)
        val request = FormPostRequest(
            StringDecoder.decodeBase64(byteArrayOf(), byteArrayOf()),
            params, ConductResponseListener()
        )
        // Returns without waiting for the server.
        request.enqueue()
    }
}
