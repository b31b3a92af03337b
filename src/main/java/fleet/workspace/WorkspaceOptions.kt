/*
 * Holds a workspace's settings as one immutable, serializable value covering project directories,
 * identity, endpoint, authorizers, lobby address and plugin configuration.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.WorkspaceId
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.AuthorizerSpec
import fleet.rpc.relay.LobbyAddress
import fleet.rpc.relay.productionLobbyAddress
import kotlinx.serialization.Serializable

/**
 * When decoding, properties with defaults may be absent and take those defaults, while
 * projectDirs, workspaceId, providersToWarmup, host, port, enableSmartMode and authorizers are
 * required.
 */
@Serializable
data class WorkspaceOptions(
  val projectDirs: List<ProtocolPath>,
  val workspaceId: WorkspaceId,
  val workspaceHostId: HostId? = null,

  val providersToWarmup: Set<String>,

  val host: String,
  val port: Int,
  /**
   * Workspace name, e.g. "Fleet".
   */
  val name: String? = null,

  val enableSmartMode: Boolean,
  val startFsd: Boolean = false,
  val authorizers: Set<AuthorizerSpec>,
  val publish: Boolean = true,
  val lobbyAddress: LobbyAddress = productionLobbyAddress,
  val staticPluginsConfig: ResolvedPluginsConfig? = null,
)
