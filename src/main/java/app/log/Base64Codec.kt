/*
 * Decodes standard Base64 text with Android's default flags.
 */
package app.log

import android.util.Base64

object Base64Codec {
    fun decode(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)
}
