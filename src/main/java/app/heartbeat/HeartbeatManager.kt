package app.heartbeat

/**
 * Counts from UsageTracker's start time, not from any login.
 */
object HeartbeatManager {
    /** Seconds since this session started. */
    fun getElapsedSeconds(): Long = (System.currentTimeMillis() - UsageTracker.startTimeMillis) / 1000
}
