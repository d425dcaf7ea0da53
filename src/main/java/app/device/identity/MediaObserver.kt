/*
 * Watches the device's external image and video collections in MediaStore and, when a change
 * arrives through onUri, reads the first row returned for the reported uri and may call
 * markScreenShotted or markScreenRecorded on EnvironmentChecker. register stores the
 * ContentResolver and attaches two MediaChangeObserver instances built on one shared handler
 * thread, and unregister detaches them and clears the resolver. The stored resolver is the shared
 * state: onUri does nothing while it is null, so register must run before any change is handled.
 * lastSeenTime is also shared across calls, so each file timestamp is acted on at most once.
 */
package app.device.identity

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import app.log.AppLogger

/**
 * Class witch used to register media observer.
 */

object MediaObserver : MediaUriListener {

    /**
     * Also serves as the registered flag: non-null only between register and unregister, and onUri
     * returns early while it is null.
     */
    private var _resolver: ContentResolver? = null

    /**
     * Only ever raised to a larger file timestamp, so it never drops below its start of 0; a match
     * whose timestamp is not strictly greater is ignored.
     */
    private var lastSeenTime = 0L

    private val keywords = arrayOf<String>()

    /**
     * Chosen by SDK level; onUri gives up silently unless every entry is granted.
     */
    private val requiredPermissions =
       if (Build.VERSION.SDK_INT >= 33) {
            arrayOf<String>()
        } else {
            arrayOf<String>()
        }

    /**
     * One thread backs the handler and both observers; init forces it at once.
     */
    private val handlerThread = lazy {
        HandlerThread(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()))
    }

    /**
     * Get worker thread
     * @return HandlerThread
     */
    @JvmStatic
    fun getWorkerThread(): HandlerThread = handlerThread.value

    /**
     * Relies on init having started the thread, since a HandlerThread has its looper only after
     * start.
     */
    private val handler = lazy {
        Handler(getWorkerThread().looper)
    }

    /**
     * Get thread handler
     * @return Handler
     */
    @JvmStatic
    fun getHandler(): Handler = handler.value

    /**
     * The image and video observers are separate instances, so each can be registered and
     * unregistered under its own collection uri.
     */
    private val imagesObserver = lazy {
        MediaChangeObserver(getHandler())
    }

    private val videosObserver =  lazy {
        MediaChangeObserver(getHandler())
    }

    // The worker thread is started as soon as the object is initialized.
    init {
        handlerThread.value.start()
    }

    /**
     * Method witch used to unregister media observer.
     */
    @JvmStatic
    fun unregister() {
        AppLogger.checkDebugWarning(
            StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())
        )
        // If register never ran or unregister already ran, nothing is detached; clearing the field
        // afterwards makes any later onUri call return early.
        _resolver?.run {
            unregisterContentObserver(videosObserver.value)
            unregisterContentObserver(imagesObserver.value)
        }
        _resolver = null
    }

    /**
     * Method witch used to register media observer
     * @param context - context to resolve contentProviders
     */
    @JvmStatic
    fun register(context: Context) {
        context.contentResolver?.run {
            AppLogger.logInfo(
                StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())
            )
            _resolver = this
            // notifyForDescendants is true, so changes to single item uris under each collection
            // are also reported.
            registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true,
                videosObserver.value)
            registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                imagesObserver.value)
        }
    }

    /**
     * Internal media observer used to detect files whose names contain some keywords.
     *
     * @param uri - uri witch used to invoke observing.
     */
    override fun onUri(uri: Uri?) {
        // A null uri is ignored.
        val targetUri = uri ?: return
        if (_resolver == null) return

        try {
            // checkSelfPermission exists only from API 23; below that the check is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requiredPermissions.forEach {
                    val permission = AppContextHolder.getInstance().context
                        .checkSelfPermission(it)
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        // This return leaves onUri itself, not just this forEach step, so one
                        // missing permission stops all handling.
                        return
                    }
                }
            }

            // Lowercased so the later contains tests ignore case; a uri without a path becomes an
            // empty string.
            val lowerPath = targetUri.path?.lowercase() ?: ""
            AppLogger.logInfo(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "$lowerPath" + StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + targetUri)

            // API 26 and later pass query arguments in a Bundle; older levels pass a sort order
            // string whose first part depends on the uri path.
            val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val bundle = Bundle().apply {
                    putInt(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()), 1)
                    putInt(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()), 1)
                }

                _resolver?.query(targetUri, null, bundle, null)
            } else {
                _resolver?.query(targetUri,
                    null, null, null, "${if (lowerPath.contains(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()))) StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) else StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())}${StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())}")
            }

            // Covers both a null cursor and an empty result; the close is needed because use below
            // is never reached on this path.
            if (cursor?.moveToFirst() != true) {
                AppLogger.logWarning(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()))
                cursor?.close()
                return
            }

            // use closes the cursor even when reading a column throws.
            cursor.use {
                val mediaType: String
                val filename: String
                val filePath: String
                val fileTimestamp: Long

                // This branch checks each column index: a missing column yields an empty name or
                // path, or a timestamp of 0.
                if (lowerPath.contains(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()))) {
                    mediaType = StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())
                    val nameColumnIndex =
                        it.getColumnIndex(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())).takeIf { it > -1 }
                    filename = nameColumnIndex?.let { idx -> it.getString(idx).lowercase() } ?: ""

                    val pathColumnIndex =
                        it.getColumnIndex(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())).takeIf { it > -1 }
                    filePath = pathColumnIndex?.let { idx -> it.getString(idx) } ?: ""

                    val timestampColumnIndex =
                        it.getColumnIndex(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())).takeIf { it > -1 }
                    fileTimestamp = timestampColumnIndex?.let { idx -> it.getLong(idx) } ?: 0L
                } else if (lowerPath.contains(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()))) {
                    mediaType = StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())
                    filename = it.getString(it.getColumnIndex(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())))
                        .lowercase()
                    filePath = it.getString(it.getColumnIndex(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())))
                    fileTimestamp = it.getLong(it.getColumnIndex(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())))
                } else {
                    // With a timestamp of 0 this case can never pass the check below, since
                    // lastSeenTime is never negative.
                    mediaType = StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())
                    filename = ""
                    filePath = ""
                    fileTimestamp = 0L
                }

                AppLogger.logInfo(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "$mediaType" + StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "$filename" + StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "$uri")
                AppLogger.logInfo(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "$mediaType" + StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "$filePath" + StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "$uri")
                AppLogger.logInfo(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "$mediaType" + StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "$fileTimestamp" + StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "$uri" + StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + "${System.currentTimeMillis()}")

                // The first keyword contained in the filename, with a newer timestamp, updates
                // lastSeenTime and ends the loop. Example: lastSeenTime 300 and a row stamped 500
                // triggers one mark and sets 500; a second report of the same row, still 500, is
                // skipped.
                for (keyword in keywords) {
                    if (filename.contains(keyword) && fileTimestamp > lastSeenTime) {
                        lastSeenTime = fileTimestamp
                        // mediaType holds whichever constant the branch above set, so the branch
                        // picked here follows from the uri path.
                        if (mediaType == StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())) {
                            AppLogger.logInfo(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()))
                            EnvironmentChecker.lazyInstance.value.markScreenShotted()
                        } else if (mediaType == StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())) {
                            AppLogger.logInfo(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()))
                            EnvironmentChecker.lazyInstance.value.markScreenRecorded()
                        } else {
                            AppLogger.logInfo(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()))
                        }
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, leaving lastSeenTime unchanged if it came
            // before the update.
            AppLogger.logWarning(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()))
        }
    }
}
