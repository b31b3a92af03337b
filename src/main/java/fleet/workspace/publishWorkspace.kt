/*
 * Runs the rest of the workspace chain while the workspace is published through the local
 * connection's request dispatcher under the ship bundle's descriptor, returning body's result.
 */
package fleet.workspace

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle

import kotlinx.coroutines.CoroutineScope

internal suspend fun <T> CoroutineScope.publishWorkspace(
    localConnection: LocalConnection,
    shipBundle: ShipBundle,
    pluginsMode: PluginConfigResolutionMode,
    provideMarketplaceRepository: Boolean,
    body: suspend CoroutineScope.(LocalWorkspace) -> T,
    realAddress: RealAddress,
    secret: String,
): T
        = withWorkspacePublishing(localConnection.requestDispatcher, shipBundle.shipBundleDescriptor) {
  // Plugin config, supervision, autosave and body all run inside the publishing block.
  withPluginConfigWorkspace(pluginsMode, provideMarketplaceRepository, body, realAddress, secret)
}
