/*
 * Builds the LocalWorkspace value and hands it to body, returning body's result directly.
 */
package fleet.workspace

import fleet.kernel.transactor

import kotlinx.coroutines.CoroutineScope

internal suspend fun <T> CoroutineScope.withLocalWorkspace(
  body: suspend CoroutineScope.(LocalWorkspace) -> T,
  realAddress: RealAddress,
  secret: String,
  workspaceRpcScope: CoroutineScope,
): T {
  // The RPC scope passed in becomes shortCircuitingRpcScope, and body gets this scope as its
  // receiver.
  return body(
    LocalWorkspace(
      transactor = transactor(),
      realAddress = realAddress,
      secret = secret,
      shortCircuitingRpcScope = workspaceRpcScope,
    )
  )
}
