package app.compat

object StringDecryptor {
    /** Hidden-string decoder: decodes nothing, gives the data bytes back as UTF-8 text. */
    object StringDecoder {
        /**
         * The key is never read, so only the data bytes shape the result.
         */
        fun decode(data: ByteArray, key: ByteArray): String = String(data, Charsets.UTF_8)
    }
}
