/*
 * Builds user-behaviour events and either posts each one as a form request or keeps it on the
 * device while no sid is available. recordEvent and flushPendingEvents both do nothing unless the
 * remote app config exists, its settings version is 1 and its stamp value is 1. recordEvent merges
 * the config's user and common params with the caller's extras into a JSON label, then queues the
 * event locally when sid is 0 or sends it through sendBatch otherwise. flushPendingEvents needs a
 * nonzero sid; it reads the string set under PENDING_EVENTS_KEY, posts every entry, then removes
 * the key. LogResponseListener only logs each reply.
 */
package app.track.proxy

import app.device.identity.AppSettings
import app.heartbeat.UsageTracker
import app.log.AppLogger
import app.login.RemoteConfigManager
import app.network.FormPostRequest
import app.network.RequestParams
import com.b.w.ep.TrackConfig
import com.privilor.common.fridge.Fridge
import java.util.SortedMap
import org.json.JSONObject

/**
 * 用户行为事件跟踪器
 * 负责收集、存储和发送用户行为相关的事件数据
 */
object TrackManager {
    
    /**
     * This preference entry holds pending events as a set of JSON strings. recordEvent appends to
     * it, and flushPendingEvents reads it and then removes it.
     */
    private val PENDING_EVENTS_KEY =
        app.compat.StringDecryptor.StringDecoder.decode(byteArrayOf(45, -78, 64, -100, -63, -6, 125, 53, -21, -23, 0, 50, 66, -59, -69, 114, -83, 17, 67, 10, 41, -17, 48, 61, 10, -52, 76, -82, 72, -21, -40, 52, 111), byteArrayOf(-101, 0, 82, 64, 41, -95, 92, 118))
    
    /**
     * Starts as an EmptyTrackConfig until setConfig replaces it. recordEvent reads trackUserParams
     * and trackCommonParams from whatever config is current at call time, so a later setConfig
     * affects only events recorded afterwards.
     */
    private var config: TrackConfig = EmptyTrackConfig()
    
    /**
     * 设置配置
     */
    fun setConfig(config: TrackConfig) {
        // Replaces the previous config entirely instead of merging with it, so params missing from
        // the new config no longer reach events.
        this.config = config
    }
    
    /**
     * 记录用户行为事件
     */
    fun recordEvent(eventName: String, category: String, duration: Long, extras: Map<String, Any>?) {
        // This is the first gate: the app config and its settings must both exist, and
        // settings.version must equal exactly 1. Any other version, such as 2, or a missing config
        // drops the event without logging anything.
        val appConfig = RemoteConfigManager.getAppConfig()
        val loginSettings = appConfig?.settings
        if (appConfig == null || loginSettings == null || loginSettings.version != 1) {
            return
        }

        // This is the second gate. It reads the config again rather than reusing appConfig. The
        // stamp must be non-null with value 1, otherwise the event is dropped silently.
        val stamp = RemoteConfigManager.getAppConfig()?.settings?.stamp
        if (stamp == null || stamp.value != 1) {
            return
        }
        
        // The merge order settles conflicting keys: user params first, then common params, then
        // extras, with later maps overwriting earlier ones. For example, common k=1 and extras k=2
        // end as k=2.
        val params = mutableMapOf<String, Any>()
        config.trackUserParams?.let { params.putAll(it) }
        config.trackCommonParams?.let { params.putAll(it) }
        extras?.let { params.putAll(it) }
        
        // Every merged entry is copied into one JSON object. Its string form becomes the event
        // label whenever at least one param exists.
        val extraObj = JSONObject()
        params.forEach { (key, value) ->
            extraObj.put(key, value)
        }

        val sid = AppSettings.getSid()
        // sid 为 0 时先把事件暂存到本地，否则直接发送
        if (sid == 0L) {
            // Both times are cut to whole seconds by integer division, so 1700000000999 ms becomes
            // 1700000000. The label is an empty string only when user params, common params and
            // extras were all null or empty.
            val eventData = EventData(
                eventName,
                category,
                if (params.isEmpty()) "" else extraObj.toString(),
                UsageTracker.startTimeMillis / 1000,
                duration,
                System.currentTimeMillis() / 1000
            )

            // Before the event is stored, only its name is logged, through the debug-info channel.
            AppLogger.checkDebugInfo(
                app.compat.StringDecryptor.StringDecoder.decode(byteArrayOf(), byteArrayOf()) + eventData.name
            )

            // Opens the named local store whose pending set this event is appended to. The same
            // store name is opened again below for the write.
            val prefs = Fridge.get(
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        -42,
                        96,
                        -114,
                        -118,
                        -6,
                        98,
                        67,
                        -30,
                        -10,
                        54,
                        24,
                        -103,
                        -98,
                        -7,
                        55,
                        -112,
                        -101,
                        11,
                        21,
                        -86,
                        96,
                        68,
                        87,
                        11,
                        1,
                        -92,
                        -18,
                        26,
                        -34,
                        -91,
                        -125,
                        -3,
                        -41,
                        -5,
                        -60
                    ),
                    byteArrayOf(
                        116,
                        -7,
                        -38,
                        61,
                        -12,
                        18,
                        49,
                        -92,
                        58,
                        54,
                        -88,
                        63,
                        11,
                        117,
                        -76,
                        127,
                        82,
                        73,
                        -56,
                        68,
                        10,
                        11,
                        35,
                        51,
                        -95,
                        -120,
                        113,
                        -32,
                        -16,
                        -85,
                        -109,
                        -56,
                        -22
                    )
                )
            )
            // If nothing is stored yet, the empty linkedSetOf default comes back, so the first
            // queued event starts a fresh set.
            val existingSet =
                prefs.getStringSet(PENDING_EVENTS_KEY, linkedSetOf())
            // Serializes the event as a flat JSON object with six entries taken from eventData:
            // name, category, label, timestamp, duration and count.
            val eventJson = JSONObject().apply {
                put(
                    app.compat.StringDecryptor.StringDecoder.decode(
                        byteArrayOf(
                            40,
                            -109,
                            88,
                            -57
                        ),
                        byteArrayOf(
                            -52,
                            53,
                            14,
                            -74,
                            76,
                            51,
                            58,
                            -77
                        )
                    ), eventData.name
                )
                put(
                    app.compat.StringDecryptor.StringDecoder.decode(
                        byteArrayOf(
                            120,
                            60,
                            -4,
                            44,
                            -58,
                            -94,
                            7,
                            64
                        ),
                        byteArrayOf(
                            72,
                            93,
                            -119,
                            91,
                            -84,
                            -49,
                            115,
                            40
                        )
                    ), eventData.category
                )
                put(
                    app.compat.StringDecryptor.StringDecoder.decode(
                        byteArrayOf(
                            -34,
                            -8,
                            -11,
                            -16,
                            -66,
                            -40
                        ),
                        byteArrayOf(
                            -84,
                            -83,
                            -121,
                            -60,
                            -46,
                            -74,
                            -28,
                            -77
                        )
                    ), eventData.label
                )
                put(
                    app.compat.StringDecryptor.StringDecoder.decode(
                        byteArrayOf(
                            -48,
                            -67,
                            -47,
                            82,
                            -119,
                            61,
                            73,
                            -63,
                            -88
                        ),
                        byteArrayOf(
                            -67,
                            -48,
                            -66,
                            60,
                            -24,
                            83,
                            46,
                            -88
                        )
                    ), eventData.timestamp
                )
                put(
                    app.compat.StringDecryptor.StringDecoder.decode(
                        byteArrayOf(
                            -51,
                            91,
                            66,
                            -36,
                            37,
                            76,
                            82,
                            45,
                            -3
                        ),
                        byteArrayOf(
                            -94,
                            25,
                            40,
                            -70,
                            68,
                            33,
                            54,
                            70
                        )
                    ), eventData.duration
                )
                put(
                    app.compat.StringDecryptor.StringDecoder.decode(
                        byteArrayOf(
                            98,
                            122,
                            1,
                            -85,
                            75
                        ),
                        byteArrayOf(
                            14,
                            31,
                            100,
                            -61,
                            39,
                            69,
                            62,
                            -19
                        )
                    ), eventData.count
                )
            }
            // Entries are whole JSON strings held in a set. Two events equal in every field,
            // including their second-resolution times, therefore collapse into one entry.
            existingSet.add(eventJson.toString())
            // Writes the whole set back under PENDING_EVENTS_KEY. Each call while sid is 0 adds at
            // most one entry, and the set keeps growing until the key is removed.
            Fridge.get(
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        -42,
                        96,
                        -114,
                        -118,
                        -6,
                        98,
                        67,
                        -30,
                        -10,
                        54,
                        24,
                        -103,
                        -98,
                        -7,
                        55,
                        -112,
                        -101,
                        11,
                        21,
                        -86,
                        96,
                        68,
                        87,
                        11,
                        1,
                        -92,
                        -18,
                        26,
                        -34,
                        -91,
                        -125,
                        -3,
                        -41,
                        -5,
                        -60
                    ),
                    byteArrayOf(
                        116,
                        -7,
                        -38,
                        61,
                        -12,
                        18,
                        49,
                        -92,
                        58,
                        54,
                        -88,
                        63,
                        11,
                        117,
                        -76,
                        127,
                        82,
                        73,
                        -56,
                        68,
                        10,
                        11,
                        35,
                        51,
                        -95,
                        -120,
                        113,
                        -32,
                        -16,
                        -85,
                        -109,
                        -56,
                        -22
                    )
                )
            ).putStringSet(PENDING_EVENTS_KEY, existingSet)
        } else {
            // The direct path builds its own map, also named params but separate from the merged
            // one. It holds the event name, the category, the start time in seconds narrowed to
            // Int, the duration, and the label JSON or an empty string.
            val params = mutableMapOf<String, Any>(
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        -49,
                        90,
                        -21,
                        33,
                        -48,
                        98,
                        -89
                    ),
                    byteArrayOf(
                        -92,
                        53,
                        -113,
                        77,
                        -71,
                        22,
                        -61,
                        -53
                    )
                ) to eventName,
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        -126,
                        -126,
                        -82,
                        57,
                        94,
                        45,
                        113,
                        -18
                    ),
                    byteArrayOf(
                        -21,
                        -77,
                        -64,
                        93,
                        49,
                        96,
                        44,
                        -115
                    )
                ) to category,
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        -77,
                        -78,
                        -105,
                        52,
                        -43,
                        51,
                        11,
                        68,
                        -4,
                        -49,
                        -36,
                        115
                    ),
                    byteArrayOf(
                        -60,
                        -41,
                        -29,
                        72,
                        -85,
                        64,
                        48,
                        121,
                        -102,
                        -69,
                        -70,
                        -69
                    )
                ) to (UsageTracker.startTimeMillis / 1000).toInt(),
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        60,
                        -71,
                        114,
                        69,
                        -125,
                        -10
                    ),
                    byteArrayOf(
                        73,
                        -57,
                        7,
                        52,
                        -11,
                        -41,
                        -90,
                        -24
                    )
                ) to duration,
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        -77,
                        -78,
                        -105,
                        52,
                        -43,
                        51,
                        11,
                        -29,
                        82,
                        85,
                        89
                    ),
                    byteArrayOf(
                        -81,
                        -121,
                        -66,
                        84,
                        -75,
                        80,
                        117,
                        -122,
                        -58,
                        94,
                        58,
                        39
                    )
                ) to if (params.isEmpty()) "" else extraObj.toString()
            )
            // buildParams returns the SortedMap that sendBatch posts. LogResponseListener later
            // reads the same map to log the reply.
            sendBatch(RequestParams.buildParams(params))
        }
    }
    
    /**
     * 发送待处理的事件
     */
    fun flushPendingEvents() {
        // Applies the same two config gates as recordEvent, so flushing is off whenever recording
        // is off.
        val appConfig = RemoteConfigManager.getAppConfig()
        val loginSettings = appConfig?.settings
        if (appConfig == null || loginSettings == null || loginSettings.version != 1) {
            return
        }

        val stamp = RemoteConfigManager.getAppConfig()?.settings?.stamp
        if (stamp == null || stamp.value != 1) {
            return
        }
        
        val sid = AppSettings.getSid()
        // With no sid, nothing is sent and the stored set stays as it is for a later call.
        if (sid == 0L) return
        
        // Reads the pending set, getting an empty set when the entry is absent. In that case the
        // loop sends nothing and the remove below still runs.
        val eventSet =
            Fridge.get(
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        26,
                        104,
                        9,
                        -103,
                        -44,
                        -108,
                        -20,
                        -75,
                        -104,
                        -101,
                        52,
                        -16,
                        -36,
                        -72,
                        57,
                        -12,
                        13,
                        3,
                        3,
                        -6,
                        -33,
                        112,
                        21,
                        76,
                        18,
                        -82,
                        -1,
                        102,
                        34,
                        -45,
                        -63,
                        -123,
                        53,
                        19
                    ),
                    byteArrayOf(
                        109,
                        16,
                        108,
                        -52,
                        -83,
                        -15,
                        -127,
                        -41,
                        87,
                        99,
                        -31,
                        -46,
                        -39,
                        8,
                        24,
                        -49,
                        -32,
                        20,
                        32,
                        -44,
                        49,
                        68,
                        121,
                        44,
                        18,
                        -61,
                        23,
                        117,
                        25,
                        -87,
                        -118,
                        -84,
                        70
                    )
                )
            ).getStringSet(PENDING_EVENTS_KEY, linkedSetOf())
        // Each stored string is parsed back into EventData and posted as its own request, giving
        // one request per entry.
        eventSet.forEach { eventString ->
            val eventData = EventData.parse(eventString)
            // The request map for a stored event holds name, category, timestamp, duration and
            // label under decoded keys. Count is not in this map.
            val params = mapOf(
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        -49,
                        90,
                        -21,
                        33,
                        -48,
                        98,
                        -89
                    ),
                    byteArrayOf(
                        -92,
                        53,
                        -113,
                        77,
                        -71,
                        22,
                        -61,
                        -53
                    )
                ) to eventData.name,
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        -126,
                        -126,
                        -82,
                        57,
                        94,
                        45,
                        113,
                        -18
                    ),
                    byteArrayOf(
                        -21,
                        -77,
                        -64,
                        93,
                        49,
                        96,
                        44,
                        -115
                    )
                ) to eventData.category,
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        60,
                        -71,
                        114,
                        69,
                        -125,
                        -10
                    ),
                    byteArrayOf(
                        73,
                        -57,
                        7,
                        52,
                        -11,
                        -41,
                        -90,
                        -24
                    )
                ) to eventData.timestamp,
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        -49,
                        -76,
                        44,
                        -92,
                        -56
                    ),
                    byteArrayOf(
                        -82,
                        -119,
                        107,
                        -51,
                        -91,
                        -42,
                        -49,
                        -111
                    )
                ) to eventData.duration,
                app.compat.StringDecryptor.StringDecoder.decode(
                    byteArrayOf(
                        -26,
                        49,
                        60,
                        -123,
                        14
                    ),
                    byteArrayOf(
                        -127,
                        109,
                        85,
                        -26,
                        101,
                        38,
                        -81,
                        25
                    )
                ) to eventData.label
            )
            // Unlike the direct path in recordEvent, buildParams here also receives the stored
            // count as a second argument.
            val finalParams = RequestParams.buildParams(params, eventData.count)
            // Logs the complete parameter map of every flushed event before its request is queued.
            AppLogger.checkDebugInfo(app.compat.StringDecryptor.StringDecoder.decode(
                byteArrayOf(
                    -128,
                    -43,
                    -60,
                    115,
                    -48,
                    -41,
                    -83,
                    58,
                    -94,
                    -36,
                    -1,
                    -70,
                    -4,
                    -37
                ),
                byteArrayOf(
                    -5,
                    100,
                    -122,
                    79,
                    -72,
                    66,
                    78,
                    -2,
                    -99,
                    -88,
                    -100,
                    -83,
                    -90,
                    -126
                )
            ) + finalParams)
            // Only enqueues the request; the loop does not wait for a reply before moving to the
            // next entry.
            sendBatch(finalParams)
        }

        // The key is removed as soon as every entry has been queued, before any reply arrives. A
        // request that later fails is only logged by LogResponseListener, and its event is not
        // stored again.
        Fridge.get(
            app.compat.StringDecryptor.StringDecoder.decode(
                byteArrayOf(
                    26,
                    104,
                    9,
                    -103,
                    -44,
                    -108,
                    -20,
                    -75,
                    -104,
                    -101,
                    52,
                    -16,
                    -36,
                    -72,
                    57,
                    -12,
                    13,
                    3,
                    3,
                    -6,
                    -33,
                    112,
                    21,
                    76,
                    18,
                    -82,
                    -1,
                    102,
                    34,
                    -45,
                    -63,
                    -123,
                    53,
                    19
                ),
                byteArrayOf(
                    109,
                    16,
                    108,
                    -52,
                    -83,
                    -15,
                    -127,
                    -41,
                    87,
                    99,
                    -31,
                    -46,
                    -39,
                    8,
                    24,
                    -49,
                    -32,
                    20,
                    32,
                    -44,
                    49,
                    68,
                    121,
                    44,
                    18,
                    -61,
                    23,
                    117,
                    25,
                    -87,
                    -118,
                    -84,
                    70
                )
            )
        ).remove(PENDING_EVENTS_KEY)
    }
    
    /**
     * 发送单条事件请求
     */
    private fun sendBatch(params: SortedMap<String, Any?>) {
        // Posts params as a form to the decoded address given as the first argument and returns at
        // once after enqueue. The same map instance is handed to LogResponseListener, so the reply
        // is logged against the event's own parameters.
        FormPostRequest(
            app.compat.StringDecryptor.StringDecoder.decode(
                byteArrayOf(
                    122,
                    -107,
                    49,
                    -22,
                    -61,
                    -87,
                    -50,
                    -26,
                    -99,
                    3,
                    45,
                    74,
                    29,
                    62,
                    19,
                    -73,
                    -46,
                    -53,
                    -9,
                    -128
                ),
                byteArrayOf(
                    19,
                    -90,
                    93,
                    -126,
                    -20,
                    -16,
                    72,
                    -110,
                    -59,
                    107,
                    62,
                    77,
                    107,
                    2,
                    72,
                    -65,
                    -70,
                    60,
                    -24
                )
            ),
            params,
            LogResponseListener(params)
        ).enqueue()
    }
}
