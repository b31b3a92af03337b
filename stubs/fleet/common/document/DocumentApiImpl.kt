// Stand-in for the larger product's document service: opens files as documents, saves and moves
// them through the file system of their host, and autosaves the unsaved ones.
package fleet.common.document

import andel.intervals.AnchorStorage
import andel.operation.EditLog
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.encodeToByteArray
import fleet.api.orDefault
import fleet.api.workspace.document.DocumentApi
import fleet.common.topology.Filesystem
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.util.UID
import fleet.util.logging.KLoggers

/** Documents are created in the database part [part]. */
class DocumentApiImpl(private val part: Int) : DocumentApi {
  override suspend fun openTextDocument(fileAddress: FileAddress): UID? {
    entity(DocumentFileEntity.fileAddressAttr, fileAddress)?.takeIf { it.document != null }?.let { return it.uid }
    val fs = Filesystem.lookup(fileAddress.hostId) ?: return null
    val file = when (val read = fs.readFile(fileAddress)) {
      is RpcResult.Success -> read.value
      is RpcResult.Failure -> return null
    }
    return change {
      withDefaultPart(part) {
        val existing = entity(DocumentFileEntity.fileAddressAttr, fileAddress)
        existing?.document?.let { return@withDefaultPart existing.uid }
        val editLog = existing?.editLogEntity ?: new(EditLogEntity) { it[EditLogEntity.editLogAttr] = EditLog.empty() }
        val document = new(DocumentEntity) {
          it[DocumentEntity.textAttr] = file.text
          it[DocumentEntity.writableAttr] = true
          it[DocumentEntity.editLogAttr] = editLog
          it[DocumentEntity.sharedAnchorStorageAttr] = AnchorStorage.empty()
        }
        val documentFile = existing ?: new(DocumentFileEntity) {
          it[DocumentFileEntity.fileAddressAttr] = fileAddress
          it[DocumentFileEntity.editLogEntityAttr] = editLog
          it[DocumentFileEntity.readCharsetAttr] = file.charset
        }
        documentFile[DocumentFileEntity.documentAttr] = document
        documentFile[DocumentFileEntity.savedTimestampAttr] = document.timestamp
        documentFile.uid
      }
    }
  }

  override suspend fun save(documentId: UID, openMode: OpenMode, force: Boolean): IOError? {
    val file = byUidOrNull<DocumentFileEntity>(documentId) ?: return IOError.FileNotFound("no document $documentId")
    val document = file.document ?: return IOError.FileNotFound("${file.fileAddress} is not open")
    val timestamp = document.timestamp
    if (!force && timestamp == file.savedTimestamp) return null
    val fs = Filesystem.lookup(file.fileAddress.hostId) ?: return IOError.Other("no file system on host ${file.fileAddress.hostId}")
    val bytes = document.text.toString().encodeToByteArray(file.readCharset.orDefault())
    return when (val written = fs.writeFile(file.fileAddress.path, openMode, bytes, null)) {
      is RpcResult.Success -> null.also { change { file.savedTimestamp = timestamp } }
      is RpcResult.Failure -> written.error
    }
  }

  override suspend fun move(documentId: UID, target: FileAddress, allowOverwrite: Boolean): IOError? {
    val file = byUidOrNull<DocumentFileEntity>(documentId) ?: return IOError.FileNotFound("no document $documentId")
    if (target.hostId != file.fileAddress.hostId) return IOError.Other("cannot move ${file.fileAddress} to another host: $target")
    val fs = Filesystem.lookup(target.hostId) ?: return IOError.Other("no file system on host ${target.hostId}")
    val mode = if (allowOverwrite) OpenMode.CreateOrUpdate else OpenMode.Create
    return when (val moved = fs.moveFile(file.fileAddress.path, target.path, mode)) {
      is RpcResult.Success -> null.also { change { file.fileAddress = target } }
      is RpcResult.Failure -> moved.error
    }
  }

  override suspend fun autoSaveAll() {
    val unsaved = DocumentFileEntity.all().filter { file -> file.document?.let { it.timestamp != file.savedTimestamp } == true }
    logger.info { "Autosaving ${unsaved.size} unsaved documents" }
    for (file in unsaved) {
      save(file.uid, OpenMode.CreateOrUpdate, false)?.let { logger.warn { "could not autosave ${file.fileAddress}: ${it.message}" } }
    }
  }

  companion object {
    private val logger = KLoggers.logger(DocumentApiImpl::class)
  }
}
