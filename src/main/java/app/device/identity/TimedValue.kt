/*
 * A cache entry with a lifetime, plus a singleton marker object.
 */
package app.device.identity

/** A cached value; [expireMillis] 0 never expires. */
class TimedValue<T>(val value: T, private val createdAt: Long, private val expireMillis: Long) {
    /**
     * Created at 1000 with expireMillis 500, it is valid at 1499 and expired at 1500.
     */
    fun isValid(now: Long): Boolean = expireMillis <= 0 || now - createdAt < expireMillis
}

object SentinelHolder {
    object Sentinel

    fun getSentinel(): Sentinel = Sentinel
}
