/*
 * Supplies a TrackConfig whose common and user parameter lookups both return null.
 */
package app.track.proxy

import com.b.w.ep.TrackConfig

class EmptyTrackConfig : TrackConfig {
    override fun getTrackCommonParams(): MutableMap<String, Any?>? {
        return null
    }

    override fun getTrackUserParams(): MutableMap<String, Any?>? {
        return null
    }
}
