package fleet.workspace

import com.jetbrains.rhizomedb.DB
import fleet.rpc.server.RpcExecutorMiddleware
import fleet.rpc.server.RpcRequest
import kotlinx.coroutines.flow.first

/**
 * A call runs only once the database has reached the version its caller had seen.
 */
object ServiceCausalityRpcExecutorMiddleware : RpcExecutorMiddleware {
  override suspend fun execute(request: RpcRequest, next: suspend (RpcRequest) -> Any?): Any? {
    // A call without causality runs at once. Otherwise it suspends until the local version reaches
    // the caller's, with no time limit here.
    request.causality?.let { seen -> DB.version.first { it >= seen } }
    return next(request)
  }
}
