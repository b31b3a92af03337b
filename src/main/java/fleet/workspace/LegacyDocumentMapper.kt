/*
 * Converts a LegacyDocumentEntityV1 into a new DocumentEntity created in the given shared scope,
 * copying its text, writable flag and shared anchor storage.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.getOptional
import fleet.common.document.DocumentEntity
import fleet.common.document.EditLogEntity
import fleet.kernel.Durable
import fleet.kernel.SharedChangeScope

internal class LegacyDocumentMapper(private val sharedScope: SharedChangeScope) : (LegacyDocumentEntityV1) -> DocumentEntity {
  override fun invoke(legacyDocument: LegacyDocumentEntityV1): DocumentEntity =
    sharedScope.new(DocumentEntity) {
      this[DocumentEntity.textAttr] = legacyDocument.text
      this[DocumentEntity.writableAttr] = legacyDocument.writable
      // The edit log is not linked directly: it becomes a separate EditLogEntity, created in the
      // same shared scope, which the new document references.
      this[DocumentEntity.editLogAttr] = sharedScope.new(EditLogEntity) {
        this[EditLogEntity.editLogAttr] = legacyDocument.editLog
        // carries the legacy storage key over as is, even when it is absent
        this[Durable.storageKeyAttr] = legacyDocument.getOptional(Durable.storageKeyAttr)
      }
      this[DocumentEntity.sharedAnchorStorageAttr] = legacyDocument.sharedAnchorStorage
    }
}
