/*
 * Runs ProblemEntityDeletion through shared, removing every stored plugin resolution problem
 * entity.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.shared

internal object ProblemEntitiesCleanup : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    scope.shared(ProblemEntityDeletion)
  }
}
