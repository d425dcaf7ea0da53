/*
 * Keeps a device identifier and a WebView user agent in a Fridge store backed by MMKV, working out
 * each value once and saving it so later runs read it back. initialize creates MMKV in a directory
 * under the app's files dir and registers an MMKV-backed MMPopsicle with Fridge, which both
 * getters then look up through Fridge.get. The identifier is built lazily on the first getDeviceId
 * call and held in memory. The user agent is kept in a field after its first read.
 */
package app.device.identity

import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.privilor.common.fridge.Fridge
import com.privilor.common.fridge.MMPopsicle
import com.tencent.mmkv.MMKV
import java.util.Locale
import java.util.UUID

/**
 * Key-value storage backed by Fridge/MMKV.
 * Caches the WebView user agent and a device identifier.
 */
object AppStorage {

    private var initialized = false
    /**
     * Runs on the first getDeviceId call and is reused afterwards, with the default lazy mode
     * guarding that first run. A value already in the store wins over a new one, so the identifier
     * stays the same across restarts even when it was built from a random UUID.
     */
    private val deviceIdLazy = lazy {
        val fridgeKey =
            StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())
        val targetKey =
            StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())
        val fridge = Fridge.get(fridgeKey)
        val entry = if (!fridge.contains(targetKey)) {
            // Brand, model and OAID (or a random UUID when there is none) are encoded into the identifier.
            val oaid = DeviceInfo.getOaid().ifEmpty { UUID.randomUUID().toString() }
            val raw = "${Build.BRAND.lowercase(Locale.ROOT)}${Build.MODEL.lowercase(Locale.ROOT)}$oaid"
            // The stored and returned identifier is the encrypted form of raw, never raw itself.
            val encoded = app.log.CipherUtil.encrypt(raw)
            Fridge.get(fridgeKey).putString(targetKey, encoded)
            encoded
        } else {
            Fridge.get(fridgeKey).getString(targetKey, "")!!
        }
        entry
    }

    init {
        StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }

    private val userAgentKey =
        StringDecryptor.StringDecoder.decode(
            byteArrayOf(),
            byteArrayOf()
        )
    private var userAgent: String? = null

    @JvmStatic
    fun getUserAgent(): String {
        // Null and empty both trigger a reload, so an empty stored value is read from the store
        // again on every call.
        if (userAgent.isNullOrEmpty()) {
            val fridgeKey =
                StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf())
            val fridge = Fridge.get(fridgeKey)
            if (fridge.contains(userAgentKey)) {
                userAgent = Fridge.get(fridgeKey).getString(userAgentKey, "")
            } else {
                // A WebView is created only to read its default user agent and is then destroyed.
                // Saving the result lets later runs skip this step.
                val webView = WebView(AppContextHolder.getInstance().getContext())
                userAgent = webView.settings.userAgentString
                webView.destroy()
                Fridge.get(fridgeKey).putString(userAgentKey, userAgent)
            }
        }
        return userAgent!!
    }

    @JvmStatic
    fun getDeviceId(): String = deviceIdLazy.value

    @JvmStatic
    fun initialize(context: Context) {
        // Only the first call does any work; later calls return at once.
        if (!initialized) {
            initialized = true
            val filesDir = context.filesDir.absolutePath
            val mmkvDir = filesDir + StringDecryptor.StringDecoder.decode(
                byteArrayOf(),
                byteArrayOf()
            )
            MMKV.initialize(context, mmkvDir)
            val instance =
                MMKV.mmkvWithID(StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()), MMKV.MULTI_PROCESS_MODE)
            Fridge.stuff(
                StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()),
                MMPopsicle(instance)
            )
        }
    }
}
