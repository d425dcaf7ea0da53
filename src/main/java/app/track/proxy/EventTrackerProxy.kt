/*
 * Wraps a DefaultEventTracker in a dynamic proxy, so callers hold only its interfaces and each
 * call is routed through invoke to the delegate. lazyProxy builds the proxy once, under a lock, on
 * first access.
 */
package app.track.proxy

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class EventTrackerProxy(private val delegate: DefaultEventTracker) : InvocationHandler {

    // Forwards every call made on the proxy to the delegate tracker, rethrowing its own exception.
    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any? {
        try {
            // Null args, as for no-argument methods, become an empty array so the spread call
            // still works.
            return method?.invoke(delegate, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    companion object{

        val lazyProxy : Lazy<EventTracker> = lazy (LazyThreadSafetyMode.SYNCHRONIZED){
            val eventTrackerProxy = EventTrackerProxy(DefaultEventTracker())
            createProxy(eventTrackerProxy) as EventTracker
        }


        private fun createProxy(proxy: EventTrackerProxy): Any {
            return Proxy.newProxyInstance(
                proxy.delegate.javaClass.classLoader,
                proxy.delegate.javaClass.interfaces,
                proxy
            )
        }
    }
}
