/*
 * Applies a freshly resolved plugins config inside a shared change scope, choosing between writing
 * it directly and proposing it to the user. With no resolved-config entity yet, the config is
 * stored outright; if it equals the stored one, only a pending update proposal is dropped.
 * Otherwise matching approvals let it replace the stored config, each such approval is stamped as
 * confirmed and the pending update is removed. With no match, one update entity and a shared
 * notification pointing at it are created, unless the same config is already proposed.
 */
package fleet.workspace

import fleet.bundles.PluginsConfig
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.ApproveTarget
import fleet.common.plugins.WorkspaceConfigUpdateEntity
import fleet.common.plugins.WorkspaceResolvedConfigApprovalEntity
import fleet.common.plugins.WorkspaceResolvedPluginsConfigEntity
import fleet.common.plugins.WorkspaceResolvedPluginsConfigUpdate
import fleet.common.plugins.presentation
import fleet.kernel.SharedChangeScope

internal class ConfigResolutionApplier(
  private val resolvedConfig: ResolvedPluginsConfig,
  private val approvals: Set<WorkspaceResolvedConfigApprovalEntity>,
  private val defaultConfig: PluginsConfig,
  private val config: PluginsConfig,
) : (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    // A null result here is treated as nothing applied yet, so the config is written without
    // consulting approvals.
    val workspaceResolvedConfig = WorkspaceResolvedPluginsConfigEntity.singleOrNull()
    if (workspaceResolvedConfig == null) {
      WorkspacePlugins.logger.info("Plugins config will be applied without asking user")
      scope.new(WorkspaceResolvedPluginsConfigEntity) {
        it[WorkspaceResolvedPluginsConfigEntity.resolvedPluginsConfigAttr] = resolvedConfig
      }
    }
    else {
      // An equal config leads to the else branch, which only clears a stale proposal.
      if (workspaceResolvedConfig.resolvedPluginsConfig != resolvedConfig) {
        val approvalsForConfig = approvals.filter { approval ->
          val target = approval.approvedTarget
          WorkspacePlugins.logger.trace { "Filtering the approvals" }
          WorkspacePlugins.logger.trace { "Commands without defaults: " + config.commands.drop(defaultConfig.commands.size) }
          WorkspacePlugins.logger.trace { "Approvals targets: " + approvals.map { it.approvedTarget.presentation() } }
          when (target) {
            is ApproveTarget.Commands -> {
              // Matches only when the current commands equal the defaults followed by the approved
              // commands, e.g. defaults [a, b] with approved [c] matches config commands [a, b,
              // c].
              defaultConfig.commands + target.commands == config.commands
            }
            is ApproveTarget.Config -> {
              // A config approval matches only a resolved config equal to the current one.
              target.config == resolvedConfig
            }
          }
        }
        WorkspacePlugins.logger.debug("All workspace approvals: $approvals")
        WorkspacePlugins.logger.debug("Workspace approvals for current resolved config: $approvalsForConfig")
        // One matching approval is enough to apply the change without asking the user.
        if (approvalsForConfig.isNotEmpty()) {
          WorkspacePlugins.logger.info("Applying workspace config change due to at least one corresponding approval was found")
          scope.set(workspaceResolvedConfig, WorkspaceResolvedPluginsConfigEntity.resolvedPluginsConfigAttr, resolvedConfig)
          WorkspacePlugins.logger.info("Signing approvals with confirmed config to approve it in the corresponding frontend")
          for (approval in approvalsForConfig) {
            // confirm approval, so frontend is able to react on it
            scope.set(approval, WorkspaceResolvedConfigApprovalEntity.confirmedConfigAttr, resolvedConfig)
          }
          // The change is now applied, so any pending proposal is obsolete and is deleted.
          WorkspaceConfigUpdateEntity.singleOrNull()?.let { scope.delete(it) }
        }
        else {
          WorkspacePlugins.logger.info("No approvals found, plugins config should be proposed to user")
          val existingUpdateEntity = WorkspaceConfigUpdateEntity.singleOrNull()
          // The same config is already proposed, so the entity and its notification are left as
          // they are and no duplicate notification is created.
          if (existingUpdateEntity != null && existingUpdateEntity.proposedConfig == resolvedConfig) {
            WorkspacePlugins.logger.info("WorkspaceConfigUpdateEntity with the same proposedConfig is already exist")
          }
          else {
            // Clean up old update entity
            if (existingUpdateEntity != null) {
              // Only one update entity is kept, so the outdated proposal is deleted before the new
              // one is created.
              scope.delete(existingUpdateEntity)
            }

            // Create new update entity
            val updateEntity = scope.new(WorkspaceConfigUpdateEntity) {
              it[WorkspaceConfigUpdateEntity.proposedConfigAttr] = resolvedConfig
            }

            // Create a shared notification
            scope.new(WorkspaceResolvedPluginsConfigUpdate) {
              // The notification references the update entity created just above, so it has to be
              // created after it.
              it[WorkspaceResolvedPluginsConfigUpdate.updateAttr] = updateEntity
            }

            WorkspacePlugins.logger.info("WorkspaceConfigUpdateEntity was updated and corresponding shared notification was created")
          }
        }
      }
      else {
        WorkspaceConfigUpdateEntity.singleOrNull()?.let { scope.delete(it) }
        WorkspacePlugins.logger.debug("Workspace config is not changed according to the performed resolution, no need to apply")
      }
    }
  }
}
