/*
 * Records one plugin resolution problem as a new problem entity in a shared change scope, keeping
 * only the affected plugin's name.
 */
package fleet.workspace

import fleet.bundles.PluginResolutionResult
import fleet.common.plugins.WorkspacePluginsResolutionProblemEntity
import fleet.kernel.SharedChangeScope

internal class ProblemEntityCreator(private val problem: PluginResolutionResult.Problem) : (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    scope.new(WorkspacePluginsResolutionProblemEntity) {
      // Each variant stores the plugin name in its own property; the exhaustive when maps all
      // three onto one attribute.
      it[WorkspacePluginsResolutionProblemEntity.pluginNameAttr] = when (problem) {
        is PluginResolutionResult.Problem.PluginNotFound -> problem.name
        is PluginResolutionResult.Problem.Conflict -> problem.pluginName
        is PluginResolutionResult.Problem.FetchIssue -> problem.pluginName
      }
    }
  }
}
