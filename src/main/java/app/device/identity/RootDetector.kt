/*
 * Decides whether the device looks suspicious by comparing lowercased Build fields against tag
 * lists and decoded strings. isSuspiciousDevice checks the display id against the suspect tags,
 * then checks the fingerprint against the extended tags only if the display gave no match, then
 * ORs in the brand, model and build-type checks. Each check catches any Throwable and treats it as
 * no match. Any positive result is dropped when the app config reports debug mode.
 */
package app.device.identity

import android.os.Build
import android.text.TextUtils
import java.util.Locale
import strings.StringDecoder

object RootDetector {

    const val DEFAULT_FLAG = 0

    private val suspectTagsLazy = lazy {
        listOf<String>()
    }

    /**
     * Copies getSuspectTags into a new list on first access, so reading it also forces
     * suspectTagsLazy.
     */
    private val extendedTagsLazy = lazy {
        mutableListOf<String>().also { it.addAll(getSuspectTags()) }
    }

    /**
     * True when the display id, fingerprint, brand, model or build type match a blocked
     * value, unless the app runs in debug mode.
     */
    @JvmStatic
    fun isSuspiciousDevice(): Boolean {
        var suspicious = false

        try {
            val display = Build.DISPLAY
                .lowercase(Locale.getDefault())
            if (!TextUtils.isEmpty(display)) {
                suspectTagsLazy.value.forEach { tag ->
                    if (display.contains(tag)) suspicious = true
                }
            }
        } catch (e: Throwable) {
        }

        // Skipped once the display matched, since the result cannot change.
        if (!suspicious) {
            try {
                val fingerprint = Build.FINGERPRINT.lowercase(Locale.getDefault())
                if (!TextUtils.isEmpty(fingerprint)) {
                    extendedTagsLazy.value.forEach { tag ->
                        if (fingerprint.contains(tag)) suspicious = true
                    }
                }
            } catch (e: Throwable) {
            }
        }

        // Short-circuits left to right, so a display or fingerprint match skips the brand, model
        // and build-type checks.
        if (suspicious ||
            hasSuspiciousBrand() ||
            hasSuspiciousModel() ||
            hasSuspiciousBuildType()
        ) {
            // A flagged device in a debug build still falls through to false.
            if (!AppContextHolder.getInstance().config.isDebug) {
                return true
            }
        }

        return false
    }

    @JvmStatic
    fun hasSuspiciousBuildType(): Boolean {
        return try {
            val type = Build.TYPE.lowercase(Locale.getDefault())
            // True if the type contains the first decoded string or equals either of the other two
            // exactly.
            type.contains(StringDecoder.decode(byteArrayOf(), byteArrayOf())) ||
                    TextUtils.equals(StringDecoder.decode(byteArrayOf(), byteArrayOf()), type) ||
                    TextUtils.equals(StringDecoder.decode(byteArrayOf(), byteArrayOf()), type)
        } catch (e: Throwable) {
            false
        }
    }

    @JvmStatic
    fun getSuspectTags(): List<String> =
        suspectTagsLazy.value

    @JvmStatic
    fun hasSuspiciousModel(): Boolean {
        var found = false
        try {
            val model = Build.MODEL
                .lowercase(Locale.getDefault())
            if (!TextUtils.isEmpty(model)) {
                if (model.contains(StringDecoder.decode(byteArrayOf(), byteArrayOf()))) {
                    found = true
                }
            }
        } catch (e: Throwable) {
        }
        return found
    }

    @JvmStatic
    fun hasSuspiciousBrand(): Boolean {
        return try {
            val brand = Build.BRAND.lowercase(Locale.getDefault())
            // True if the brand contains one decoded string, or if PropertyReader's value for a
            // decoded key contains another.
            brand.contains(StringDecoder.decode(byteArrayOf(), byteArrayOf())) ||
                    PropertyReader.read(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
                        .contains(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
        } catch (e: Throwable) {
            false
        }
    }
}
