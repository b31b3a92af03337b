/*
 * Builds the contribution lambda that creates a workspace entity and registers the workspace's
 * services in the given contribution scope.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.WorkspaceEntity
import fleet.common.commonInstructionSet
import fleet.common.initWorkspaceEntity
import fleet.kernel.Transactor
import fleet.kernel.plugins.ContributionScope

/**
 * Nothing runs until a ContributionScope invokes the returned lambda; it initializes the entity
 * before registering services with the common instruction set, then yields the entity.
 */
internal fun workspaceEntityContribution(name: String,
                                         workspaceId: WorkspaceId,
                                         workspaceHostId: HostId,
                                         lobbyAddress: String,
                                         kernel: Transactor,
                                         localConnection: LocalConnection): (ContributionScope) -> WorkspaceEntity = { contributionScope ->
  val workspaceEntity = initWorkspaceEntity(contributionScope, name, workspaceId, workspaceHostId,
                                            lobbyAddress)
  contributionScope.registerWorkspaceServices(workspaceId, kernel, localConnection, commonInstructionSet)
  workspaceEntity
}
