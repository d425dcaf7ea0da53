/*
 * Caches values by string key, stamping each with its store time and an expiry, and loads missing
 * or stale values from a ValueSupplier on demand. When the cache is not case-sensitive, keys are
 * lowercased before lookup and store. A positive cleanup interval starts a scheduled single-thread
 * executor at construction, which regularly drops invalid entries. Builder offers one-minute
 * cleanup and ten-minute expiry.
 */
package app.device.identity

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class TimedCache<T>(
    private val caseSensitive: Boolean = true,
    private val cleanupIntervalSeconds: Int = 0,
    private val expireMillis: Long = 0
) {

    private val entries = ConcurrentHashMap<String, TimedValue<T>>()
    private val clock: SentinelHolder.Sentinel = SentinelHolder.getSentinel()

    init {
        scheduleCleanup()
    }

    // Returns true when the key has no entry or its entry is no longer valid.
    fun isMissingOrExpired(key: String): Boolean {
        // Looks the key up exactly as given, without normalizeKey. Both a missing entry and an
        // invalid one give true.
        val entry = entries[key]
        return entry?.isValid(System.currentTimeMillis()) != true
    }

    @Suppress("UNCHECKED_CAST")
    fun getOrLoad(key: String, supplier: ValueSupplier<T>): T? {
        val normalizedKey = normalizeKey(key)
        var value: T? = entries[normalizedKey]?.let { if (it.isValid(System.currentTimeMillis())) it.value else null }
        if (value == null) {
            // A null result is returned but never stored, so the next call asks the supplier
            // again.
            value = supplier.get() as T?
            value?.let {
                if (expireMillis >= 0) {
                    entries[normalizeKey(key)] = TimedValue(it, System.currentTimeMillis(), expireMillis)
                }
            }
        }
        return value
    }

    fun removeExpired() {
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next().key
            if (isMissingOrExpired(key)) {
                // Removes through the iterator of ConcurrentHashMap's weakly consistent view, so
                // this can run while other threads read and write.
                iterator.remove()
            }
        }
    }

    private fun normalizeKey(key: String): String = if (caseSensitive) key else key.lowercase(Locale.getDefault())

    private fun scheduleCleanup() {
        if (cleanupIntervalSeconds > 0) {
            // Each cache with a positive interval starts its own executor. The first cleanup runs
            // one full interval after construction.
            val executor = Executors.newSingleThreadScheduledExecutor()
            executor?.scheduleAtFixedRate(
                { runCleanup() },
                cleanupIntervalSeconds.toLong(),
                cleanupIntervalSeconds.toLong(),
                TimeUnit.SECONDS
            )
        }
    }

    private fun runCleanup() {
        removeExpired()
    }

    class Builder {
        private var cleanupSeconds: Int = 0
        private var expireMillis: Long = 0

        fun cleanupEveryMinute() = apply { cleanupSeconds = 60 }

        fun expireAfterTenMinutes() = apply { expireMillis = 10 * 60 * 1000L }

        fun <T> build(): TimedCache<T> {
            // build always makes a case-sensitive cache. It gets either 0 or the values set by the
            // two methods, for example 60 seconds and 600000 milliseconds.
            if (cleanupSeconds < 0) cleanupSeconds = 0
            if (expireMillis < 0) expireMillis = 0
            return TimedCache(
                caseSensitive = true,
                cleanupIntervalSeconds = cleanupSeconds,
                expireMillis = expireMillis
            )
        }
    }
}
