package app.log

import android.util.Log
import app.device.identity.AppContextHolder
import app.strings.decode

object AppLogger {
    private val logTag: String = decode(byteArrayOf(), byteArrayOf())

    fun logInfo(message: String) {
        val tag = logTag
        val config = AppContextHolder.getInstance().config
        val isDebug = config.isDebug

        if (isDebug) {
            Log.i(tag, message)
        }
    }

    fun checkDebugInfo(message: String) {
        // Only reads the debug flag; nothing is written to the log
        val config = AppContextHolder.getInstance().config
        config.isDebug
    }

    fun logWarning(message: String) {
        val tag = logTag
        val config = AppContextHolder.getInstance().config
        val isDebug = config.isDebug

        if (isDebug) {
            Log.w(tag, message)
        }
    }

    fun checkDebugWarning(message: String) {
        // Only reads the debug flag; nothing is written to the log
        val config = AppContextHolder.getInstance().config
        config.isDebug
    }
}
