package fleet.workspace.user

import fleet.kernel.change
import fleet.rpc.server.RpcExecutorMiddleware
import fleet.rpc.server.RpcRequest

/**
 * Before a call from a client that names its user runs, that user is in the database and seen now.
 */
object UserInjectorRpcExecutorMiddleware : RpcExecutorMiddleware {
  override suspend fun execute(request: RpcRequest, next: suspend (RpcRequest) -> Any?): Any? {
    val caller = request.caller
    val userId = caller?.user
    if (userId != null) {
      // The user is written in its own change before next runs, so the call already finds its
      // entity.
      change { userSeen(userId, caller.userName, System.currentTimeMillis()) }
    }
    return next(request)
  }
}
