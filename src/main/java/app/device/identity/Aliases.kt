package app.device.identity

typealias AppEnvironment = AppContextHolder
