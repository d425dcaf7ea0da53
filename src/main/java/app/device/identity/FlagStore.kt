package app.device.identity

import com.privilor.common.fridge.Fridge

/** Persisted EP flags: privacy consent and the switches the pre-login answers. */
object FlagStore {
    /**
     * Flags are only ever written as "true". Nothing here clears them.
     */
    private fun set(key: String) = Fridge.get("").putString(key, "true")

    /**
     * A missing key reads as false.
     */
    private fun isSet(key: String) = Fridge.get("").getString(key, null).toBoolean()

    fun onPrivacyConsent() = set("privacyConsent")

    fun hasPrivacyConsent(): Boolean = isSet("privacyConsent")

    /** Pre-login `pridtsw`: the user needs the real-name check. */
    fun setDanger() = set("danger")

    fun isDanger(): Boolean = isSet("danger")

    /** Pre-login `pribtsw`. */
    fun setLevelOne() = set("levelOne")
}
