/*
 * Adapts a plain change scope: wraps the resolution result in ProblemsWriter and runs it through
 * shared.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.bundles.PluginResolutionResult
import fleet.kernel.shared

internal class ProblemsChangeWriter(private val resolutionResult: PluginResolutionResult) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.shared(ProblemsWriter(resolutionResult))
  }
}
