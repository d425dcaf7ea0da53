package app.login

internal data class Stamp(val value: Int)
