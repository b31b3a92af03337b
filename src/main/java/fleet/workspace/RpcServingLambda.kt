/*
 * Runs a caller-supplied body with RPC serving set up over a given client. The client becomes a
 * handler factory with tracing added, and a caching service proxy is built on it. The body then
 * runs inside a withRpcServing span, with that proxy installed as a coroutine context element and
 * the RPC context set up for the handler.
 */
package fleet.workspace

import fleet.common.topology.impl.setupRpcContext
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.client.IRpcClient
import fleet.rpc.client.asHandlerFactory
import fleet.rpc.client.proxy.asContextElement
import fleet.rpc.client.proxy.caching
import fleet.rpc.client.proxy.serviceProxy
import fleet.rpc.client.proxy.tracing
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.ServerRequestDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal class RpcServingLambda(private val body: suspend CoroutineScope.(LocalConnection) -> Unit,
                               private val requestDispatcher: ServerRequestDispatcher,
                               private val connections: ActiveConnections,
) : suspend (CoroutineScope, IRpcClient) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, rpcClient: IRpcClient) {
    val handler = rpcClient.asHandlerFactory().tracing()
    val workspaceClient = serviceProxy(handler).caching()
    spannedScope("withRpcServing") {
      withContext(workspaceClient.asContextElement()) {
        setupRpcContext(handler) {
          // The body receives the inner coroutine scope and a LocalConnection that shares the same
          // handler and proxy built above.
          body(this, LocalConnection(requestDispatcher, workspaceClient, connections, handler))
        }
      }
    }
  }
}
