// Stand-in for the larger product's RPC client: a client sends requests, a handler factory built on
// it serves proxies, and durable {} retries a block that fails.
package fleet.rpc.client

import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.server.RpcRequest
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

interface IRpcClient {
  suspend fun call(request: RpcRequest): Any?
}

/** Rewrites each request a client sends. */
fun interface RequestInterceptor {
  fun intercept(request: RpcRequest): RpcRequest
}

fun IRpcClient.asHandlerFactory(): InvocationHandlerFactory<ProxyClosure> =
  InvocationHandlerFactory { closure -> { method, args -> call(RpcRequest(closure.route, closure.serviceId, method, args)) } }

private val logger = KLoggers.logger(IRpcClient::class)

/** Runs [f] until it returns; a failure other than the caller's own cancellation runs it again after a pause. */
suspend fun <T> durable(f: suspend CoroutineScope.() -> T): T {
  while (true) {
    try {
      return coroutineScope(f)
    }
    catch (e: Throwable) {
      coroutineContext.ensureActive()
      logger.warn(e) { "durable block failed, retrying" }
      delay(1000)
    }
  }
}
