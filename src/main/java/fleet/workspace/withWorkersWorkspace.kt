/*
 * Runs workspace publishing inside withWorkers, passing every argument through unchanged.
 */
package fleet.workspace

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.kernel.plugins.withWorkers

import kotlinx.coroutines.CoroutineScope

internal suspend fun <T> CoroutineScope.withWorkersWorkspace(
    localConnection: LocalConnection,
    shipBundle: ShipBundle,
    pluginsMode: PluginConfigResolutionMode,
    provideMarketplaceRepository: Boolean,
    body: suspend CoroutineScope.(LocalWorkspace) -> T,
    realAddress: RealAddress,
    secret: String,
): T =
  withWorkers {
    // publishWorkspace is a CoroutineScope extension, so withWorkers must supply a scope receiver
    // here, and its result becomes this function's result.
    publishWorkspace(localConnection, shipBundle, pluginsMode, provideMarketplaceRepository, body, realAddress, secret)
  }
