package com.b.w.ep.info

import app.device.identity.AppSettings
import app.device.identity.FlagStore

/**
 * Login state as of the last IInfoGetter.loginInfoGetter() call.
 */
object CustomLoginInfoGetter {
    /**
     * Volatile, so readers see each field's latest refresh. The three fields are not updated
     * together atomically, so a reader can see a mix of old and new values.
     */
    @Volatile private var attributed = false
    @Volatile private var sid = 0L
    @Volatile private var danger = false

    /**
     * Until this first runs, readers get false, 0 and false.
     */
    internal fun refresh() {
        attributed = AppSettings.isAttributed()
        sid = AppSettings.getSid()
        danger = FlagStore.isDanger()
    }

    /** Pre-login answered a non-empty attribution. */
    @JvmStatic
    fun isAttributed(): Boolean = attributed

    /** Session id from the pre-login (0 when none yet). */
    @JvmStatic
    fun getSId(): Long = sid

    @JvmStatic
    fun isDanger(): Boolean = danger
}
