/*
 * Builds the common parameters attached to network requests, in two forms: a protobuf CommonParams
 * message and a sorted map that carries a truncated signature. Both builders read the same
 * sources: app config and context, Build fields, AppSettings, UsageTracker and DeviceInfo. The map
 * form also adds timestamps and day counts that the message lacks. The map builder fills its fixed
 * keys, merges the caller's extras and then signs the sorted map, so signing has to come last. A
 * lazily created Volley queue is exposed for sending the requests.
 */
package app.network

import android.os.Build
import app.device.identity.AppContextHolder
import app.device.identity.AppSettings
import app.device.identity.DeviceInfo
import identity.LogHelper
import app.heartbeat.HeartbeatManager
import app.heartbeat.UsageTracker
import app.log.CipherUtil
import app.log.UrlEncoder
import common.SdkInfo
import common.StringDecoder
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.b.w.ep.model.proto.Common
import com.b.w.ep.utils.getNetworkType
import com.b.w.ep.utils.getVersionCode
import java.util.Locale
import java.util.SortedMap

object RequestParams {

    init {
        // The decoded values are not used here.
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
        StringDecoder.decode(byteArrayOf(), byteArrayOf())
    }

    /** 懒加载网络请求队列 */
    private val requestQueueLazy: RequestQueue by lazy {
        // The queue is created on the first getRequestQueue call using the holder's context, and
        // later calls reuse that same instance.
        Volley.newRequestQueue(AppContextHolder.instance.context)
    }

    fun getRequestQueue(): RequestQueue = requestQueueLazy

    /** 构建 Protobuf 通用请求公参 */
    fun getCommonParams(): Common.CommonParams {
        val builder = Common.CommonParams.newBuilder()
        // Falls back to the context's package name when config has no pkgName. Fpkgname always
        // uses the real package name, so the two differ only when config overrides it.
        builder.setPkgname(AppContextHolder.instance.config.pkgName
            ?: AppContextHolder.instance.context.packageName)
        builder.setFpkgname(AppContextHolder.instance.context.packageName)
        builder.setApkchn(AppContextHolder.instance.config.channel)
        builder.setOvcode(android.os.Build.VERSION.SDK_INT)
        builder.setAvcode(AppContextHolder.instance.context.getVersionCode())
        builder.setSvcode(SdkInfo.serviceCode)
        builder.setModel(android.os.Build.MODEL.lowercase(Locale.getDefault()))
        builder.setMaker(android.os.Build.BRAND.lowercase(Locale.getDefault()))
        builder.setLdid(LogHelper.getLdid())
        // The first-launch time is treated as milliseconds and converted to whole seconds, e.g.
        // 1700000000123 becomes 1700000000.
        builder.setLitm(UsageTracker.getFirstLaunchTime() / 1000)
        builder.setHid(AppSettings.getLastLoginTime())
        builder.setSid(AppSettings.getSid())
        builder.setAtm(AppSettings.getRegisterTime())
        builder.setAtrb(AppSettings.getAttribution())
        // OAID is set only on API 28 (P) and above and only when non-empty; otherwise the field
        // stays unset.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && DeviceInfo.getOaid().isNotEmpty()) {
            builder.setOaid(DeviceInfo.getOaid())
        }
        builder.setRomn(DeviceInfo.getRomName())
        builder.setRomver(DeviceInfo.getRomVersion())
        // MAC and IMEI are optional: a null result leaves the proto field unset instead of writing
        // an empty value.
        DeviceInfo.getMacAddress()?.let { builder.setMac(it) }
        builder.setAnid(DeviceInfo.getAndroidId())
        DeviceInfo.getImei()?.let { builder.setImei(it) }
        builder.setNtv(DeviceInfo.getNetworkType())
        // The connection type from the context is read only when DeviceInfo allows collection;
        // otherwise 0 is sent.
        builder.setCntv(if (DeviceInfo.canCollectData()) AppContextHolder.instance.context.getNetworkType() else 0)
        builder.setCc(DeviceInfo.getSimOperator())
        // The token goes into ab only when one is stored.
        AppSettings.getToken()?.let { builder.setAb(it) }
        return builder.build()
    }

    /**
     * 构建 Map 形式的通用参数，并附带签名。
     * @param extra 额外的业务参数
     * @param timestamp 请求时间戳（秒）
     */
    fun buildParams(
        extra: Map<String, Any?> = emptyMap(),
        timestamp: Long = System.currentTimeMillis() / 1000
    ): SortedMap<String, Any?> {
        // sortedMapOf returns a map ordered by key, which makes buildSignature's concatenation
        // order deterministic regardless of insertion order.
        val params = sortedMapOf<String, Any?>()
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] =
            AppContextHolder.instance.config.pkgName ?: AppContextHolder.instance.context.packageName
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] =
            AppContextHolder.instance.context.packageName
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppContextHolder.instance.config.channel
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = android.os.Build.VERSION.SDK_INT
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppContextHolder.instance.context.getVersionCode()
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = SdkInfo.serviceCode
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = android.os.Build.MODEL.lowercase(Locale.getDefault())
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = android.os.Build.BRAND.lowercase(Locale.getDefault())
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = LogHelper.getLdid()
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = UsageTracker.getFirstLaunchTime() / 1000
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = UsageTracker.startTimeMillis / 1000
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppSettings.daysSinceRegister()
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = UsageTracker.daysSinceFirstLaunch()
        // The caller may pass its own timestamp in seconds; by default it is the current time
        // truncated to seconds.
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = timestamp
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = HeartbeatManager.getElapsedSeconds()
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppSettings.getLastLoginTime()
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppSettings.getSid()
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppSettings.getRegisterTime()
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = AppSettings.getAttribution()
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = DeviceInfo.getRomName()
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = DeviceInfo.getRomVersion()
        // As in getCommonParams, absent MAC, OAID, IMEI and token values leave their keys out of
        // the map entirely.
        DeviceInfo.getMacAddress()?.let { params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = it }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DeviceInfo.getOaid().let { if (it.isNotEmpty()) params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = it }
        }
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = DeviceInfo.getAndroidId()
        DeviceInfo.getImei()?.let { params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = it }
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = DeviceInfo.getNetworkType()
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = if (DeviceInfo.canCollectData()) AppContextHolder.instance.context.getNetworkType() else 0
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = DeviceInfo.getSimOperator()
        AppSettings.getToken()?.let { params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = it }
        // Extras are merged after the fixed keys, so an extra with the same key overwrites the
        // built-in value. That overwritten value is also the one that gets signed.
        params.putAll(extra)
        // The signature covers every entry added so far, and only its first 15 characters are
        // kept. The signature entry is inserted afterwards, so it is not part of its own input. If
        // extra already holds that key, its value is hashed and then replaced.
        params[StringDecoder.decode(byteArrayOf(), byteArrayOf())] = buildSignature(params).substring(0, 15)
        return params
    }

    /** 对参数 Map 进行排序拼接后计算签名 */
    private fun buildSignature(params: SortedMap<String, Any?>): String {
        // The suffix is appended after all pairs, so it affects the hash but is never sent as a
        // parameter.
        val suffix = StringDecoder.decode(byteArrayOf(), byteArrayOf())
        val sb = StringBuilder()
        // Entries are visited in key order, and a null value is skipped entirely, key included.
        params.forEach { (key, value) ->
            if (value == null) return@forEach
            // Each value is stringified with toString and URL-encoded before joining, so numbers
            // and strings are hashed in their textual form.
            val encodedValue = UrlEncoder.encode(value.toString(), StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            // A separator is written only between pairs, never before the first, e.g. a=1 and b=2
            // give a=1, separator, b=2, then the suffix.
            if (sb.isNotEmpty()) sb.append(StringDecoder.decode(byteArrayOf(), byteArrayOf()))
            sb.append("$key=$encodedValue")
        }
        sb.append(suffix)
        // Returns the hash of the joined string, and buildParams truncates it.
        return CipherUtil.instance.md5(sb.toString())
    }
}
