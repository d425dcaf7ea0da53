package app.device.identity

/** Reads an Android system property ("" when unknown). */
object PropertyReader {
    /**
     * Uses reflection because SystemProperties is not public SDK API. Any failure or non-string
     * result gives "".
     */
    fun read(key: String): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as? String ?: ""
    } catch (e: Exception) {
        ""
    }
}
