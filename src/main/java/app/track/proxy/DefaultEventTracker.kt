/*
 * Implements EventTracker by passing configuration and events straight to TrackManager.
 */
package app.track.proxy

import android.content.Context
import com.b.w.ep.TrackConfig

class DefaultEventTracker :EventTracker{
    override fun init(context: Context, config: TrackConfig?) {
        // A null config skips setConfig, so TrackManager keeps whatever config it already has.
        config?.also {
            TrackManager.setConfig(it)
        }
    }

    override fun trackEvent(name: String, category: String, timestamp: Long, params: Map<String, Any>?) {
        TrackManager.recordEvent(name,category,timestamp,params)
    }
}
