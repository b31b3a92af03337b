/*
 * Adapts a plain change scope: runs a ResolvedConfigWriter for the given mode through shared.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.kernel.shared

internal class ResolvedConfigChangeWriter(private val pluginsMode: PluginConfigResolutionMode) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.shared(ResolvedConfigWriter(pluginsMode))
  }
}
