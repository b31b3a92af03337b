/*
 * Deletes, within a shared change scope, every plugin resolution problem entity present when
 * invoked.
 */
package fleet.workspace

import fleet.common.plugins.WorkspacePluginsResolutionProblemEntity
import fleet.kernel.SharedChangeScope

internal object ProblemEntityDeletion : (SharedChangeScope) -> Unit {
  override fun invoke(scope: SharedChangeScope) {
    for (problemEntity in WorkspacePluginsResolutionProblemEntity.all()) {
      scope.delete(problemEntity)
    }
  }
}
