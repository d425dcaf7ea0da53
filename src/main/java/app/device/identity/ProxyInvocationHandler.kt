/*
 * Wraps a DefaultInfoGetter in a java.lang.reflect.Proxy so calls through the IInfoGetter
 * interface reach invoke, which forwards each one unchanged to the wrapped object. The companion
 * builds a single such proxy lazily under synchronized initialization and hands out the Lazy
 * itself.
 */
package app.device.identity

import com.b.w.ep.info.IInfoGetter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Dynamic proxy for IInfoGetter. Thread-safe lazy singleton via Proxy.newProxyInstance.
 */
class ProxyInvocationHandler(target: DefaultInfoGetter) : InvocationHandler {

    private val target: IInfoGetter = target

    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any?>?): Any? {
        // A null args array, which the proxy passes for methods without arguments, becomes an
        // empty array. Exceptions from the target come back wrapped in InvocationTargetException.
        return method?.invoke(target, *(args ?: emptyArray<Any?>()))
    }

    companion object {
        const val defaultValue = 0

        private val infoGetterLazy: Lazy<IInfoGetter> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            createProxy(ProxyInvocationHandler(DefaultInfoGetter())) as IInfoGetter
        }

        @JvmStatic
        fun getInfoGetter(): Lazy<IInfoGetter> = infoGetterLazy

        @JvmStatic
        fun createProxy(handler: ProxyInvocationHandler): Any {
            // The proxy implements only the interfaces that the target's class declares directly.
            return Proxy.newProxyInstance(
                handler.target.javaClass.classLoader,
                handler.target.javaClass.interfaces,
                handler
            )
        }
    }
}
