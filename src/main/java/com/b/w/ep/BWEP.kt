/*
 * Gives the host app its entry points, each a static method for Java callers. initialize must come
 * first. It stores the context and config, sets up storage and the event tracker, and posts the
 * InitCallback to the main thread. Privacy consent runs the pre-login through UserConductAdapter.
 */
package com.b.w.ep

import ad.conduct.proxy.AdConductProxy
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.device.identity.AppContextHolder
import app.device.identity.AppStorage
import app.device.identity.ProxyInvocationHandler
import app.login.RemoteConfigManager
import app.login.UserConductAdapter
import app.track.proxy.EmptyTrackConfig
import app.track.proxy.EventTrackerProxy
import app.track.proxy.TrackManager
import com.b.w.ep.ad.ActionType
import com.b.w.ep.info.IInfoGetter
import com.b.w.ep.model.proto.Cfg.CfgType
import com.b.w.ep.user.LoginCallback

/**
 * Static facade of the EP SDK: hands every call on to the SDK's own implementations.
 */
object BWEP {

    @JvmStatic
    fun initialize(context: Context, config: EPConfig, trackConfig: TrackConfig?, callback: InitCallback) {
        // Must come first: requests and DeviceInfo read the context and host from
        // AppContextHolder.
        AppContextHolder.init(context, config)
        AppStorage.initialize(context)
        // A null trackConfig is replaced by EmptyTrackConfig, so the tracker always gets an
        // instance.
        EventTrackerProxy.lazyProxy.value.init(context, trackConfig ?: EmptyTrackConfig())
        // The callback runs on a later main-looper turn, even when initialize itself runs on the
        // main thread.
        Handler(Looper.getMainLooper()).post { callback.onInitialized() }
    }

    @JvmStatic
    fun getInfoGetter(): IInfoGetter = ProxyInvocationHandler.getInfoGetter().value

    /** Privacy consent: pre-login, then (on success) the app config and the queued events. */
    @JvmStatic
    fun onAgreePrivacyAgreement(callback: LoginCallback) {
        // The wrapper adds steps after success only; on failure the caller is told and nothing
        // else runs.
        UserConductAdapter().agreedPrivacyAgreement(object : LoginCallback {
            override fun onLoginSuccess() {
                callback.onLoginSuccess()
                // Runs after the caller's onLoginSuccess, so the config fetch and the flush of
                // queued events follow the caller's own success handling.
                RemoteConfigManager.fetchConfig(CfgType.CONFIG_PERSONALIZED_APP)
                TrackManager.flushPendingEvents()
            }

            override fun onLoginFailed() = callback.onLoginFailed()
        })
    }

    @JvmStatic
    fun actionTrack(name: String, category: String, params: Map<String, Any>?) {
        // Sent with 0L as the third argument; a null params map is passed on as it is.
        EventTrackerProxy.lazyProxy.value.trackEvent(name, category, 0L, params)
    }

    @JvmStatic
    fun keyAdValue(keyType: Int, platformId: Int, placementId: String, ecpm: Int) {
        AdConductProxy.proxyHolder.keyAdValue(keyType, platformId, placementId, ecpm)
    }

    @JvmStatic
    fun adActiveRecord(
        actionType: ActionType, uuid: String, keyType: Int, type: Int, platformId: Int, placementId: String,
        mode: Int, topOnPlacementId: String, ecpm: Int, errorCode: Int, duration: Long, extra: String
    ) {
        AdConductProxy.proxyHolder.adActiveRecord(
            actionType, uuid, keyType, type, platformId, placementId, mode, topOnPlacementId, ecpm, errorCode, duration, extra
        )
    }
}
