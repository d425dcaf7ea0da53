package app.log

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The constructor is private, so use instance.
 */
class CipherUtil private constructor() {

    /** Lower-case hex MD5 (32 chars) of the UTF-8 text. */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** The key derivation is hidden: the key is its seed. */
    object KeyProvider {
        /**
         * Returns the seed unchanged, so the seed text itself is the AES key and must be 16, 24 or
         * 32 UTF-8 bytes.
         */
        fun getKey(seed: String): String = seed
    }

    companion object {
        val instance = CipherUtil()
        val keyProvider = KeyProvider

        /** AES (ECB, PKCS5) decryption of Base64 [data] with the UTF-8 bytes of [key]. */
        fun decodeAES(data: String, key: String): String {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            // A key of any other length makes init throw InvalidKeyException.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES"))
            // A wrong key or bad input throws here, for example BadPaddingException, so callers
            // must catch.
            return String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8)
        }

        /** Encodes the text as URL-safe Base64 (one line). */
        fun encrypt(text: String): String =
            Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP or Base64.URL_SAFE)
    }
}
