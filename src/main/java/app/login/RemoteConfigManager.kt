/*
 * Keeps two server-driven configurations in memory and in Fridge storage, and refreshes them from
 * a server. Each one is loaded in this order: the in-memory cache, then a string stored under
 * "key_config_<n>", then a bundled asset. The asset is AES-decoded, Base64-decoded and written
 * back to storage. fetchConfig loads the local copy to send its timestamp, then queues a protobuf
 * request, and a successful reply goes through saveConfig, which overwrites both storage and
 * cache. The two caches are plain vars with no synchronisation.
 */
package app.login

import app.device.identity.AppContextHolder
import app.network.NetworkSetup
import app.network.ProtoRequest
import app.network.RequestParams
import app.network.ResponseCallback
import app.strings.decrypt
import app.log.AppLogger
import app.log.Base64Codec
import app.log.CipherUtil
import com.android.volley.VolleyError
import com.b.w.ep.model.proto.Cfg.CfgParams
import com.b.w.ep.model.proto.Cfg.CfgResp
import com.b.w.ep.model.proto.Cfg.CfgType
import com.b.w.ep.user.OConfigData
import com.privilor.common.fridge.Fridge
import java.io.BufferedReader
import java.io.InputStreamReader

object RemoteConfigManager {
    /**
     * Stays null when neither storage nor the asset yields text, so every call tries loading
     * again.
     */
    private var cachedAppConfig: ParsedConfig? = null
    private var cachedOConfigData: OConfigData? = null

    fun getAppConfig(): ParsedConfig? {
        if (cachedAppConfig == null) {
            // The format call produces "key_config_0".
            val value = Fridge.get("").getString(String.format("key_config_%s", 0), "")
            if (value.isNullOrEmpty()) {
                var decrypted = ""
                try {
                    val sb = StringBuilder()
                    val inputStream = AppContextHolder.getInstance().context.assets.open("")
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    while (true) {
                        val line = reader.readLine() ?: break
                        sb.append(line)
                    }
                    reader.close()
                    // Asset lines are joined without separators before decoding. Any failure
                    // (missing asset, bad key, bad data) leaves decrypted empty and the cache
                    // null.
                    decrypted = Base64Codec.decode(CipherUtil.decodeAES(sb.toString(), CipherUtil.keyProvider.getKey(""))).toString(Charsets.UTF_8)
                } catch (e: Exception) {
                }
                // Only a non-empty result is stored, so later calls read storage and skip the
                // asset.
                if (decrypted.isNotEmpty()) {
                    Fridge.get("").putString(String.format("key_config_%s", 0), decrypted)
                    cachedAppConfig = AppConfigParser.parseConfig(decrypted)
                }
            } else {
                cachedAppConfig = AppConfigParser.parseConfig(value)
            }
        }
        return cachedAppConfig
    }

    /**
     * The config type decides which local timestamp is sent. Types other than the two handled
     * below send 0.
     */
    fun fetchConfig(configType: CfgType) {
        val tmstamp: Long
        // Branches on ordinal, while saveConfig matches enum constants and stores by number, so
        // reordering CfgType changes which branch runs.
        when (configType.ordinal) {
            // Once the config has loaded, the second getAppConfig call returns the cached value.
            0 -> tmstamp = if (getAppConfig() != null) getAppConfig()!!.timestamp else 0L
            1 -> {
                // Repeats getAppConfig's load chain under "key_config_1". Here the AES key comes
                // from the versionCode as a string, so versionCode 42 calls getKey("42").
                if (cachedOConfigData == null) {
                    val value = Fridge.get("").getString(String.format("key_config_%s", 1), "")
                    if (value.isNullOrEmpty()) {
                        var decrypted = ""
                        try {
                            val sb = StringBuilder()
                            val inputStream = AppContextHolder.getInstance().context.assets.open("")
                            val reader = BufferedReader(InputStreamReader(inputStream))
                            while (true) {
                                val line = reader.readLine() ?: break
                                sb.append(line)
                            }
                            reader.close()
                            decrypted = Base64Codec.decode(CipherUtil.decodeAES(sb.toString(), CipherUtil.keyProvider.getKey(AppContextHolder.getInstance().context.packageManager.getPackageInfo(AppContextHolder.getInstance().context.packageName, 0).versionCode.toString()))).toString(Charsets.UTF_8)
                        } catch (e: Exception) {
                        }
                        if (decrypted.isNotEmpty()) {
                            Fridge.get("").putString(String.format("key_config_%s", 1), decrypted)
                            cachedOConfigData = ConfigParser.parseConfig(decrypted)
                        }
                    } else {
                        cachedOConfigData = ConfigParser.parseConfig(value)
                    }
                }
                // Sends 0 when nothing could be loaded.
                tmstamp = if (cachedOConfigData != null) cachedOConfigData!!.timestamp else 0L
            }
            else -> tmstamp = 0L
        }
        // The response bytes are parsed into CfgResp before onResponse receives them.
        val request = ProtoRequest(":1443/v1/app/cfg", CfgParams.newBuilder()
            .setCommon(RequestParams.getCommonParams())
            .setCtype(configType)
            .setTmstamp(tmstamp)
            .build(), { data -> CfgResp.parseFrom(data as ByteArray) }, object : ResponseCallback {
            override fun onResponse(data: Any?) {
                val resp = data as CfgResp
                // Saves only when code is 0 and cfg is non-empty. Otherwise code and msg are
                // logged and the cached data stays as it was.
                if (resp.code == 0 && resp.data.cfg.isNotEmpty()) {
                    AppLogger.checkDebugInfo(decrypt(byteArrayOf(), byteArrayOf()) + configType + decrypt(byteArrayOf(), byteArrayOf()) + resp.data)
                    saveConfig(configType, resp.data.cfg)
                } else {
                    AppLogger.logWarning(decrypt(byteArrayOf(), byteArrayOf()) + configType + decrypt(byteArrayOf(), byteArrayOf()) + resp.code + decrypt(byteArrayOf(), byteArrayOf()) + resp.msg)
                }
            }
            // Network errors are only logged, with no retry.
            override fun onErrorResponse(volleyError: VolleyError) {
                AppLogger.logWarning(decrypt(byteArrayOf(), byteArrayOf()) + configType + decrypt(byteArrayOf(), byteArrayOf()) + volleyError)
            }
        })
        // Setup must run before the shared request queue is used.
        NetworkSetup.ensureInitialized()
        RequestParams.getRequestQueue().add(request)
    }

    /**
     * An empty string returns early, so a stored config is never blanked.
     */
    fun saveConfig(configType: CfgType, configString: String) {
        if (configString.isEmpty()) return
        // The storage key uses the protobuf number, while fetchConfig's loaders use the fixed
        // indices 0 and 1.
        Fridge.get("").putString(String.format("key_config_%s", configType.number), configString)
        // Other types are stored but not cached or parsed.
        when (configType) {
            CfgType.CONFIG_PERSONALIZED_APP -> cachedAppConfig = AppConfigParser.parseConfig(configString)
            CfgType.CONFIG_OUT_APP_BODY -> cachedOConfigData = ConfigParser.parseConfig(configString)
            else -> {}
        }
    }
}
