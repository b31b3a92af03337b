// Stand-in for the larger product's OAuth authorizer options, which the lobby hands to joining clients.
package fleet.api.auth

import fleet.api.WorkspaceId
import kotlinx.serialization.Serializable

@Serializable
data class SpaceAuthOptions(val url: String, val workspaceId: WorkspaceId)
