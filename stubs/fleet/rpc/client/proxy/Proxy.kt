// Stand-in for the larger product's RPC proxies: a proxy is a JDK dynamic proxy of the API
// interface whose every call, suspend ones included, goes through an invocation handler.
package fleet.rpc.client.proxy

import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import fleet.util.UID
import fleet.util.logging.KLoggers
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking

/** What a proxy calls: the service [serviceId] of API [descriptor] on [route]. */
data class ProxyClosure(val descriptor: RemoteApiDescriptor<*>, val route: UID, val serviceId: InstanceId)

/** Performs a proxy's calls: [method] with [args] on the service that the closure [C] names. */
fun interface InvocationHandlerFactory<C> {
  fun handler(closure: C): suspend (method: String, args: List<Any?>) -> Any?
}

private val logger = KLoggers.logger(ProxyClosure::class)

/** Each call runs in a span named after it and is logged at debug level. */
fun <C> InvocationHandlerFactory<C>.tracing(): InvocationHandlerFactory<C> {
  val source = this
  return InvocationHandlerFactory { closure ->
    val handler = source.handler(closure)
    val traced: suspend (String, List<Any?>) -> Any? = { method, args ->
      logger.debug { "rpc call $method on $closure" }
      spannedScope("rpc $method") { handler(method, args) }
    }
    traced
  }
}

interface ServiceProxy {
  fun <A : RemoteApi<*>> proxy(descriptor: RemoteApiDescriptor<A>, route: UID, serviceId: InstanceId): A
}

fun serviceProxy(handlerFactory: InvocationHandlerFactory<ProxyClosure>): ServiceProxy = object : ServiceProxy {
  override fun <A : RemoteApi<*>> proxy(descriptor: RemoteApiDescriptor<A>, route: UID, serviceId: InstanceId): A {
    val closure = ProxyClosure(descriptor, route, serviceId)
    val handler = handlerFactory.handler(closure)
    val api = descriptor.kClass.java
    return api.cast(java.lang.reflect.Proxy.newProxyInstance(api.classLoader, arrayOf(api)) { proxy, method, args ->
      invoke(closure, handler, proxy, method, args ?: emptyArray())
    })
  }
}

@Suppress("UNCHECKED_CAST")
private fun invoke(closure: ProxyClosure, handler: suspend (String, List<Any?>) -> Any?, proxy: Any, method: Method, args: Array<Any?>): Any? {
  if (method.declaringClass == Any::class.java) {
    return when (method.name) {
      "equals" -> proxy === args[0]
      "hashCode" -> System.identityHashCode(proxy)
      else -> "Proxy($closure)"
    }
  }
  val continuation = args.lastOrNull() as? Continuation<Any?>
  if (continuation != null) {
    val call: suspend () -> Any? = { handler(method.name, args.dropLast(1)) }
    return call.startCoroutineUninterceptedOrReturn(continuation)
  }
  if (Flow::class.java.isAssignableFrom(method.returnType)) {
    return flow { emitAll(handler(method.name, args.toList()) as Flow<Any?>) }
  }
  return runBlocking { handler(method.name, args.toList()) }
}

fun ServiceProxy.caching(): ServiceProxy {
  val source = this
  val proxies = ConcurrentHashMap<ProxyClosure, Any>()
  return object : ServiceProxy {
    @Suppress("UNCHECKED_CAST")
    override fun <A : RemoteApi<*>> proxy(descriptor: RemoteApiDescriptor<A>, route: UID, serviceId: InstanceId): A =
      proxies.getOrPut(ProxyClosure(descriptor, route, serviceId)) { source.proxy(descriptor, route, serviceId) } as A
  }
}

class ServiceProxyElement(val serviceProxy: ServiceProxy) : AbstractCoroutineContextElement(ServiceProxyElement) {
  companion object : CoroutineContext.Key<ServiceProxyElement>
}

fun ServiceProxy.asContextElement(): CoroutineContext.Element = ServiceProxyElement(this)
