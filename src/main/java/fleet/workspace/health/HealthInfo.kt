/*
 * Builds serializable health reports for the current workspace: healthInfo turns every topology
 * endpoint into a ConnectionState, and workspaceInfo reports the JWK thumbprint of the workspace
 * public key, if there is one.
 */
package fleet.workspace.health

import fleet.common.currentWorkspaceOrDie
import fleet.common.getPublicKey
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.providers
import fleet.common.topology.servicesByProvider
import fleet.common.topology.socketIsAlive
import fleet.rpc.relay.jwt.jwk
import kotlinx.serialization.Serializable

@Serializable
data class HealthInfo(
  val connections: List<ConnectionState>,
)

fun workspaceInfo(): WorkspaceMetadata? {
  val publicKey = currentWorkspaceOrDie().getPublicKey()
  /**
   * When the workspace has no public key, the result is null rather than metadata with an empty
   * thumbprint.
   */
  return if (publicKey != null) {
    val jwk = publicKey.jwk()
    WorkspaceMetadata(jwkThumbprint = jwk.thumbprint.value)
  } else null
}

fun healthInfo(): HealthInfo =
  HealthInfo(connections = TopologyEndpointEntity.all().map { endpoint ->
    ConnectionState(presentableName = endpoint.presentableName,
                    route = endpoint.route,
                    socketIsAlive = endpoint.socketIsAlive,
                    serviceFqns = endpoint.providers.flatMap { provider -> provider.servicesByProvider() }.map { it.apiFqn.fqn }.toSet())
  })
