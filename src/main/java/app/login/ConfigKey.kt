/*
 * Wraps an Int whose string form is a decrypted prefix, the value and a closing parenthesis.
 */
package app.login

import app.strings.decrypt

data class ConfigKey(private val value: Int) {
    override fun toString(): String = decrypt(byteArrayOf(), byteArrayOf()) + value + ")"
}
