package app.log

import java.net.URLEncoder
import java.nio.charset.Charset

object UrlEncoder {
    /** URL-encodes [value]; an empty or unknown charset name falls back to UTF-8. */
    fun encode(value: String, charset: String): String {
        val cs = try { Charset.forName(charset) } catch (e: Exception) { Charsets.UTF_8 }
        // Form-style encoding: a space becomes "+", not "%20".
        return URLEncoder.encode(value, cs.name())
    }
}
