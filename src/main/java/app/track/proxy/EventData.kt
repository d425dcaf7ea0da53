/*
 * Holds one pending event's fields and rebuilds an event from its stored JSON text, with each key
 * produced at runtime by StringDecoder.decode.
 */
package app.track.proxy

import app.compat.StringDecryptor.StringDecoder
import org.json.JSONObject

/**
 * Being a data class, equality, hashing and copy cover all six fields.
 */
data class EventData(
    val name: String,
    val category: String,
    val label: String,
    val timestamp: Long,
    val duration: Long,
    val count: Long
) {
    companion object {
        /** Reads a pending event as TrackManager.recordEvent stored it. */
        fun parse(json: String): EventData {
            // The JSONObject constructor throws JSONException when the text is not a JSON object,
            // and parse does not catch it.
            val o = JSONObject(json)
            // Arguments follow constructor order, three strings and then three longs. The opt
            // accessors return defaults for absent keys, so a missing field never throws.
            return EventData(
                o.optString(StringDecoder.decode(byteArrayOf(40, -109, 88, -57), byteArrayOf(-52, 53, 14, -74, 76, 51, 58, -77))),
                o.optString(StringDecoder.decode(byteArrayOf(120, 60, -4, 44, -58, -94, 7, 64), byteArrayOf(72, 93, -119, 91, -84, -49, 115, 40))),
                o.optString(StringDecoder.decode(byteArrayOf(-34, -8, -11, -16, -66, -40), byteArrayOf(-84, -83, -121, -60, -46, -74, -28, -77))),
                o.optLong(StringDecoder.decode(byteArrayOf(-48, -67, -47, 82, -119, 61, 73, -63, -88), byteArrayOf(-67, -48, -66, 60, -24, 83, 46, -88))),
                o.optLong(StringDecoder.decode(byteArrayOf(-51, 91, 66, -36, 37, 76, 82, 45, -3), byteArrayOf(-94, 25, 40, -70, 68, 33, 54, 70))),
                o.optLong(StringDecoder.decode(byteArrayOf(98, 122, 1, -85, 75), byteArrayOf(14, 31, 100, -61, 39, 69, 62, -19)))
            )
        }
    }
}
