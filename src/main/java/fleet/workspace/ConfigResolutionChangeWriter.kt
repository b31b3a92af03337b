/*
 * Entry point for a plain change scope: it passes all four values unchanged to a
 * ConfigResolutionApplier and runs it through shared, so the resolution logic executes against a
 * shared change scope.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.bundles.PluginsConfig
import fleet.bundles.ResolvedPluginsConfig
import fleet.common.plugins.WorkspaceResolvedConfigApprovalEntity
import fleet.kernel.shared

internal class ConfigResolutionChangeWriter(
  private val resolvedConfig: ResolvedPluginsConfig,
  private val approvals: Set<WorkspaceResolvedConfigApprovalEntity>,
  private val defaultConfig: PluginsConfig,
  private val config: PluginsConfig,
) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.shared(ConfigResolutionApplier(resolvedConfig, approvals, defaultConfig, config))
  }
}
