/*
 * Maps entities stored under the versioned DocumentEntity:1 type name onto a deprecated class, so
 * that old document data can still be read during migration. Each instance is only a view keyed by
 * its EID, and its properties delegate to attributes declared on the companion.
 */
package fleet.workspace

import andel.intervals.AnchorStorage
import andel.operation.EditLog
import andel.text.Text

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entityModule

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.util.UID

import kotlinx.serialization.builtins.serializer

@Deprecated("For migration purposes only. Use DocumentEntity instead")
internal data class LegacyDocumentEntityV1(override val eid: EID) : Entity {
  /**
   * The uid comes from the shared Durable.id attribute, not from this type's companion.
   */
  var uid by Durable.id

  var text by Companion.TextAttr

  var writable by Companion.WritableAttr

  var editLog by Companion.EditLogAttr

  var sharedAnchorStorage by Companion.SharedAnchorStorageAttr

  var timestamp by Companion.TimestampAttr
  
  /**
   * The type name string ties stored entities to this class, and the constructor reference builds
   * a view from an EID.
   */
  companion object : DurableEntityType<LegacyDocumentEntityV1>("fleet.common.document.DocumentEntity:1", entityModule(LegacyDocumentEntityV1::class), ::LegacyDocumentEntityV1) {
    /**
     * Each attribute is declared with requiredValue and a serializer for its value type, so that
     * the value can be persisted.
     */
    val TextAttr = requiredValue("text", Text.serializer())
    val WritableAttr = requiredValue("writable", Boolean.serializer())
    val EditLogAttr = requiredValue("editLog", EditLog.serializer())
    val SharedAnchorStorageAttr = requiredValue("sharedAnchorStorage", AnchorStorage.serializer())
    val TimestampAttr = requiredValue("timestamp", Long.serializer())
  }
}
