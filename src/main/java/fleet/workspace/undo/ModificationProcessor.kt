/*
 * Applies undo and redo modification requests to files, directories, moves and open documents.
 * Each request is retried until it succeeds or fails for good. applyModificationUntilSuccess loops
 * over the applyModification overloads, which dispatch on the request type. Each handler returns
 * either a list of FileModificationResult or a FileModificationProblem. A RetriableProblem carries
 * a rewritten request, either a DocumentOperationRequest or a RebasedChange, and the loop applies
 * that request next. Content writes are checked against an expected blob hash. When that hash no
 * longer matches, or the file belongs to an open document, the edit is rebuilt over the stored
 * file history. The results are recorded in the GlobalDiffSession only once the whole chain
 * succeeds.
 */
package fleet.workspace.undo

import andel.editor.SimpleDocumentState
import andel.editor.mutate
import andel.intervals.AnchorStorage
import andel.operation.EditLog
import andel.operation.Operation
import andel.operation.isIdentity
import andel.operation.rebase
import andel.text.Text
import andel.text.charSequence
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import andel.undo.UndoLogData

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists

import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.IOError
import fleet.api.NativeFileAttributes
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.adaptWrite
import fleet.api.decodeToString
import fleet.api.encodeToByteArray
import fleet.api.errorOrNull
import fleet.api.fileAttributes
import fleet.api.parent
import fleet.api.unwrap
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import fleet.api.workspace.document.UndoApi
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.captureOperation
import fleet.common.document.documentFileId
import fleet.common.document.editLogUid
import fleet.common.document.readFile
import fleet.common.document.timestamp
import fleet.common.fs.BinaryFileEntity
import fleet.common.fs.fsServiceWithHistory
import fleet.common.topology.Filesystem
import fleet.common.undo.service
import fleet.common.user.UserEntity
import fleet.common.waitForWorkspaceDocumentService
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.openmap.BoundedOpenMap

import kotlinx.coroutines.flow.toList

/**
 * Holds no state besides its logger. applyModificationUntilSuccess is the only non-private entry
 * point.
 */
internal object ModificationProcessor {
  internal val logger: KLogger = KLoggers.logger(ModificationProcessor::class)

  /**
   * Each attempt either finishes or produces the next request to try. For example, a content
   * change to a file that is open as a document first yields a RetriableProblem wrapping a
   * DocumentOperationRequest. The second pass applies that operation to the document, and the
   * resulting undo group reference is recorded in the session. There is no retry limit, so the
   * loop ends only on success or on a NonRetriableProblem.
   */
  suspend fun applyModificationUntilSuccess(user: UserEntity,
                                             modificationRequest: ModificationRequest,
                                             undoGroupKey: UndoGroupAttributes,
                                             session: UndoApiImpl.GlobalDiffSession): RpcResult<Unit, FileModificationProblem.NonRetriableProblem> {
    // Replaced on every retriable failure, so each pass works on the most recently rewritten
    // request.
    var modificationRequestIter = modificationRequest
    while (true) {

      val modificationResult = applyModification(
        user,
        modificationRequestIter,
        undoGroupKey,
        session)

      when (val failure = modificationResult.errorOrNull()) {
        null -> {
          // Recording happens only after the final successful pass. Intermediate attempts that
          // ended in a RetriableProblem leave nothing in the session.
          modificationResult.getOrThrow().forEach {
            session.recordChange(it, undoGroupKey)
          }
          return RpcResult.success(Unit)
        }
        is FileModificationProblem.RetriableProblem -> {
          // No counter is kept, so a handler that kept returning retriable problems would keep
          // this loop running.
          modificationRequestIter = failure.updatedRequest
        }
        is FileModificationProblem.NonRetriableProblem -> {
          return RpcResult.failure(failure)
        }
      }
    }
  }

  /**
   * Routes each ModificationRequest subtype to its own overload. EmptyModificationRequest succeeds
   * with an empty result list without touching the filesystem.
   */
  private suspend fun applyModification(user: UserEntity,
                                        modification: ModificationRequest,
                                        undoGroupKey: UndoGroupAttributes,
                                        globalDiffSession: UndoApiImpl.GlobalDiffSession):
    RpcResult<List<UndoApi.FileModificationResult>, FileModificationProblem> {
    logger.trace { "applying modification $modification" }

    return when (modification) {
      is FileModificationRequest -> {
        applyModification(modification)
      }
      is DocumentOperationRequest -> {
        applyModification(
          user,
          modification,
          undoGroupKey,
          globalDiffSession)
      }
      is FileOperationRequest -> {
        applyModification(modification)
      }
      is FileMoveRequest -> {
        applyModification(modification)
      }
      is EmptyModificationRequest -> {
        RpcResult.success(emptyList())
      }
    }
  }

  /**
   * Reduces a file request to the expected blob, the bytes to write, their charset and the
   * attributes, then delegates to the content or the directory writer. For
   * ConsequentContentChanges the whole chain collapses to its endpoints. With three changes A to
   * B, B to C and C to D, the writer expects A and writes D.
   */
  private suspend fun applyModification(modification: FileModificationRequest):
    RpcResult<List<UndoApi.FileModificationResult>, FileModificationProblem> {
    // The non-null assertion throws if the content storage service is not registered.
    val contentStorageApi = service(ContentStorageApi)?.api!!
    var contentToExpectHandle: BlobObjectHandle? = null
    var contentToWrite: ByteArray? = null // in case of null, file should be deleted
    // Stays null for content changes. It is true when the chain removes a directory and false when
    // the chain creates one.
    var isDirectoryDeletion: Boolean? = null
    var contentCharset: DetectedCharset? = null
    var fileAttributes: NativeFileAttributes? = null
    when (modification) {
      is ConsequentContentChanges -> {
        val changes = modification.changes
        // Attributes are taken from the first change of the chain only.
        fileAttributes = changes.first().fileAttributes
        // A chain that starts and ends as a directory, or starts and ends as a file, falls through
        // to the content branch.
        if (changes.first().directoryBefore && !changes.last().directoryAfter) {
          isDirectoryDeletion = true
        }
        else if (!changes.first().directoryBefore && changes.last().directoryAfter) {
          isDirectoryDeletion = false
        }
        else {
          contentToExpectHandle = changes.first().contentBefore
          // A null contentAfter on the last change leaves contentToWrite null, which the content
          // writer treats as deletion.
          contentToWrite = changes.last().contentAfter?.let {
            contentStorageApi.readBlob(it).bytes
          }
          contentCharset = changes.last().contentAfter?.charset
        }
      }
      is RebasedChange -> {
        // A RebasedChange already names the blob to expect and carries the merged text, which is
        // encoded back to bytes in its own charset.
        contentToExpectHandle = modification.expected
        contentToWrite = modification.rebased.encodeToByteArray(modification.charset)
        contentCharset = modification.charset
      }
    }
    // The directory branch ignores the content, charset and attribute values gathered above.
    return if (isDirectoryDeletion == null) {
      applyModification(
        modification.fileAddress,
        contentToExpectHandle,
        contentToWrite,
        contentCharset,
        fileAttributes)
    }
    else {
      applyDirectoryModification(
        modification.fileAddress,
        isDirectoryDeletion)
    }
  }

  /**
   * Deletion goes through the plain filesystem service and reports directoryBefore only. Creation
   * goes through the history service and returns one FileChange for each path that
   * createDirectoryAll reports. A host with neither service fails before anything is touched.
   */
  private suspend fun applyDirectoryModification(fileAddress: FileAddress,
                                                 deletion : Boolean) : RpcResult<List<UndoApi.FileModificationResult>, FileModificationProblem> {
    val fsdApi = Filesystem.lookup(fileAddress.hostId)
    val fsdApiWithHistory = fileAddress.fsServiceWithHistory()
    if (fsdApi == null || fsdApiWithHistory == null) {
      return RpcResult.failure(FileModificationProblem.Error(
        "could not find fs service for file $fileAddress"))
    }

    if (deletion) {
      return when (val deleteResult = fsdApi.delete(fileAddress.path, false)) {
        is RpcResult.Success -> RpcResult.success(
          listOf(
            UndoApi.FileModificationResult.FileChange(
              fileAddress = fileAddress,
              contentChange = ContentChange(
                directoryBefore = true)
            ))
        )
        is RpcResult.Failure -> {
          val error = deleteResult.error
          // A non-empty directory is recognised either by its error type or by the message text of
          // a generic error. Both become a NonResolvableConflict, while any other error stays an
          // FsError.
          if (error is IOError.DirectoryNotEmpty ||
              (error is IOError.Other && error.message.contains("Directory not empty"))) {
            RpcResult.failure(FileModificationProblem.NonResolvableConflict("could not delete directory ${fileAddress.path}: ${error.message}"))
          }
          else RpcResult.failure(FileModificationProblem.FsError(error))
        }
      }
    }
    else {
      return when (val createResult = fsdApiWithHistory.createDirectoryAll(fileAddress.path)) {
        is RpcResult.Success -> RpcResult.success(
          createResult.value.map {
            // Each returned path keeps the host of the requested address.
            UndoApi.FileModificationResult.FileChange(
              fileAddress = FileAddress(hostId = fileAddress.hostId, path = it),
              contentChange = ContentChange(
                directoryAfter = true)
            )
          })
        is RpcResult.Failure ->
          when (createResult.error) {
            is IOError.FileAlreadyExists ->
              RpcResult.failure(FileModificationProblem.NonResolvableConflict("could not apply directory creation $fileAddress: ${createResult.error.message}"))
            else -> RpcResult.failure(FileModificationProblem.FsError(createResult.error))
          }
      }
    }

  }

  /**
   * Three cases are chosen in order. Null content deletes the file. A null expected handle creates
   * the file. Otherwise the file is updated against the expected content, and an open document or
   * a hash mismatch turns the update into a retriable, rebased request.
   */
  private suspend fun applyModification(fileAddress: FileAddress,
                                        contentToExpectHandle: BlobObjectHandle?,
                                        contentToWrite: ByteArray?, // in case of null, file should be deleted
                                        contentCharset: DetectedCharset?,
                                        fileAttributes: NativeFileAttributes?):
    RpcResult<List<UndoApi.FileModificationResult>, FileModificationProblem> {

    val contentStorageApi = service(ContentStorageApi)?.api!!
    val fsdApi = Filesystem.lookup(fileAddress.hostId)
    val fsdApiWithHistory = fileAddress.fsServiceWithHistory()
    if (fsdApi == null || fsdApiWithHistory == null) {
      return RpcResult.failure(FileModificationProblem.Error(
        "could not find fs service with history for file $fileAddress"))
    }

    when {
      // Deletion is checked first, so a request that has no expected content and no new content
      // deletes rather than creates.
      contentToWrite == null -> {
        val documentFile = entity(DocumentFileEntity.fileAddressAttr, fileAddress)
        if (documentFile != null) {
          // A file backed by a document is saved through the workspace document service before its
          // stored content is deleted.
          val api = waitForWorkspaceDocumentService()
          api.save(documentId = documentFile.documentFileId(), openMode = OpenMode.Create, true)
        }
        // The history service returns the removed content and attributes, which become
        // contentBefore so the recorded change holds what was deleted.
        return when (val deleteResult = fsdApiWithHistory.deleteFileStoreContent(fileAddress.path)) {
          is RpcResult.Success -> RpcResult.success(
            listOf(
              UndoApi.FileModificationResult.FileChange(
                fileAddress = fileAddress,
                contentChange = ContentChange(
                  contentBefore = deleteResult.value.content,
                  contentAfter = null,
                  fileAttributes = deleteResult.value.fileAttributes.nativeAttributes)
              ))
          )
          is RpcResult.Failure ->
            when (deleteResult.error) {
              is IOError.FileNotFound -> RpcResult.success(
                listOf(
                  UndoApi.FileModificationResult.FileChange(
                    fileAddress = fileAddress,
                    contentChange = ContentChange(
                      contentBefore = null,
                      contentAfter = null)
                  ))
              )
              else -> RpcResult.failure(FileModificationProblem.FsError(deleteResult.error))
            }
        }
      }
      contentToExpectHandle == null -> {
        // requireNotNull throws if the address has no parent. The unwrap on the next line throws
        // if the parent directories cannot be created.
        val address = requireNotNull(fileAddress.parent())
        fsdApi.createDirectoryAll(address.path).unwrap()

        // OpenMode.Create makes the write fail if the file exists. On success the ContentChange
        // returned by the write is what gets recorded.
        val writeResult = contentToWrite.adaptWrite {
          fsdApiWithHistory.writeFile(fileAddress.path, OpenMode.Create, it)
        }
        // Attributes are written after the content, and only when it created the file.
        if (fileAttributes != null && writeResult.errorOrNull() == null)
          // unwrap throws if setting the attributes fails, even though the content was already
          // written.
          fsdApi.writeFileAttributes(fileAddress.path, false, fileAttributes).unwrap()

        return when (val error = writeResult.errorOrNull()) {
          is IOError.FileAlreadyExists ->
            RpcResult.failure(FileModificationProblem.NonResolvableConflict(
              "could not apply file creation, file already exists: $fileAddress"))
          null -> RpcResult.success(
            listOf(
              UndoApi.FileModificationResult.FileChange(
                fileAddress = fileAddress,
                contentChange = writeResult.getOrThrow()
              )))
          else -> RpcResult.failure(FileModificationProblem.FsError(error))
        }

      }
      else -> {
        // Update path. An open document takes priority over writing the file directly.
        val documentFile = entity(DocumentFileEntity.fileAddressAttr, fileAddress)
        documentFile?.document?.let { document ->
          val contentString = stringFromBlob(contentToWrite, contentCharset!!)
          if (contentString == null)
            // Binary content and content in an unknown encoding cannot be turned into text
            // operations, so they are rejected as conflicts.
            return RpcResult.failure(FileModificationProblem.NonResolvableConflict("Cannot rebase binary file"))
          // document file: create a document operation
          val documentHistory = contentStorageApi.readFileHistory(fileAddress)
            .takeTillFirst { it.blob.fileHash == contentToExpectHandle.fileHash }.toList().reversed()
          // history has to start at the expected content
          if (documentHistory.first().blob.fileHash != contentToExpectHandle.fileHash) {
            // The history is read from newest back to the entry matching the expected hash and
            // then reversed. If that hash never appears, the oldest entry is something else and
            // the request cannot be placed.
            return RpcResult.failure(FileModificationProblem.UnknownInitialState)
          }
          // get document history until first known document version
          val historyTillDocument = mutableListOf<ContentStorageApi.FileListEntry>()
          // Takes entries from the expected content forward, up to and including the first one
          // tagged with a document version.
          for (entry in documentHistory) {
            historyTillDocument.add(entry)
            if (entry.documentVersion != null) {
              break
            }
          }

          // One text for each kept entry, ordered oldest first.
          val texts = historyTillDocument.map { contentStorageApi.readString(it.blob) }
          val lastDocumentVersion = historyTillDocument.last().documentVersion
          // last element of list is known document version, if there's one
          val (contentVersions, firstKnownDocumentVersion) = if (lastDocumentVersion != null)
            Pair(texts, lastDocumentVersion)
          else {
            // use latest document version, if there's no known version
            Pair(texts + charSequence(document.text.view()).toString(), document.timestamp)
          }
          // The operation from the expected content to the wanted content is deduced against the
          // oldest text, then rebased over every later edit in the rebuilt log so it applies on
          // top of its last text: the one at the first known document version, if there's one.
          val updatedOperation = with(buildDocumentFromHistory(contentVersions)) {
            // Worked example: history A (expected), B, C, with C tagged as a document version. The
            // rebuilt log holds A to B and B to C. The operation from A to the target is rebased
            // over both, so it applies to C at C's version.
            rebase(
              document = this,
              operation = captureOperation(operation = VersionedOperation(
                timestamp = 0,
                operation = Operation.deduceOperation(
                  old = contentVersions.first(),
                  new = contentString)),
                text = this))
          }
          // The next pass of the loop applies this operation to the document at the first known
          // version.
          return RpcResult.failure(FileModificationProblem.RetriableProblem(
            DocumentOperationRequest(
              document = document.uid,
              operation = VersionedOperation(
                timestamp = firstKnownDocumentVersion,
                operation = updatedOperation))))
        }
          ?: run {
            // OpenMode.Update is used for a file with no document. A FileHashMismatch signals that
            // the stored content no longer matches the expected blob.
            val writeResult = contentToWrite.adaptWrite {
              fsdApiWithHistory.writeFile(fileAddress.path, OpenMode.Update, it)
            }
            return when (val error = writeResult.errorOrNull()) {
              // transform content hash exception to retriable problem
              is IOError.FileHashMismatch -> {
                // As in the document branch, only decodable text can be merged.
                val contentString = stringFromBlob(contentToWrite, contentCharset!!)
                if (contentString == null)
                  return RpcResult.failure(FileModificationProblem.NonResolvableConflict("Cannot rebase binary file"))
                // Rebuilt oldest first, starting at the expected content and running to the newest
                // stored version.
                val history =
                  contentStorageApi.readFileHistory(fileAddress).takeTillFirst { it.blob.fileHash == contentToExpectHandle.fileHash }.toList().reversed()
                // history has to start at the expected content
                if (history.first().blob.fileHash != contentToExpectHandle.fileHash) {
                  // Fails in the same way as the document branch when the expected hash is not
                  // found in the history.
                  return RpcResult.failure(FileModificationProblem.UnknownInitialState)
                }
                // transform content change into rebased content change
                val contentVersions = history.map { contentStorageApi.readString(it.blob) }
                // The rebuilt document holds the newest history text, with the log of edits since
                // the expected version. The edit is deduced from the oldest text to the wanted
                // text.
                val updatedInplaceDocument = mutate(
                  buildDocumentFromHistory(contentVersions)) {
                  // apply the changes between the first history version and the content to write
                  edit(Operation.deduceOperation(
                    old = contentVersions.first(),
                    new = contentString))
                }
                // The new request expects the newest history blob. If the file changes again
                // before the retry, another mismatch starts another round.
                return RpcResult.failure(FileModificationProblem.RetriableProblem(
                  RebasedChange(
                    fileAddress = fileAddress,
                    expected = history.last().blob,
                    rebased = charSequence(updatedInplaceDocument.text.view()).toString(),
                    charset = contentCharset
                  )))
              }
              null -> RpcResult.success(
                listOf(
                  UndoApi.FileModificationResult.FileChange(
                    fileAddress = fileAddress,
                    contentChange = writeResult.getOrThrow())))
              is IOError.FileNotFound -> RpcResult.success(
                listOf(
                  UndoApi.FileModificationResult.FileChange(
                    fileAddress = fileAddress,
                    contentChange = ContentChange(
                      contentBefore = null,
                      contentAfter = null))))
              else -> RpcResult.failure(FileModificationProblem.FsError(error))
            }
          }
      }
    }
  }

  /**
   * Only a detected charset yields text. Binary and unknown content return null, which every
   * caller turns into a NonResolvableConflict.
   */
  private fun stringFromBlob(bytes: ByteArray, charset: DetectedCharset): String? {
    return when (charset) {
      is DetectedCharset.Charset -> {
        // decode using the detected charset
        bytes.decodeToString(charset)
      }
      is DetectedCharset.Binary -> {
        // binary content can't be decoded
        null
      }
      is DetectedCharset.Unknown -> {
        // unknown encoding can't be decoded
        null
      }
    }
  }

  /**
   * Builds a document from consecutive snapshots. [A, B, C] gives the operations A to B and B to
   * C, each with a fresh random UID, and the text C. A single snapshot gives an empty log. An
   * empty list makes contents.last() throw.
   */
  private fun buildDocumentFromHistory(contents: List<String>): SimpleDocumentState {
    // Each operation is deduced between neighbouring snapshots, so the log has one entry fewer
    // than the list of snapshots.
    val operations = contents.zipWithNext { a, b -> Operation.deduceOperation(a, b) }
    val edits = fleet.util.bifurcan.List.from(operations)
    val editIds = fleet.util.bifurcan.List.from(edits.map { UID.random() })
    val editLog = EditLog(edits, editIds)
    return SimpleDocumentState(Text.fromString(contents.last()),
                               editLog,
                               AnchorStorage.empty(),
                               UndoLogData.EMPTY,
                               BoundedOpenMap.emptyBounded())
  }

  /**
   * Applies an operation to a live document inside a database change. The result refers to the
   * undo position in the document's edit log.
   */
  private suspend fun applyModification(user: UserEntity,
                                        modification: DocumentOperationRequest,
                                        undoGroupKey: UndoGroupAttributes,
                                        globalDiffSession: UndoApiImpl.GlobalDiffSession):
    RpcResult<List<UndoApi.FileModificationResult>, FileModificationProblem> {
    // An identity operation succeeds with no results, so nothing is recorded for it.
    if (isIdentity(modification.operation.operation)) {
      return RpcResult.success(listOf())
    }
    // A document that no longer exists gives DocumentExpired instead of throwing.
    val document = byUidOrNull<DocumentEntity>(modification.document) ?: return RpcResult.failure(
      FileModificationProblem.DocumentExpired(modification.document))
    val documentUndoPos: Long = change {
      // Edits are issued only for users that are not ephemeral.
      val documentUndoPos: Long? = if (!user.ephemeral) {
        // issue an edit to the document
        action<LocalDocumentTransactionHandler>()
          .applyVersionedOperation(
            document = document,
            attributes = globalDiffSession.editAttributesWith(
              undoGroupKey,
              currentUserOffTime = modification.userTime
            ),
            operation = modification.operation,
            diffSessionSavepoint = null,
          )
      }
      else {
        null
      }
      // error throws inside the change block, so an ephemeral user or a failed edit aborts the
      // transaction with an exception rather than returning a failure.
      documentUndoPos ?: error("failed to issue an edit against ${document} for ${user}")
    }
    // The edit log uid plus the undo position identify the undo group that was created.
    return RpcResult.success(listOf(
      UndoApi.FileModificationResult.DocumentModificationResult(
      undoGroupReference = UndoGroupReference(
        editLogUid = document.editLogUid,
        undoPos = documentUndoPos))))
  }

  /**
   * Converts a text operation on a file into a retriable request. An open document receives a
   * DocumentOperationRequest at timestamp 0. Otherwise the current file content is stored as a
   * blob and the operation is applied to it, giving a RebasedChange that the content writer later
   * checks by hash.
   */
  private suspend fun applyModification(modification: FileOperationRequest):
    RpcResult<List<UndoApi.FileModificationResult>, FileModificationProblem> {
    val fileAddress = modification.fileAddress

    // look if there's an actual document file
    entity(DocumentFileEntity.fileAddressAttr, fileAddress)?.document?.let { document ->
      return RpcResult.failure(
        FileModificationProblem.RetriableProblem(
          DocumentOperationRequest(
            document = document.uid,
            operation = VersionedOperation(
              timestamp = 0,
              operation = modification.operation))))
    }

    // The document check comes first, so the content storage and filesystem services are needed
    // only for files that have no document.
    val contentStorageApi = service(ContentStorageApi)?.api!!
    val fsdApi = Filesystem.lookup(fileAddress.hostId)
    if (fsdApi == null) {
      return RpcResult.failure(FileModificationProblem.Error(
        "could not find fs service for file $fileAddress"))
    }

    // if there's a file, try to read its content
    when (val readResult = fsdApi.readFile(fileAddress)) {
      is RpcResult.Success -> {
        val documentData = readResult.value
        // Storing the current bytes gives a handle that serves as the expected content of the
        // rebased change.
        val blob = Blob(documentData.content)
        // create blob
        val contentHandle = contentStorageApi.createBlob(blob, documentData.charset)
        // apply operation to content
        val modifiedText = documentData.text.mutableView().apply {
          // The operation is applied to a mutable copy of the text that was just read.
          edit(modification.operation)
        }.text()
        val changedContentString = charSequence(modifiedText.view()).toString()
        // return rebased change
        return RpcResult.failure(
          FileModificationProblem.RetriableProblem(
            RebasedChange(
              fileAddress = fileAddress,
              expected = contentHandle,
              rebased = changedContentString,
              charset = documentData.charset
            )))
      }
      is RpcResult.Failure -> {
        // The filesystem error is only logged. The returned problem carries a generic message.
        logger.error { "fs error: ${readResult.error}" }
        return RpcResult.failure(
          FileModificationProblem.Error(
            "could not read file $fileAddress"))
      }
    }
  }

  /**
   * Parent directories at the target are created first. A file with a document is moved through
   * the document service. Other files are moved on disk, and any binary file entity is moved with
   * them. A directory is moved whole and the file entities under it are updated. A missing FSD or
   * a move to another host throws instead of returning a failure.
   */
  private suspend fun applyModification(modification: FileMoveRequest): RpcResult<List<UndoApi.FileModificationResult>, FileModificationProblem> {
    val (oldAddress, newAddress) = modification.fromAddress to modification.toAddress

    // error throws IllegalStateException when the host has no registered filesystem service.
    val fsd = Filesystem.lookup(oldAddress.hostId)
              ?: error("there is no such FSD registered on host ${oldAddress.hostId}")

    // be sure target directory exists
    require(newAddress.hostId == oldAddress.hostId) {
      "Moving to another FSD is not supported yet. old=$oldAddress, new=$newAddress"
    }
    val newParentAddress = newAddress.parent()
    // require throws IllegalArgumentException for a target without a parent directory.
    require(newParentAddress != null) { "Moving a file to a path without parent dir?? $newAddress" }
    // Any failure here ends the move before the source is touched.
    when (val createDirectoryResult = fsd.createDirectoryAll(newParentAddress.path)) {
      is RpcResult.Success ->
        Unit // do nothing
      is RpcResult.Failure ->
        when (createDirectoryResult.error) {
          is IOError.FileAlreadyExists ->
            return RpcResult.failure(FileModificationProblem.NonResolvableConflict(
              "Could not create directory ${newParentAddress.path}: ${createDirectoryResult.error.message}"))
          else -> return RpcResult.failure(FileModificationProblem.FsError(createDirectoryResult.error))
        }
    }

    // then move content
    when (val attributesResult = fsd.fileAttributes(oldAddress.path)) {
      is RpcResult.Success ->
        if (!attributesResult.value.isDirectory) {
          // A document file entity without a document falls through to the plain file move below.
          entity(DocumentFileEntity.fileAddressAttr, oldAddress)?.let {
            if (it.document != null) {
              // The document service returns null on success and an error otherwise.
              return when (val moveResult = waitForWorkspaceDocumentService().move(
                documentId = it.documentFileId(),
                target = newAddress,
                allowOverwrite = false)) {
                null -> {
                  // The entity must still exist after the move. If it does not, the move is
                  // reported as a missing file.
                  if (exists(it))
                    RpcResult.success(listOf(
                      UndoApi.FileModificationResult.DocumentMoveResult(
                        fromAddress = oldAddress,
                        toAddress = newAddress)))
                  else RpcResult.failure(FileModificationProblem.FsError(IOError.FileNotFound("Document file is missing after move")))
                }
                else -> RpcResult.failure(FileModificationProblem.FsError(moveResult))
              }
            }
          }
          // if there's no document, move like a regular file
          when (val moveResult = fsd.moveFile(oldAddress.path, newAddress.path, OpenMode.Create)) {
            is RpcResult.Success -> {
              // also move the binary file entity, if there's one
              entity(BinaryFileEntity.fileAddressAttr, oldAddress)?.let { binaryFile ->
                change { binaryFileMoveTransaction(binaryFile, newAddress) }
              }
              // A plain file move is also reported as a DocumentMoveResult.
              return RpcResult.success(
                listOf(UndoApi.FileModificationResult.DocumentMoveResult(
                  fromAddress = oldAddress,
                  toAddress = newAddress)))
            }
            is RpcResult.Failure -> return RpcResult.failure(FileModificationProblem.FsError(
              moveResult.error))
          }
        }
        else {
          // a directory is moved as a whole
          when (val moveResult = fsd.moveFile(oldAddress.path, newAddress.path, OpenMode.Create)) {
            is RpcResult.Success -> {
              // update the file entities under the moved directory
              change {
                // Rewrites the file entities from the old location to the new one, passing the old
                // address as the exception.
                fileMoveTransaction(
                  fromAddress = oldAddress,
                  toAddress = newAddress,
                  exceptFrom = oldAddress)
              }
              // Reported as two directory changes: one appearing at the new address and one
              // disappearing at the old address.
              return RpcResult.success(
                listOf(UndoApi.FileModificationResult.FileChange(
                  fileAddress = newAddress,
                  contentChange = ContentChange(
                    directoryBefore = false,
                    directoryAfter = true)),
                  UndoApi.FileModificationResult.FileChange(
                    fileAddress = oldAddress,
                    contentChange = ContentChange(
                      directoryBefore = true,
                      directoryAfter = false))))
            }
            is RpcResult.Failure -> return RpcResult.failure(FileModificationProblem.FsError(
              moveResult.error))
          }
        }
      is RpcResult.Failure -> return RpcResult.failure(FileModificationProblem.FsError(
        attributesResult.error))
    }
  }
}
