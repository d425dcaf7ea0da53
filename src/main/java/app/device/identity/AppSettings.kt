package app.device.identity

import com.privilor.common.fridge.Fridge

/**
 * Pre-login results kept in the Fridge store. The stored keys keep their names: "installTime" holds
 * the session id, "oaid" the attribution and "flag" whether there is one.
 */
object AppSettings {
    /**
     * Every key here lives in the store opened with this same argument, which FlagStore and
     * UsageTracker also use.
     */
    private fun store() = Fridge.get("")

    /**
     * A missing or non-numeric value reads as 0, which callers take as "not set".
     */
    private fun getLong(key: String) = store().getString(key, null)?.toLongOrNull() ?: 0L

    /** Called on each successful pre-login; also stamps the login time (s). */
    fun setSid(sid: Long) {
        store().putString("installTime", sid.toString())
        // Login time is kept in seconds, unlike UsageTracker, which uses milliseconds.
        store().putString("lastLoginTime", (System.currentTimeMillis() / 1000).toString())
    }

    fun getSid(): Long = getLong("installTime")

    fun setRegisterTime(time: Long) = store().putString("registerTime", time.toString())

    fun getRegisterTime(): Long = getLong("registerTime")

    fun setAttribution(attribution: String) = store().putString("oaid", attribution)

    fun getAttribution(): String = store().getString("oaid", "") ?: ""

    /** Attributed user: the pre-login answered a non-empty attribution. */
    fun setAttributed(attributed: Boolean) = store().putString("flag", attributed.toString())

    /**
     * Only the stored text "true" (in any case) counts. A missing key reads as false.
     */
    fun isAttributed(): Boolean = store().getString("flag", null).toBoolean()

    fun setUserGroup(group: Int) = store().putString("userGroup", group.toString())

    fun setToken(token: String) = store().putString("token", token)

    fun getToken(): String? = store().getString("token", null)

    fun getLastLoginTime(): Long = getLong("lastLoginTime")

    fun daysSinceRegister(): Long {
        val atm = getRegisterTime()
        // Register time is in seconds, and 86400 s make a day, so 1.5 days gives 1. A value of 0
        // or less means unknown and yields 0.
        return if (atm <= 0) 0 else (System.currentTimeMillis() / 1000 - atm) / 86400
    }
}
