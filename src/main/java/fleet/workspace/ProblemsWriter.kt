/*
 * Creates one problem entity per problem in the resolution result, inside a shared change scope.
 */
package fleet.workspace

import fleet.bundles.PluginResolutionResult
import fleet.kernel.SharedChangeScope
import fleet.kernel.withKey

internal class ProblemsWriter(private val resolutionResult: PluginResolutionResult) : (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    // Each creator runs under withKey with the problem's list index as key.
    resolutionResult.problems.forEachIndexed { i, problem ->
      scope.withKey(i, ProblemEntityCreator(problem))
    }
  }
}
