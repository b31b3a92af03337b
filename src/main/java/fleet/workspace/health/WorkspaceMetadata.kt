/*
 * Holds the JWK thumbprint of the workspace public key as a serializable value that workspaceInfo
 * fills in.
 */
package fleet.workspace.health

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceMetadata(val jwkThumbprint: String)
