package codec

/** Hidden-string decoder: decodes nothing, gives the data bytes back as UTF-8 text. */
object StringDecoder {
    /**
     * The key is ignored, and malformed UTF-8 byte sequences come out as replacement characters.
     */
    fun decodeBase64(data: ByteArray, key: ByteArray): String = String(data, Charsets.UTF_8)
}
