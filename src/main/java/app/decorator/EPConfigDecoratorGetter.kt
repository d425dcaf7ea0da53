package app.decorator

typealias EPConfigDecoratorGetter = app.device.identity.AppContextHolder
