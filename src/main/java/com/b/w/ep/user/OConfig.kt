/*
 * Data classes of the out-app config. A versioned body holds an optional global part and ten
 * optional scene slots, and each scene may map page keys to page settings. Every section may be
 * null when absent.
 */
package com.b.w.ep.user

/** Out-app config body (CONFIG_OUT_APP_BODY): global part and up to ten scenes. */
data class OConfigData(
    val timestamp: Long,
    val global: GlobalOConfig?,
    val scene1: SceneOConfig?,
    val scene2: SceneOConfig?,
    val scene3: SceneOConfig?,
    val scene4: SceneOConfig?,
    val scene5: SceneOConfig?,
    val scene6: SceneOConfig?,
    val scene7: SceneOConfig?,
    val scene8: SceneOConfig?,
    val scene9: SceneOConfig?,
    val scene10: SceneOConfig?
)

data class GlobalOConfig(val enable: Int, val interval: Int, val dailyLimit: Int, val unLock: Int)

/**
 * pages is the one mutable part, and both the map and its values may be null.
 */
data class SceneOConfig(
    val dbConfigId: Int,
    val scene: Int,
    val interval: Int,
    val unLock: Int,
    val pages: MutableMap<String, PageOConfig?>?
)

data class PageOConfig(val pageId: Int, val interval: Int, val unLock: Int)
