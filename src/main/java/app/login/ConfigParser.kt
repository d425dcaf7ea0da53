/*
 * Turns a JSON text into an OConfigData, reading every key through decrypt. The top level supplies
 * a long timestamp, an optional object of four ints that becomes a GlobalOConfig, and ten nested
 * objects. Each nested object is serialised back to a string and handed to parse, and the results
 * fill the constructor in order.
 */
package app.login

import app.strings.decrypt
import com.b.w.ep.user.GlobalOConfig
import com.b.w.ep.user.OConfigData
import org.json.JSONObject

object ConfigParser {
    /**
     * Returns null for null or empty input. Malformed JSON makes the JSONObject constructor throw,
     * and nothing here catches it.
     */
    fun parseConfig(raw: String?): OConfigData? {
        if (raw == null || raw.isEmpty()) return null
        val jsonObject = JSONObject(raw)
        // optLong gives 0 when the key is missing, so a config without a timestamp reads as 0.
        val timestamp = jsonObject.optLong(decrypt(byteArrayOf(), byteArrayOf()))
        val globalJson = jsonObject.optJSONObject(decrypt(byteArrayOf(), byteArrayOf()))?.toString()
        var global: GlobalOConfig? = null
        // A missing or non-object entry gives a null string here, so global stays null.
        if (!globalJson.isNullOrEmpty()) {
            val gObj = JSONObject(globalJson)
            // optInt yields 0 for missing fields. Any exception from the constructor is swallowed,
            // leaving global null rather than failing the whole parse.
            try {
                global = GlobalOConfig(
                    gObj.optInt(decrypt(byteArrayOf(), byteArrayOf())),
                    gObj.optInt(decrypt(byteArrayOf(), byteArrayOf())),
                    gObj.optInt(decrypt(byteArrayOf(), byteArrayOf())),
                    gObj.optInt(decrypt(byteArrayOf(), byteArrayOf()))
                )
            } catch (e: Exception) {
                // ignore parsing error
            }
        }
        // Each section is either an object's JSON text or null when absent, and parse receives
        // that value as is. The argument order must match the OConfigData constructor, since all
        // ten sections go through the same call.
        return OConfigData(
            timestamp,
            global,
            parse(jsonObject.optJSONObject(decrypt(byteArrayOf(), byteArrayOf()))?.toString()),
            parse(jsonObject.optJSONObject(decrypt(byteArrayOf(), byteArrayOf()))?.toString()),
            parse(jsonObject.optJSONObject(decrypt(byteArrayOf(), byteArrayOf()))?.toString()),
            parse(jsonObject.optJSONObject(decrypt(byteArrayOf(), byteArrayOf()))?.toString()),
            parse(jsonObject.optJSONObject(decrypt(byteArrayOf(), byteArrayOf()))?.toString()),
            parse(jsonObject.optJSONObject(decrypt(byteArrayOf(), byteArrayOf()))?.toString()),
            parse(jsonObject.optJSONObject(decrypt(byteArrayOf(), byteArrayOf()))?.toString()),
            parse(jsonObject.optJSONObject(decrypt(byteArrayOf(), byteArrayOf()))?.toString()),
            parse(jsonObject.optJSONObject(decrypt(byteArrayOf(), byteArrayOf()))?.toString()),
            parse(jsonObject.optJSONObject(decrypt(byteArrayOf(), byteArrayOf()))?.toString())
        )
    }
}
