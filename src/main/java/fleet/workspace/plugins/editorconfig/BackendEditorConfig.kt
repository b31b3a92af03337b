/*
 * Records which editor config belongs to which document as a durable database entity, and ties its
 * lifetime to the document, the config and a backend service through cascading references.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.document.DocumentEntity
import fleet.common.document.EditorConfigEntity
import fleet.kernel.DurableEntityType
import fleet.util.logging.KLoggers

private data class BackendEditorConfig(override val eid: EID) : Entity {
  val document: DocumentEntity by DocumentAttr
  val editorConfig: EditorConfigEntity by EditorConfigAttr

  companion object : DurableEntityType<BackendEditorConfig>(
    BackendEditorConfig::class,
    ::BackendEditorConfig
  ) {
    /**
     * UNIQUE allows at most one such entity per document, and deleting the document deletes this
     * entity.
     */
    val DocumentAttr = requiredRef("document", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    /**
     * Deleting this entity also deletes its config, and deleting the config deletes this entity.
     */
    val EditorConfigAttr = requiredRef("editorConfig", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
    val BackendServiceAttr = requiredRef("backendService", RefFlags.CASCADE_DELETE_BY)
    val logger = KLoggers.logger(BackendEditorConfig::class)
  }
}
