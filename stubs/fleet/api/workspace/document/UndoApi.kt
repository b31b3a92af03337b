// Stand-in for the larger product's global undo API: changes recorded across files and documents
// as global groups of a user, reverted together, and the events and patches that tell about them.
package fleet.api.workspace.document

import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import andel.undo.UndoGroupSide
import andel.undo.UndoLogDataReference
import fleet.api.FileAddress
import fleet.api.codeinsight.GlobalDiff
import fleet.common.document.FileViewUndoLog
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

interface UndoApi : RemoteApi<Unit> {
  /** Reverts (or with [isRedo] re-applies) the groups and every group that must go with them. */
  suspend fun completeGlobalUndo(
    userId: UID,
    groupsToUndo: List<UndoGroupReference>,
    alreadyCreatedGroupRef: UndoGroupReference?,
    isRedo: Boolean,
  ): Flow<GlobalUndoNotificationEvent>

  /** The changes of the global group at [globalGroupRef] in the user's global log. */
  suspend fun getGlobalPatch(userId: UID, globalGroupRef: Long): Flow<PatchDelta>

  /** Records changes made elsewhere as one global group. */
  suspend fun recordPatch(userId: UID, changes: Flow<FileModificationResult>, undoGroupKey: UndoGroupAttributes)

  suspend fun startSession(userId: UID, undoGroupKey: UndoGroupAttributes, operations: Flow<UndoOperation>)

  /** Applies the diff to files and documents as one global group. */
  suspend fun applyDiff(userId: UID, globalDiff: GlobalDiff, groupKey: UndoGroupAttributes): Flow<GlobalUndoNotificationEvent>

  @Serializable
  sealed class FileModificationResult {
    @Serializable
    data class FileChange(val fileAddress: FileAddress, val contentChange: ContentChange) : FileModificationResult() {
      val operation: ContentChange get() = contentChange
    }

    @Serializable
    data class DocumentModificationResult(val undoGroupReference: UndoGroupReference) : FileModificationResult() {
      val documentGroup: UndoGroupReference get() = undoGroupReference
    }

    @Serializable
    data class DocumentMoveResult(val fromAddress: FileAddress, val toAddress: FileAddress) : FileModificationResult()

    @Serializable
    data object EmptyModificationResult : FileModificationResult()
  }

  /** Counts of a global command; the optional ones are left out when unknown. */
  @Serializable
  data class GlobalCommandStats(
    val createdFiles: Int?,
    val deletedFiles: Int?,
    val movedFiles: Int?,
    val changedFiles: Int?,
    val insertedChars: Int?,
    val deletedChars: Int?,
    val contentLogs: Int,
    val groups: Int,
  )

  @Serializable
  sealed class GlobalUndoNotificationEvent {
    @Serializable
    data class Started(val stats: GlobalCommandStats, val globalLogPosition: Int) : GlobalUndoNotificationEvent()

    @Serializable
    data class WillSubmitSubgroup(val logData: UndoLogDataReference, val side: UndoGroupSide) : GlobalUndoNotificationEvent()

    @Serializable
    data class UndoSubgroupDescription(val logData: UndoLogDataReference, val entries: List<String>) : GlobalUndoNotificationEvent() {
      constructor(logData: UndoLogDataReference, log: FileViewUndoLog) : this(logData, log.entries.map { it.toString() })
    }

    @Serializable
    data class Problem(val message: String, val cause: String? = null) : GlobalUndoNotificationEvent() {
      constructor(message: String, cause: Throwable) : this(message, cause.toString())
    }
  }

  /** One file's part of a global patch: its text before and after, or the move that brought it. */
  @Serializable
  data class PatchDelta(
    val logData: UndoLogDataReference,
    val fileAddress: FileAddress?,
    val before: String?,
    val after: String?,
    val movedFrom: FileAddress? = null,
  )

  @Serializable
  sealed class UndoOperation {
    @Serializable
    data class Content(
      val changes: List<ContentChange>,
      val contentBefore: ContentStorageApi.BlobObjectHandle?,
      val contentAfter: ContentStorageApi.BlobObjectHandle?,
      val affectsFileTree: Boolean,
    ) : UndoOperation()

    @Serializable
    data class FileTree(val change: FileModificationResult.FileChange) : UndoOperation()

    @Serializable
    data class ApplyDiffOperation(val globalDiff: GlobalDiff) : UndoOperation()

    @Serializable
    data class ApplyFileModification(val fileModificationResult: FileModificationResult) : UndoOperation()

    @Serializable
    data object CommitResult : UndoOperation()
  }

  companion object : RemoteApiDescriptor<UndoApi>(UndoApi::class)
}
