/*
 * Calls migrate with the shared scope, the LegacyDocumentEntityV1 type and a mapper built on that
 * same scope.
 */
package fleet.workspace

import fleet.common.migration.migrate
import fleet.kernel.SharedChangeScope

internal object MigrateLegacyDocuments : (SharedChangeScope) -> Unit {

  override fun invoke(sharedScope: SharedChangeScope) {
    migrate(sharedScope, LegacyDocumentEntityV1, LegacyDocumentMapper(sharedScope))
  }
}
