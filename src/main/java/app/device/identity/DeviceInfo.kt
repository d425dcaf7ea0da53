/*
 * Gathers device facts for EP requests, taking the context and config from AppContextHolder, so
 * AppContextHolder.init must have run first. The identifier getters check the consent flag in
 * FlagStore and give an empty string or null without it. ROM name, ROM version and network type
 * are read without that check.
 */
package app.device.identity

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.b.w.ep.utils.getNetworkType
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import java.net.NetworkInterface

/** Device facts for the EP requests; identifiers only after privacy consent. */
object DeviceInfo {
    private val context: Context get() = AppContextHolder.getInstance().context

    fun canCollectData(): Boolean = FlagStore.hasPrivacyConsent()

    /**
     * Needs both consent and EPConfig.isPrivacyOAID; a null OAID from the library becomes an empty
     * string.
     */
    fun getOaid(): String =
        if (canCollectData() && AppContextHolder.getInstance().config.isPrivacyOAID) DeviceIdentifier.getOAID(context) ?: "" else ""

    fun getRomName(): String = PropertyReader.read("ro.build.display.id")

    fun getRomVersion(): String = PropertyReader.read("ro.build.version.incremental")

    /** Wi-Fi MAC address, when readable. */
    fun getMacAddress(): String? {
        if (!canCollectData()) return null
        // A missing wlan0 interface, a null address or any exception during the lookup gives null.
        val mac = try { NetworkInterface.getByName("wlan0")?.hardwareAddress } catch (e: Exception) { null } ?: return null
        // Each byte becomes two lower-case hex digits: bytes 0x02, 0x00, 0xAB give "02:00:ab".
        return mac.joinToString(":") { "%02x".format(it) }
    }

    fun getAndroidId(): String =
        if (canCollectData()) Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "" else ""

    /** IMEI: not readable by apps from Android 10 on. */
    @Suppress("DEPRECATION")
    fun getImei(): String? {
        // From API 29 on, null is returned without asking TelephonyManager.
        if (!canCollectData() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return null
        // Any exception from the service or the read gives null.
        return try { (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId } catch (e: Exception) { null }
    }

    fun getNetworkType(): Int = context.getNetworkType()

    fun getSimOperator(): String =
        if (canCollectData()) (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simOperator ?: "" else ""
}
