/*
 * Turns a scene JSON string into a SceneOConfig with four integer fields and an optional map of
 * pages. Each page object is passed to PageConfigParser and stored under its name. Field names are
 * decrypted with StringCipher on each call.
 */
@file:JvmName("SceneConfigParser")

package app.login

import app.strings.StringCipher
import com.b.w.ep.user.PageOConfig
import com.b.w.ep.user.SceneOConfig
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun parse(jsonStr: String?): SceneOConfig? {
    if (jsonStr.isNullOrEmpty()) return null
    // Built outside the try, so malformed JSON throws JSONException to the caller rather than
    // returning null.
    val json = JSONObject(jsonStr)
    return try {
        // optInt gives 0 when the key is missing.
        val dbConfigId = json.optInt(StringCipher.decrypt(byteArrayOf(), byteArrayOf()))
        val scene = json.optInt(StringCipher.decrypt(byteArrayOf(), byteArrayOf()))
        val interval = json.optInt(StringCipher.decrypt(byteArrayOf(), byteArrayOf()))
        val unLock = json.optInt(StringCipher.decrypt(byteArrayOf(), byteArrayOf()))

        val pages: MutableMap<String, PageOConfig?>? = json.optJSONObject(StringCipher.decrypt(byteArrayOf(), byteArrayOf()))?.let { pagesJson ->
            mutableMapOf<String, PageOConfig?>().also { map ->
                pagesJson.names()?.let { names ->
                    if (names.length() > 0) {
                        for (i in 0 until names.length()) {
                            val pageName = names.optString(i)
                            // If an entry is not an object, this throws and the catch returns null
                            // for the whole config.
                            val pageJsonString = pagesJson.getJSONObject(names.optString(i)).toString()
                            map[pageName] = PageConfigParser.parsePageConfig(pageJsonString)
                        }
                    }
                }
            }
        }

        SceneOConfig(
            dbConfigId,
            scene,
            interval,
            unLock,
            pages
        )
    } catch (_: Exception) {
        null
    }
}
