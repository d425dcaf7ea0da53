/*
 * Two integers plus an integer list read from the login reply.
 */
package app.login

data class IntPairList(
	val firstValue: Int,
	val secondValue: Int,
	val items: List<Int>
)
