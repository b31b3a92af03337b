/*
 * Records the workspace server's address and secret, prints them to standard output, then runs the
 * saga inside withFsdInstanceServing. The same address and secret reach the stored record, the FSD
 * serving call and the saga.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.common.WorkspaceEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.kernel.change
import fleet.util.UID
import kotlinx.coroutines.Deferred

internal suspend fun withWorkspaceServerServing(workspaceEntity: WorkspaceEntity,
                                                secret: String,
                                                sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>?,
                                                workspaceHostId: HostId,
                                                localConnection: LocalConnection,
                                                shipBundle: ShipBundle,
                                                pluginsMode: PluginConfigResolutionMode,
                                                provideMarketplaceRepository: Boolean,
                                                body: Body?,
                                                realAddress: RealAddress): Any? {
  // Committed in a change before serving begins, so the record exists before the saga starts.
  change { recordServerAddress(workspaceEntity, realAddress, secret) }
  println("Workspace Server listening to ${realAddress.host}:${realAddress.port} with $secret secret")
  // A null deferred passes null without suspending; otherwise this waits for the shared instance.
  // Each call draws a fresh UID.
  return withFsdInstanceServing(sharedFsdInstanceDeferred?.await(), realAddress, secret, workspaceHostId, UID.random()) {
    withWorkspaceServerSaga(localConnection, shipBundle, pluginsMode, provideMarketplaceRepository, body, realAddress, secret)
  }
}
