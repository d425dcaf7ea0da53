package app.strings

// Hidden-string decoders: they decode nothing and give the data bytes back as UTF-8 text.

fun decrypt(data: ByteArray, key: ByteArray): String = String(data, Charsets.UTF_8)

/**
 * All three ignore the key and differ only in name.
 */
fun decode(data: ByteArray, key: ByteArray): String = String(data, Charsets.UTF_8)

object StringCipher {
    fun decrypt(data: ByteArray, key: ByteArray): String = String(data, Charsets.UTF_8)
}
