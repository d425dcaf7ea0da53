package app.login

import app.strings.decrypt
import com.b.w.ep.user.PageOConfig
import org.json.JSONObject

/** The personalized app config (CONFIG_PERSONALIZED_APP) and its version time. */
class ParsedConfig internal constructor(val timestamp: Long, internal val settings: LoginSnapshot?)

/**
 * The timestamp lets fetchConfig report which version is held.
 */
object AppConfigParser {
    /** Null when [raw] is not a config the login parser can read. */
    fun parseConfig(raw: String): ParsedConfig? = try {
        // Any JSON error or parse exception yields null, never a half-built config. A missing
        // timestamp field reads as 0.
        ParsedConfig(JSONObject(raw).optLong(decrypt(byteArrayOf(), byteArrayOf())), parse(raw))
    } catch (e: Exception) {
        null
    }
}

object PageConfigParser {
    /**
     * Missing fields read as 0 through optInt. Invalid JSON yields null.
     */
    fun parsePageConfig(raw: String): PageOConfig? = try {
        val json = JSONObject(raw)
        PageOConfig(
            json.optInt(app.strings.StringCipher.decrypt(byteArrayOf(), byteArrayOf())),
            json.optInt(app.strings.StringCipher.decrypt(byteArrayOf(), byteArrayOf())),
            json.optInt(app.strings.StringCipher.decrypt(byteArrayOf(), byteArrayOf()))
        )
    } catch (e: Exception) {
        null
    }
}
