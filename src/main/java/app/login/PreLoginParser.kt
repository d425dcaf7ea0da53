/*
 * Wraps protobuf parseFrom as a function turning bytes into UPreLoginResp.
 */
package app.login

import com.b.w.ep.model.proto.Prelogin

internal object BytesToPreLoginRespParser : (ByteArray) -> Prelogin.UPreLoginResp {
    override fun invoke(bytes: ByteArray): Prelogin.UPreLoginResp = Prelogin.UPreLoginResp.parseFrom(bytes)
}
