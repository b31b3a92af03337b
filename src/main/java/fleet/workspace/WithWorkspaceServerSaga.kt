/*
 * Runs the workspace server's saga block inside a saga scope, forwarding all seven arguments
 * unchanged.
 */
package fleet.workspace

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.kernel.sagaScope

/**
 * Expression-bodied, so its return type is whatever sagaScope yields.
 */
internal suspend fun withWorkspaceServerSaga(
  localConnection: LocalConnection,
  shipBundle: ShipBundle,
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  body: Body?,
  realAddress: RealAddress,
  secret: String
) = sagaScope {
  withWorkspaceServerSagaBlock(
    localConnection,
    shipBundle,
    pluginsMode,
    provideMarketplaceRepository,
    body,
    realAddress,
    secret
  )
}
