/*
 * Handles the reply to a pre-login request. A zero code stores the session id, register time,
 * attribution, user group and token in AppSettings, sets the FlagStore flags the reply switches
 * on, records the elapsed time and reports success. A nonzero code or a network error records the
 * elapsed time with the message or error and reports failure. startTime must come from
 * SystemClock.elapsedRealtime, since every duration is measured against that clock.
 */
package app.login

import android.os.SystemClock
import app.device.identity.AppSettings
import app.device.identity.FlagStore
import app.log.AppLogger
import app.network.ResponseCallback
import app.strings.decode
import app.track.proxy.TrackManager
import com.android.volley.VolleyError
import com.b.w.ep.model.proto.Prelogin
import com.b.w.ep.user.LoginCallback

class LoginResponseListener(
	private val startTime: Long,
	private val callback: LoginCallback?
) : ResponseCallback {

	override fun onResponse(response: Any) {
		// Any response not of this type makes the cast throw.
		val preLoginResp = response as Prelogin.UPreLoginResp

		if (preLoginResp.code == 0) {
			AppLogger.checkDebugInfo(
				decode(byteArrayOf(), byteArrayOf()) + preLoginResp
			)

			val data = preLoginResp.data

			AppSettings.setSid(data.sid)

			AppSettings.setRegisterTime(data.atm)

			AppSettings.setAttribution(data.atrb)

			// A null or empty attribution string counts as not attributed.
			val isAttributed = !data.atrb.isNullOrEmpty()
			AppSettings.setAttributed(isAttributed)


			AppSettings.setUserGroup(data.ugs.number)

			AppSettings.setToken(data.ab)

			if (data.pridtsw) {
				FlagStore.setDanger()
			}

			if (data.pribtsw) {
				FlagStore.setLevelOne()
			}

			val endTime = SystemClock.elapsedRealtime()
			TrackManager.recordEvent(
				decode(byteArrayOf(), byteArrayOf()),
				decode(byteArrayOf(), byteArrayOf()),
				endTime - startTime,
				null
			)
			// With no callback, the outcome is only stored and tracked.
			callback?.onLoginSuccess()

		} else {
			AppLogger.logWarning(decode(byteArrayOf(), byteArrayOf()) + preLoginResp)

			val endTime = SystemClock.elapsedRealtime()
			TrackManager.recordEvent(
				decode(byteArrayOf(), byteArrayOf()),
				decode(byteArrayOf(), byteArrayOf()),
				endTime - startTime,
				mapOf(decode(byteArrayOf(), byteArrayOf()) to preLoginResp.msg)
			)
			callback?.onLoginFailed()
		}
	}

	override fun onErrorResponse(volleyError: VolleyError?) {
		AppLogger.checkDebugInfo(
			decode(byteArrayOf(), byteArrayOf()) + volleyError
		)

		val endTime = SystemClock.elapsedRealtime()
		TrackManager.recordEvent(
			decode(byteArrayOf(), byteArrayOf()),
			decode(byteArrayOf(), byteArrayOf()),
			endTime - startTime,
			mapOf(decode(byteArrayOf(), byteArrayOf()) to volleyError.toString())
		)
		callback?.onLoginFailed()
	}

}
