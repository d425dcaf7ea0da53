package app.device.identity

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

/** Told of each changed media uri. */
interface MediaUriListener {
    fun onUri(uri: Uri?)
}

/** Passes media store changes to MediaObserver. */
class MediaChangeObserver(handler: Handler) : ContentObserver(handler) {
    /**
     * A null uri is forwarded as is. The handler passed in decides which thread this runs on.
     */
    override fun onChange(selfChange: Boolean, uri: Uri?) = MediaObserver.onUri(uri)
}

/** Screen capture marks set by MediaObserver. */
class EnvironmentChecker {
    /**
     * Volatile, so a mark set on the observer thread is seen by other threads. Marks are only ever
     * set, never cleared.
     */
    @Volatile var screenShotted = false
        private set
    @Volatile var screenRecorded = false
        private set

    fun markScreenShotted() { screenShotted = true }

    fun markScreenRecorded() { screenRecorded = true }

    companion object {
        /**
         * Built on first access and shared from then on.
         */
        val lazyInstance = lazy { EnvironmentChecker() }
    }
}
