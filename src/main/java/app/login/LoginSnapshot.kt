/*
 * Groups a version number with typed login values in one record.
 */
package app.login

internal data class LoginSnapshot(
    val version: Int,
    val code: FeatureToggle,
    val level: Level,
    val window: IntHolder,
    val stamp: Stamp,
    val extra: IntPairList,
)
