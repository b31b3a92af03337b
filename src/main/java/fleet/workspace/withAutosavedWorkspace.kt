/*
 * Runs local workspace creation and body inside the document autosaver, returning body's result
 * unchanged.
 */
package fleet.workspace

import kotlinx.coroutines.CoroutineScope

internal suspend fun <T> withAutosavedWorkspace(
  body: suspend CoroutineScope.(LocalWorkspace) -> T,
  realAddress: RealAddress,
  secret: String,
  workspaceRpcScope: CoroutineScope,
): T =
  withDocumentAutosaver {
    withLocalWorkspace(body, realAddress, secret, workspaceRpcScope)
  }
