/*
 * Source that TimedCache.getOrLoad calls to load a missing value.
 */
package app.device.identity

interface ValueSupplier<T> {
    fun get(): String
}
