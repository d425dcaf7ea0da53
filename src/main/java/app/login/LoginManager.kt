/*
 * Starts the EP pre-login. It builds a protobuf request from the common parameters and parses the
 * reply with BytesToPreLoginRespParser. The parsed reply goes to LoginResponseListener together
 * with the caller's callback.
 */
package app.login

import android.os.SystemClock
import app.network.NetworkSetup
import app.network.ProtoRequest
import app.network.RequestParams
import com.b.w.ep.model.proto.Prelogin
import com.b.w.ep.user.LoginCallback

object LoginManager {
    private const val PRE_LOGIN_PATH = ":1443/v1/user/prelogin"

    /** Proto POST of the common parameters; LoginResponseListener keeps the answer. */
    fun preLogin(callback: LoginCallback?, extra: Any?) {
        // The path is host-relative, and ProtoRequest resolves it against EPConfig.host when
        // constructed, so AppContextHolder.init must have run.
        val request = ProtoRequest(
            PRE_LOGIN_PATH,
            Prelogin.UPreLoginReq.newBuilder().setCommon(RequestParams.getCommonParams()).build(),
            BytesToPreLoginRespParser,
            LoginResponseListener(SystemClock.elapsedRealtime(), callback)
        )
        NetworkSetup.ensureInitialized()
        RequestParams.getRequestQueue().add(request)
    }
}
