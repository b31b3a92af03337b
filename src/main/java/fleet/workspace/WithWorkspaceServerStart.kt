/*
 * Starts a workspace: contributes its entity to the workspace plugin scope, starts key setup and
 * entity migration in the background, then opens an HTTP server and serves the workspace inside
 * that server's block. Control runs from here through withWorkspaceServerServing to
 * withWorkspaceServerSaga, whose result this returns. One generated secret is shared by the HTTP
 * server and everything downstream.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.kernel.plugins.contribute
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.transactor
import fleet.net.generateSecret
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

suspend fun CoroutineScope.withWorkspaceServerStart(host: String,
                                                    port: Int,
                                                    localConnection: LocalConnection,
                                                    name: String,
                                                    workspaceId: WorkspaceId,
                                                    workspaceHostId: HostId,
                                                    lobbyAddress: String,
                                                    sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>?,
                                                    shipBundle: ShipBundle,
                                                    pluginsMode: PluginConfigResolutionMode,
                                                    provideMarketplaceRepository: Boolean,
                                                    body: Body?): Any? {
  // Fetched before contributing because the contribution lambda needs the transactor to register
  // workspace services.
  val kernel = transactor()
  val workspaceEntity = contribute(findPluginScope(WorkspacePlugin), workspaceEntityContribution(name,
                                                                                                 workspaceId,
                                                                                                 workspaceHostId,
                                                                                                 lobbyAddress,
                                                                                                 kernel,
                                                                                                 localConnection))
  // Launched in the receiver scope and not awaited, so serving below may begin before keys are
  // initialised and migration finishes.
  launch { initKeysAndMigrateEntities(workspaceEntity) }
  val secret = generateSecret()
  // The block gets the server's RealAddress, and that address, not the requested host and port, is
  // what gets recorded and served on.
  return workspaceHttpServer(host, port, secret, localConnection.requestDispatcher).use { realAddress: RealAddress ->
    withWorkspaceServerServing(workspaceEntity, secret,
                               sharedFsdInstanceDeferred, workspaceHostId, localConnection,
                               shipBundle, pluginsMode, provideMarketplaceRepository, body, realAddress)
  }
}
