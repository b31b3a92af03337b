/*
 * Creates a new resolved-plugins-config entity in a shared change scope from the config carried by
 * the mode.
 */
package fleet.workspace

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.WorkspaceResolvedPluginsConfigEntity
import fleet.kernel.SharedChangeScope

internal class ResolvedConfigWriter(private val pluginsMode: PluginConfigResolutionMode) : (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    scope.new(WorkspaceResolvedPluginsConfigEntity) {
      // The cast requires the Resolved mode; any other mode throws ClassCastException here.
      it[WorkspaceResolvedPluginsConfigEntity.resolvedPluginsConfigAttr] = (pluginsMode as PluginConfigResolutionMode.Resolved).config
    }
  }
}
