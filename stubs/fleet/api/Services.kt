// Stand-in for the larger product's workspace-level RPC APIs: user activity, workspace roots and
// network disruption.
package fleet.api

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

interface UserActivityApi : RemoteApi<Unit> {
  /** The user [userId] is active now. */
  suspend fun reportUserActivity(userId: UserId)

  companion object : RemoteApiDescriptor<UserActivityApi>(UserActivityApi::class)
}

interface WorkspaceRootApi : RemoteApi<Unit> {
  companion object : RemoteApiDescriptor<WorkspaceRootApi>(WorkspaceRootApi::class)
}

interface NetworkDisruptionApi : RemoteApi<Unit> {
  companion object : RemoteApiDescriptor<NetworkDisruptionApi>(NetworkDisruptionApi::class)
}
