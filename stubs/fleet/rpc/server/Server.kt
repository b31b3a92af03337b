// Stand-in for the larger product's RPC server, in process: routes served by service locators,
// a dispatcher that sends each call to what a route's locator resolves, and the live connections.
package fleet.rpc.server

import fleet.api.UserId
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.IRpcClient
import fleet.rpc.client.RequestInterceptor
import fleet.rpc.core.InstanceId
import fleet.util.UID
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspend
import kotlin.reflect.jvm.jvmErasure

/** One call: [method] of service [serviceId] on [route]; [caller] is the client connection making it, if any. */
data class RpcRequest(
  val route: UID,
  val serviceId: InstanceId,
  val method: String,
  val args: List<Any?>,
  val caller: ActiveConnections.Update.Connected? = null,
  /** The database version the caller had seen when it sent the call. */
  val causality: Long? = null,
)

/** The implementation a locator resolves a service id to; [calleeScope]'s context is where calls run. */
class ServiceImplementation(val remoteApiDescriptor: RemoteApiDescriptor<*>, val impl: Any, val calleeScope: CoroutineScope) {
  /** The API method [name] taking [arity] arguments (a suspend method's continuation not counted). */
  fun function(name: String, arity: Int): KFunction<*>? = candidates(name, arity).firstOrNull()

  private fun candidates(name: String, arity: Int): List<KFunction<*>> =
    functions.getOrPut(Triple(remoteApiDescriptor, name, arity)) {
      remoteApiDescriptor.kClass.members.filterIsInstance<KFunction<*>>().filter { it.name == name && it.parameters.size == arity + 1 }
    }

  suspend fun call(method: String, args: List<Any?>): Any? {
    val fn = candidates(method, args.size).firstOrNull { f ->
      f.parameters.drop(1).zip(args).all { (p, a) -> a == null || p.type.jvmErasure.isInstance(a) }
    } ?: error("${remoteApiDescriptor.apiFqn} has no method $method taking $args")
    val context = calleeScope.coroutineContext.minusKey(Job)
    val result = withContext(context) {
      try {
        fn.callSuspend(impl, *args.toTypedArray())
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    return if (result is Flow<*>) result.flowOn(context) else result
  }

  private companion object {
    val functions = ConcurrentHashMap<Triple<RemoteApiDescriptor<*>, String, Int>, List<KFunction<*>>>()
  }
}

fun interface RpcServiceLocator {
  fun resolve(serviceId: InstanceId): ServiceImplementation?
}

/** Runs around each call of a served route; [next] runs the call itself. */
interface RpcExecutorMiddleware {
  suspend fun execute(request: RpcRequest, next: suspend (RpcRequest) -> Any?): Any?

  object None : RpcExecutorMiddleware {
    override suspend fun execute(request: RpcRequest, next: suspend (RpcRequest) -> Any?): Any? = next(request)
  }
}

/** [this] runs first, then [other], then the call. */
operator fun RpcExecutorMiddleware.plus(other: RpcExecutorMiddleware): RpcExecutorMiddleware {
  val first = this
  return object : RpcExecutorMiddleware {
    override suspend fun execute(request: RpcRequest, next: suspend (RpcRequest) -> Any?): Any? =
      first.execute(request) { r -> other.execute(r, next) }
  }
}

interface RequestDispatcher {
  /** Serves [route] with [locator] until the returned handle is closed. */
  fun serve(route: UID, locator: RpcServiceLocator, middleware: RpcExecutorMiddleware): AutoCloseable

  suspend fun dispatch(request: RpcRequest): Any?
}

class ServerRequestDispatcher(val activeConnections: ActiveConnections) : RequestDispatcher {
  private class Served(val locator: RpcServiceLocator, val middleware: RpcExecutorMiddleware)

  private val routes = ConcurrentHashMap<UID, Served>()

  override fun serve(route: UID, locator: RpcServiceLocator, middleware: RpcExecutorMiddleware): AutoCloseable {
    val served = Served(locator, middleware)
    check(routes.putIfAbsent(route, served) == null) { "Route $route is already served" }
    return AutoCloseable { routes.remove(route, served) }
  }

  fun isServed(route: UID): Boolean = routes.containsKey(route)

  fun resolve(route: UID, serviceId: InstanceId): ServiceImplementation? = routes[route]?.locator?.resolve(serviceId)

  override suspend fun dispatch(request: RpcRequest): Any? {
    val served = routes[request.route] ?: error("Route ${request.route} is not served")
    return served.middleware.execute(request) { r ->
      val implementation = served.locator.resolve(r.serviceId) ?: error("No service ${r.serviceId} on route ${r.route}")
      implementation.call(r.method, r.args)
    }
  }
}

/** Serves [route] through [dispatcher] with [locator] until cancelled. */
suspend fun serveRpc(dispatcher: RequestDispatcher,
                     route: UID,
                     locator: RpcServiceLocator,
                     middleware: RpcExecutorMiddleware): Nothing {
  val registration = dispatcher.serve(route, locator, middleware)
  try {
    awaitCancellation()
  }
  finally {
    registration.close()
  }
}

enum class EndpointKind { Client, Provider }

/**
 * The peers connected to the server. A Provider serves its own services on [Update.route]; a Client
 * calls (its route is its own socket id). A collector of [updates] first gets a Connected for every
 * peer already connected, then every change in order.
 */
class ActiveConnections {
  sealed class Update {
    data class Connected(val socketId: UID,
                         val kind: EndpointKind,
                         val route: UID,
                         val user: UserId? = null,
                         val userName: String? = null) : Update()

    data class Disconnected(val socketId: UID, val kind: EndpointKind, val route: UID) : Update()
  }

  private val current = LinkedHashMap<UID, Update.Connected>()
  private val subscribers = ArrayList<SendChannel<Update>>()

  val updates: Flow<Update> = flow {
    val channel = Channel<Update>(Channel.UNLIMITED)
    synchronized(this@ActiveConnections) {
      current.values.forEach { channel.trySend(it) }
      subscribers.add(channel)
    }
    try {
      for (update in channel) emit(update)
    }
    finally {
      synchronized(this@ActiveConnections) { subscribers.remove(channel) }
    }
  }

  private fun publish(update: Update) = synchronized(this) {
    when (update) {
      is Update.Connected -> current[update.socketId] = update
      is Update.Disconnected -> current.remove(update.socketId)
    }
    subscribers.forEach { it.trySend(update) }
  }

  /** Runs [body] while the peer [connection] is connected. */
  suspend fun <T> withConnection(connection: Update.Connected, body: suspend () -> T): T {
    publish(connection)
    try {
      return body()
    }
    finally {
      publish(Update.Disconnected(connection.socketId, connection.kind, connection.route))
    }
  }
}

/** Runs [body] with a client whose calls go straight to [requestDispatcher], through [interceptor]. */
suspend fun withDirectRpcClient(requestDispatcher: RequestDispatcher,
                                interceptor: RequestInterceptor,
                                shouldFailFast: Boolean,
                                body: suspend CoroutineScope.(IRpcClient) -> suspend (CoroutineScope, IRpcClient) -> Unit) {
  val client = object : IRpcClient {
    override suspend fun call(request: RpcRequest): Any? = requestDispatcher.dispatch(interceptor.intercept(request))
  }
  coroutineScope { body(client)(this, client) }
}
