/*
 * Tracker contract: setup with an optional config, and event recording with category, timestamp
 * and optional parameters.
 */
package app.track.proxy

import android.content.Context
import com.b.w.ep.TrackConfig

interface EventTracker {
    fun init(context: Context, config: TrackConfig?)
    fun trackEvent(name: String, category: String, timestamp: Long, params: Map<String, Any>?)
}
