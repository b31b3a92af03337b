/*
 * Returns, on each invocation, the current set of all workspace resolved-config approval entities.
 */
package fleet.workspace

import fleet.common.plugins.WorkspaceResolvedConfigApprovalEntity

internal object AllConfigApprovals : () -> Set<WorkspaceResolvedConfigApprovalEntity> {
  override fun invoke(): Set<WorkspaceResolvedConfigApprovalEntity> =
    WorkspaceResolvedConfigApprovalEntity.all()
}
