/*
 * Refreshes CustomLoginInfoGetter's cached login state when asked.
 */
package app.device.identity

import com.b.w.ep.info.CustomLoginInfoGetter
import com.b.w.ep.info.IInfoGetter

class DefaultInfoGetter : IInfoGetter {
    override fun loginInfoGetter() = CustomLoginInfoGetter.refresh()
}
