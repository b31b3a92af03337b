/*
 * Starts the workspace chain by launching the local connection task, then nests workers,
 * publishing, plugin config, supervision, autosave and finally body, in that order.
 */
package fleet.workspace

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.util.async.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun <T> CoroutineScope.withSagaWorkspace(
    localConnection: LocalConnection,
    shipBundle: ShipBundle,
    pluginsMode: PluginConfigResolutionMode,
    provideMarketplaceRepository: Boolean,
    body: suspend CoroutineScope.(LocalWorkspace) -> T,
    realAddress: RealAddress,
    secret: String,
): T =
  launch(
    block = localConnectionTask(localConnection)
  ).use {
    // This runs alongside the connection task rather than after it finishes.
    withWorkersWorkspace(localConnection, shipBundle, pluginsMode, provideMarketplaceRepository, body, realAddress, secret)
  }
