package identity

import app.device.identity.AppStorage

/**
 * Reads AppStorage on each call and keeps no copy of the id.
 */
object LogHelper {
    /** Local device id. */
    fun getLdid(): String = AppStorage.getDeviceId()
}
