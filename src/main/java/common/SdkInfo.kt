package common

/** EP SDK facts sent with each request. */
object SdkInfo {
    /**
     * A const is inlined into callers at compile time, so changing it means rebuilding them.
     */
    const val serviceCode = 1
}
