package fleet.workspace

import fleet.rpc.client.IRpcClient
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.ServerRequestDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * What the direct RPC client runs: [body] with the local connection built over that client.
 */
internal fun withServerRequestDispatcherBody(
  body: suspend (CoroutineScope, LocalConnection) -> Unit,
  requestDispatcher: ServerRequestDispatcher,
  connections: ActiveConnections,
): suspend (CoroutineScope, IRpcClient) -> Unit = RpcServingLambda(body, requestDispatcher, connections)
