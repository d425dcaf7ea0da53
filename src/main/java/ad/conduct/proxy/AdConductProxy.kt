/*
 * Lazily builds one shared IAdConduct proxy, guarded by a lock. Every call on that proxy passes
 * through invoke to a single AdConductImpl.
 */
package ad.conduct.proxy

import com.b.w.ep.ad.IAdConduct
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.LazyThreadSafetyMode

/**
 * Forwards every [IAdConduct] call through a dynamic proxy to [AdConductImpl].
 */
class AdConductProxy(conduct: AdConductImpl) : InvocationHandler {

    private val conduct: IAdConduct = conduct

    companion object {
        val proxyHolder by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            createProxy(
                AdConductProxy(
                    AdConductImpl()
                )
            ) as IAdConduct
        }

        /**
         * The proxy exposes only the interfaces that AdConductImpl's class declares directly.
         */
        private fun createProxy(proxy: AdConductProxy): Any {
            return Proxy.newProxyInstance(
                proxy.conduct.javaClass.classLoader,
                proxy.conduct.javaClass.interfaces, proxy
            )
        }
    }

    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any?>?): Any? {
        // A null args array, as with no-argument calls, becomes an empty array.
        return method?.invoke(conduct, *(args?: emptyArray()))
    }
}
