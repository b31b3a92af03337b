/*
 * Runs one change in shared mode and migrates legacy documents inside it.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.shared

internal object MigrateEntitiesChange : (ChangeScope) -> Unit {
  override fun invoke(txScope: ChangeScope) {
    txScope.shared {
      MigrateLegacyDocuments(this)
    }
  }
}
