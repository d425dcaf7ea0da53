/*
 * A window's four edges and a depth value.
 */
package app.login

internal data class WindowBounds(val left: Int, val top: Int, val right: Int, val bottom: Int, val depth: Int)
