/*
 * Declares a plugin with no configuration and no contributions; its companion serves as the key
 * that findPluginScope uses.
 */
package fleet.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

class WorkspacePlugin : Plugin<Unit> {
  override val key: Plugin.Key<Unit> get() = WorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) = Unit

  companion object : Plugin.Key<Unit>
}
