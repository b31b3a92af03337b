// Stand-in for the larger product's document model: text documents with their edit logs, the
// files they are opened from, and the helpers that read files into text and name undo logs.
package fleet.common.document

import andel.editor.SimpleDocumentState
import andel.intervals.AnchorStorage
import andel.operation.CapturedOperation
import andel.operation.EditLog
import andel.text.Text
import andel.undo.DocumentUndoLogDataReference
import andel.undo.UndoLogData
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.IOError
import fleet.api.RpcResult
import fleet.api.decodeToString
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.DocumentApi
import fleet.api.workspace.document.UndoApi.FileModificationResult
import fleet.api.workspace.document.VersionedOperation
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.byUidOrNull
import fleet.util.UID
import kotlinx.serialization.builtins.serializer

/** The edits a document went through, and its undo log. */
data class EditLogEntity(override val eid: EID) : Entity {
  val uid: UID by Durable.id
  var editLog: EditLog by editLogAttr
  var undoLog: UndoLogData? by undoLogAttr

  companion object : DurableEntityType<EditLogEntity>(EditLogEntity::class, ::EditLogEntity) {
    val editLogAttr = requiredValue("editLog", EditLog.serializer())
    val undoLogAttr = optionalValue("undoLog", UndoLogData.serializer())
  }
}

data class DocumentEntity(override val eid: EID) : Entity {
  val uid: UID by Durable.id
  var text: Text by textAttr
  val writable: Boolean by writableAttr
  val editLog: EditLogEntity by editLogAttr
  val sharedAnchorStorage: AnchorStorage by sharedAnchorStorageAttr

  companion object : DurableEntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val textAttr = requiredValue("text", Text.serializer())
    val writableAttr = requiredValue("writable", Boolean.serializer())
    val editLogAttr = requiredRef("editLog")
    val sharedAnchorStorageAttr = requiredValue("sharedAnchorStorage", AnchorStorage.serializer())
  }
}

/** A file opened as a document; [savedTimestamp] is the document timestamp last written to it. */
data class DocumentFileEntity(override val eid: EID) : Entity {
  val uid: UID by Durable.id
  var fileAddress: FileAddress by fileAddressAttr
  val editLogEntity: EditLogEntity by editLogEntityAttr
  val document: DocumentEntity? by documentAttr
  val readCharset: DetectedCharset? by readCharsetAttr
  var savedTimestamp: Long by savedTimestampAttr

  companion object : DurableEntityType<DocumentFileEntity>(DocumentFileEntity::class, ::DocumentFileEntity) {
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.UNIQUE)
    val editLogEntityAttr = requiredRef("editLog")
    val documentAttr = optionalRef("document")
    val readCharsetAttr = optionalValue("readCharset", DetectedCharset.serializer())
    val savedTimestampAttr = requiredValue("savedTimestamp", Long.serializer())
  }
}

/** The editor configuration that applies to a document. */
data class EditorConfigEntity(override val eid: EID) : Entity {
  companion object : EntityType<EditorConfigEntity>(EditorConfigEntity::class, ::EditorConfigEntity)
}

fun DocumentEntity.getEditLog(): EditLog = editLog.editLog

/** The document's version: the number of edits it went through. */
val DocumentEntity.timestamp: Long get() = getEditLog().edits.size.toLong()

val DocumentEntity.editLogUid: UID get() = editLog.uid

fun DocumentFileEntity.documentFileId(): UID = uid

fun DocumentUndoLogDataReference.getEditLogEntity(): EditLogEntity? = byUidOrNull<EditLogEntity>(editLogId)

fun DocumentUndoLogDataReference.getDocumentId(): UID? =
  getEditLogEntity()?.let { entity(DocumentEntity.editLogAttr, it) }?.uid

/** Checks that [operation] was written against a version the document has gone through. */
fun captureOperation(operation: VersionedOperation, text: SimpleDocumentState): CapturedOperation {
  require(operation.timestamp in 0..text.editLog.edits.size) { "no version ${operation.timestamp} in an edit log of ${text.editLog.edits.size}" }
  return CapturedOperation(operation.timestamp, operation.operation)
}

fun ContentChange.isCreation(): Boolean = contentBefore == null && !directoryBefore && (contentAfter != null || directoryAfter)

fun ContentChange.isDeletion(): Boolean = (contentBefore != null || directoryBefore) && contentAfter == null && !directoryAfter

/** Moves and the content changes that create or delete files change the file tree. */
val FileModificationResult.affectsFileTree: Boolean
  get() = this is FileModificationResult.DocumentMoveResult || (this is FileModificationResult.FileChange && operation.affectsFileTree)

/** A file's bytes, the charset they were found to be in, and the text they decode to. */
class FileText(val content: ByteArray, val charset: DetectedCharset, val text: Text)

suspend fun FsApi.readFile(fileAddress: FileAddress): RpcResult<FileText, IOError> =
  when (val read = readFile(fileAddress.path)) {
    is RpcResult.Success -> DetectedCharset.detect(read.value).let { charset ->
      RpcResult.success(FileText(read.value, charset, Text.fromString(read.value.decodeToString(charset))))
    }
    is RpcResult.Failure -> read
  }

/** Opens the file as a document that nobody closes. */
suspend fun DocumentApi.openAndLeakTextDocument(fileAddress: FileAddress): DocumentEntity? =
  openTextDocument(fileAddress)?.let { byUidOrNull<DocumentFileEntity>(it)?.document }
