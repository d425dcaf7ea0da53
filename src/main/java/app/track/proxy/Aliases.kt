package app.track.proxy

typealias TrackManager = EventTracker2
typealias DefaultTrackConfig = EmptyTrackConfig
