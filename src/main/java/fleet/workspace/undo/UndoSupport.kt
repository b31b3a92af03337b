package fleet.workspace.undo

import andel.undo.DocumentUndoGroup
import andel.undo.DocumentUndoLogDataReference
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import andel.undo.UndoLogData
import andel.undo.UndoLogDataReference
import andel.undo.side
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.entity
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.UndoApi
import fleet.api.workspace.document.UndoApi.FileModificationResult
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.FileBranch
import fleet.common.document.FileTreeUndoGroupView
import fleet.common.document.FileUndoGroupView
import fleet.common.document.FileViewLogDataReference
import fleet.common.document.GlobalUndoModel
import fleet.common.document.ResolvedUndoGroup
import fleet.common.document.getEditLogEntity
import fleet.common.undo.service
import fleet.common.user.UserEntity
import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * A file change's operation is used directly as the content change.
 */
internal fun FileModificationResult.FileChange.toContentChange(): ContentChange = operation

/** Closes a global command: its group in the user's global log gets the session's changes. Runs inside a change. */
internal class GlobalCommitBlock(private val undoApi: UndoApiImpl, private val user: UserEntity, private val session: UndoApiImpl.GlobalDiffSession) {
  fun execute() {
    // Uses the change in progress, so execute must run inside one.
    undoApi.finishGlobalCommandSession(DB.currentChange(), user, session)
  }
}

internal fun reportSessionProblem(message: String, e: Throwable) {
  UndoApiImpl.logger.error(e, message)
}

/** The description of a group reverting [whatAreUndoing]: their descriptions, or their count. */
internal fun descriptionForUndo(model: GlobalUndoModel, whatAreUndoing: List<UndoGroupReference>): String {
  // Missing descriptions are skipped and repeats kept once: three groups, two described "Rename",
  // give "Revert Rename".
  val descriptions = whatAreUndoing.mapNotNull { model.resolve(it).attributes.map[UndoGroupAttributes.description] }.distinct()
  // With no descriptions at all, three groups give "Revert 3 changes".
  return "Revert " + descriptions.ifEmpty { listOf("${whatAreUndoing.size} changes") }.joinToString(", ")
}

/** The group's branch while its history still exists: a document group's edit log must. */
internal fun branch(group: ResolvedUndoGroup): FileBranch? =
  group.fileBranch?.takeIf { branch -> branch.logData.isa(DocumentUndoLogDataReference.type)?.let { it.getEditLogEntity() != null } ?: true }

/** The patch of each group: a file's content before and after, a document's text before and after, or a move. */
internal fun getGlobalPatchFor(model: GlobalUndoModel, subgroups: List<UndoGroupReference>): Flow<UndoApi.PatchDelta> = flow {
  // Throws NullPointerException when no content storage is registered.
  val storage = service(ContentStorageApi)?.api!!
  for (reference in subgroups) {
    when (val group = model.getUndoLog(reference).resolve(reference)) {
      is FileUndoGroupView -> emit(UndoApi.PatchDelta(
        reference.logData,
        reference.logData.isa(FileViewLogDataReference.type)?.fileAddress,
        group.operation.contentBefore?.let { storage.readString(it) },
        group.operation.contentAfter?.let { storage.readString(it) }))
      is FileTreeUndoGroupView -> group.operations.filterIsInstance<FileModificationResult.DocumentMoveResult>().forEach {
        // One delta per document move; other results of a tree group produce none.
        emit(UndoApi.PatchDelta(reference.logData, it.toAddress, null, null, movedFrom = it.fromAddress))
      }
      is DocumentUndoGroup -> {
        // Groups whose edit log or document no longer exists are skipped.
        val editLog = reference.logData.isa(DocumentUndoLogDataReference.type)?.getEditLogEntity() ?: continue
        val document = entity(DocumentEntity.editLogAttr, editLog) ?: continue
        // the texts at the group's ends, reached by reverting the later edits of the current text
        val edits = editLog.editLog.edits
        fun textAt(version: Long): String =
          edits.subList(version.toInt(), edits.size).asReversed().fold(document.text.toString()) { text, edit -> edit.inverse().apply(text) }
        emit(UndoApi.PatchDelta(reference.logData, entity(DocumentFileEntity.editLogEntityAttr, editLog)?.fileAddress,
                                textAt(group.entryIndexFrom), textAt(group.entryIndexTo)))
      }
    }
  }
}

/** Describes the groups of a log from [index] on, for debugging. */
internal fun GlobalUndoModel.buildGlobalUndoDiff(logData: UndoLogDataReference, index: Long, userName: String?): String =
  getUndoLog(logData).groups.filter { it.globalGroup.undoPos >= index }.joinToString(prefix = "${userName ?: user.name}: ", separator = "; ") {
    "${it.globalGroup.undoPos} ${it.attributes.side} ${it.attributes.map[UndoGroupAttributes.description].orEmpty()}"
  }

/** Hands [f] the log data [logData] names; called inside a change. */
internal fun ChangeScope.update(logData: UndoLogDataReference, f: (UndoLogDataReference) -> Unit) {
  // Calls f with the same reference; nothing is written here.
  f(logData)
}

/**
 * Points [group] of this log at the global log position [globalLogPosition] of [user]'s log: a
 * document group gets it in its attributes (view groups are the global log's own). Answers the
 * log's reference, which stays the same.
 */
internal fun UndoLogDataReference.updateGlobalLogRefIn(group: UndoGroupReference, user: UserEntity, globalLogPosition: Long): UndoLogDataReference {
  // Non-document logs and logs with no undo data are returned unchanged.
  val editLog = isa(DocumentUndoLogDataReference.type)?.getEditLogEntity() ?: return this
  val undoLog = editLog.undoLog ?: return this
  UndoApiImpl.logger.trace { "group $group of ${user.name} joins global group $globalLogPosition" }
  // Only the matching group is rewritten, and its global position replaces any earlier value.
  editLog.undoLog = UndoLogData(undoLog.groups.map {
    if (it.globalGroup != group) it
    else it.copy(attributes = it.attributes.copy(map = it.attributes.map + (UndoGroupAttributes.globalLogPosition to globalLogPosition.toString())))
  })
  return this
}

/** References name their log by value, so rewriting the log's data must keep this group's log. */
internal fun UndoGroupReference.setLogData(logData: UndoLogDataReference) {
  // Throws IllegalStateException when the log differs.
  check(logData == this.logData) { "undo group $this cannot move to log $logData" }
}

/**
 * When a session ends with changes committed but not yet added to the session, by failure or
 * cancellation, its global group is closed with those changes only.
 */
internal fun startSessionCompletionHandler(
  session: UndoApiImpl.GlobalDiffSession,
  committedChanges: MutableList<Pair<FileModificationResult, List<UndoLogDataReference>>>,
  undoApi: UndoApiImpl,
  user: UserEntity,
): CompletionHandler = { cause ->
  if (committedChanges.isNotEmpty()) {
    UndoApiImpl.logger.warn { "undo session ended by $cause; its global group keeps ${committedChanges.size} committed changes" }
    // The session's changes are replaced by the committed ones only.
    session.changes.clear()
    session.changes.addAll(committedChanges)
    // Cleared so that a second completion closes nothing more.
    committedChanges.clear()
    // Opens its own write to close the global group.
    DB.write { undoApi.finishGlobalCommandSession(this, user, session) }
  }
}
