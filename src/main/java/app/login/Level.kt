/*
 * Wraps a single Int as a distinct type for login data.
 */
package app.login

internal data class Level(val value: Int)
