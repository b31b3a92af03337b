package fleet.workspace.undo

import andel.editor.SimpleDocumentState
import andel.operation.isIdentity
import andel.operation.rebase
import andel.text.Text
import andel.undo.DocumentUndoGroup
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupKey
import andel.undo.UndoGroupReference
import andel.undo.UndoLogData
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.api.errorOrNull
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.FileViewUndoLog
import fleet.common.document.GlobalUndoLogEntity
import fleet.common.document.captureOperation
import fleet.common.fs.BinaryFileEntity
import fleet.common.user.UserEntity
import fleet.util.openmap.BoundedOpenMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformWhile

/**
 * Writes the requests [processor] accepts into [log]. With [batchOperations], consecutive content
 * changes of one file become one request; with [ignoreDiff], requests that change nothing are
 * left out.
 */
internal fun ModificationProcessor.processIntoLog(
  requests: List<ModificationRequest>,
  log: FileViewUndoLog,
  processor: LogContentProcessor,
  batchOperations: Boolean,
  ignoreDiff: Boolean,
) {
  for (request in requests) {
    // Rejected and no-op requests are skipped before merging, so they never split a run of changes
    // to one file.
    if (!processor.accepts(request) || (ignoreDiff && request.changesNothing())) continue
    val last = log.entries.lastOrNull()
    // Only the log's last entry is merged with, and only for the same file address.
    if (batchOperations && request is ConsequentContentChanges && last is ConsequentContentChanges && last.fileAddress == request.fileAddress) {
      // The merged entry keeps the old changes first: [c1] followed by [c2, c3] gives [c1, c2,
      // c3].
      log.entries[log.entries.size - 1] = ConsequentContentChanges(last.fileAddress, last.changes + request.changes)
    }
    else {
      log.entries.add(request)
    }
  }
}

/**
 * Anything not listed, a FileMoveRequest included, always counts as a change.
 */
private fun ModificationRequest.changesNothing(): Boolean = when (this) {
  is EmptyModificationRequest -> true
  is ConsequentContentChanges -> changes.isEmpty()
  is DocumentOperationRequest -> operation.operation.isIdentity()
  is FileOperationRequest -> operation.isIdentity()
  else -> false
}

/**
 * Applies the requests of [fileLog] (written from [content] when not given) one by one until each
 * succeeds or fails for good, recording their changes in the session. With Strict [priority] the
 * first failure throws an [UndoException]; with Arbitrary it is reported and the rest goes on.
 * Answers the failures, or null when the log holds nothing to apply.
 */
internal suspend fun ModificationProcessor.applyModification(
  content: List<ModificationRequest>,
  undoGroupKey: UndoGroupAttributes,
  globalDiffSession: UndoApiImpl.GlobalDiffSession,
  fileLog: FileViewUndoLog? = null,
  priority: UndoGroupPriority,
): List<FileModificationProblem.NonRetriableProblem>? {
  // When fileLog is given, content is ignored.
  val log = fileLog ?: FileViewUndoLog(mutableListOf<ModificationRequest>()).also {
    processIntoLog(content, it, LogContentProcessor.acceptAllProcessor, batchOperations = true, ignoreDiff = true)
  }
  // Log entries that are not requests are dropped here.
  val requests = log.entries.filterIsInstance<ModificationRequest>()
  // Null means there was nothing to apply; an empty list means every request was applied.
  if (requests.isEmpty()) return null
  val user = globalDiffSession.user()
  // Requests are applied in log order; with Strict, the throw leaves the remaining requests
  // unattempted.
  return requests.mapNotNull { request ->
    applyModificationUntilSuccess(user, request, undoGroupKey, globalDiffSession).errorOrNull()?.also { problem ->
      if (priority == UndoGroupPriority.Strict) throw UndoException("could not apply $request: ${problem.message}")
      UndoApiImpl.logger.warn { "could not apply $request: ${problem.message}" }
    }
  }
}

/** Applies [content] as a group made by [undoGroupKey]. */
internal suspend fun ModificationProcessor.applyModification(
  content: List<ModificationRequest>,
  undoGroupKey: UndoGroupKey,
  globalDiffSession: UndoApiImpl.GlobalDiffSession,
  fileLog: FileViewUndoLog? = null,
  priority: UndoGroupPriority,
): List<FileModificationProblem.NonRetriableProblem>? =
  applyModification(content, undoGroupKey.toAttributes(), globalDiffSession, fileLog, priority)

/** The user whose global log holds the session's reserved slot, still unfinished. */
private fun UndoApiImpl.GlobalDiffSession.user(): UserEntity =
  GlobalUndoLogEntity.all().firstOrNull { it.log.groups.getOrNull(globalLogPosition.toInt())?.finished == false }?.user
  ?: error("no user has an unfinished global command at $globalLogPosition")

/** The attributes of a document edit made in this session: the command's, with its global position and user time. */
internal fun UndoApiImpl.GlobalDiffSession.editAttributesWith(undoGroupKey: UndoGroupAttributes, currentUserOffTime: Long?): UndoGroupAttributes =
  undoGroupKey.copy(map = undoGroupKey.map + (UndoGroupAttributes.globalLogPosition to globalLogPosition.toString()) +
                          listOfNotNull(currentUserOffTime?.let { UndoGroupAttributes.userTime to it.toString() }))

/** The handler object of an action kind. */
internal inline fun <reified T : Any> action(): T = T::class.objectInstance ?: error("no action handler ${T::class}")

/** Edits the documents of this process; called inside a change. */
internal object LocalDocumentTransactionHandler {
  /**
   * Rebases [operation] over the document's edits since its timestamp, applies and logs it, and
   * records it as a new group of the document's undo log with [attributes]. Answers the group's
   * undo position, null if the document is read-only. Its one caller passes no savepoint.
   */
  fun applyVersionedOperation(
    document: DocumentEntity,
    attributes: UndoGroupAttributes,
    operation: VersionedOperation,
    diffSessionSavepoint: Long?,
  ): Long? {
    // A read-only document is left untouched.
    if (!document.writable) return null
    val editLogEntity = document.editLog
    val undoLog = editLogEntity.undoLog ?: UndoLogData.EMPTY
    val state = SimpleDocumentState(document.text, editLogEntity.editLog, document.sharedAnchorStorage, undoLog, BoundedOpenMap.emptyBounded())
    // The operation is rebased over the edits made since its version, so it applies to the current
    // text.
    val rebased = rebase(state, captureOperation(operation, state))
    // The new edit's index is the edit count before appending: with 5 edits, it is 5 and the group
    // spans 5 to 6.
    val entry = state.editLog.edits.size.toLong()
    document.text = Text.fromString(rebased.apply(state.text.toString()))
    editLogEntity.editLog = state.editLog.append(rebased)
    // The new group's position is the group count before adding: with 3 groups, it is 3.
    val undoPos = undoLog.groups.size.toLong()
    editLogEntity.undoLog = undoLog.add(DocumentUndoGroup(UndoGroupReference(editLogEntity.uid, undoPos), entry, entry + 1, listOf(entry), attributes))
    return undoPos
  }
}

internal fun ChangeScope.binaryFileMoveTransaction(binaryFile: BinaryFileEntity, newAddress: FileAddress) {
  set(binaryFile, BinaryFileEntity.fileAddressAttr, newAddress)
}

/** Moves the document and binary file entities under [fromAddress] to [toAddress], all but [exceptFrom]. */
internal fun ChangeScope.fileMoveTransaction(fromAddress: FileAddress, toAddress: FileAddress, exceptFrom: FileAddress?) {
  // Only files on the source host under fromAddress's path move, and the one at exceptFrom stays.
  fun moved(address: FileAddress): FileAddress? =
    address.takeIf { it != exceptFrom && it.hostId == fromAddress.hostId && it.path.startsWith(fromAddress.path) }?.let {
      // The path below fromAddress is appended to toAddress's path, which may be on another host.
      FileAddress(toAddress.hostId, FsPath.of(toAddress.path.path + "/" + it.path.path.removePrefix(fromAddress.path.path)))
    }
  // Documents and binary files are scanned in full, and every match is moved in this change.
  for (file in DocumentFileEntity.all()) moved(file.fileAddress)?.let { set(file, DocumentFileEntity.fileAddressAttr, it) }
  for (file in BinaryFileEntity.all()) moved(file.fileAddress)?.let { set(file, BinaryFileEntity.fileAddressAttr, it) }
}

/** The elements up to and including the first one matching [predicate]. */
internal fun <T> Flow<T>.takeTillFirst(predicate: suspend (T) -> Boolean): Flow<T> = transformWhile {
  // Emitting before the test keeps the matching element; the flow ends right after it.
  emit(it)
  !predicate(it)
}
