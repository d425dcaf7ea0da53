/*
 * Immutable wrapper holding one integer read from the login reply.
 */
package app.login

data class IntHolder(
	val value: Int
)
