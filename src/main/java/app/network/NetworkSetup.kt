package app.network

import app.device.identity.AppContextHolder

object NetworkSetup {
    /** Makes sure the request queue exists. */
    fun ensureInitialized() {
        // Called for its effect only; the returned queue is discarded.
        RequestParams.getRequestQueue()
    }

    /** A host-relative url (":port/path" or "/path") is put behind EPConfig.host. */
    internal fun resolve(url: String): String =
        if (url.startsWith(":") || url.startsWith("/")) AppContextHolder.getInstance().config.host + url else url
}
