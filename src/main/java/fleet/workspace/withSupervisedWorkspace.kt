package fleet.workspace

import fleet.util.async.withSupervisor

import kotlinx.coroutines.CoroutineScope

/**
 * The supervisor scope becomes the workspace RPC scope, so callers no longer pass one.
 */
internal suspend fun <T> CoroutineScope.withSupervisedWorkspace(
  body: suspend CoroutineScope.(LocalWorkspace) -> T,
  realAddress: RealAddress,
  secret: String,
): T = withSupervisor {
  // the supervisor scope serves as the workspace RPC scope
  withAutosavedWorkspace(body, realAddress, secret, it)
}
