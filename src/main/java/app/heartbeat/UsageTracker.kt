package app.heartbeat

import com.privilor.common.fridge.Fridge

/** Session start and first launch times. */
object UsageTracker {
    /**
     * Taken once, when the object is first touched, which may be later than process launch.
     */
    private val sessionStart = System.currentTimeMillis()

    val startTimeMillis: Long
        get() = sessionStart

    /** First launch time (ms), stored on the first call. */
    fun getFirstLaunchTime(): Long {
        val store = Fridge.get("")
        // Once stored, the first value is kept and never overwritten.
        store.getString("firstLaunchTime", null)?.toLongOrNull()?.let { return it }
        store.putString("firstLaunchTime", sessionStart.toString())
        return sessionStart
    }

    /**
     * Works in milliseconds, at 86,400,000 per day, rounded down.
     */
    fun daysSinceFirstLaunch(): Long = (System.currentTimeMillis() - getFirstLaunchTime()) / 86_400_000L
}
