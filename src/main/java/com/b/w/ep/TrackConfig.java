package com.b.w.ep;

import java.util.Map;

/** Extra parameters added to every tracked event (either may be null). */
public interface TrackConfig {
    /**
     * When BWEP.initialize gets a null TrackConfig, an empty config is used instead of this.
     */
    Map<String, Object> getTrackCommonParams();

    Map<String, Object> getTrackUserParams();
}
