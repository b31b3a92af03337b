/*
 * Dispatches each undo operation of a session. Diffs are applied to the shared global diff
 * session, and file modifications are recorded in it. A commit result commits that session and
 * moves its changes into committedChanges, the list shared with runStartSession. Other operation
 * kinds are ignored.
 */
package fleet.workspace.undo

import andel.undo.UndoGroupAttributes
import andel.undo.UndoLogDataReference

import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.UndoApi
import fleet.common.undo.service
import fleet.common.user.UserEntity

import kotlinx.coroutines.flow.FlowCollector

internal class StartSessionCollector(
  private val undoApiImpl: UndoApiImpl,
  private val user: UserEntity,
  private val undoGroupKey: UndoGroupAttributes,
  private val globalDiffSession: UndoApiImpl.GlobalDiffSession,
  private val committedChanges: MutableList<Pair<UndoApi.FileModificationResult, List<UndoLogDataReference>>>) : FlowCollector<UndoApi.UndoOperation> {
  override suspend fun emit(value: UndoApi.UndoOperation) {
    when (value) {
      is UndoApi.UndoOperation.ApplyDiffOperation -> {
        undoApiImpl.applyGlobalDiff(value.globalDiff, user, undoGroupKey, globalDiffSession)
      }
      is UndoApi.UndoOperation.ApplyFileModification -> {
        globalDiffSession.recordChange(value.fileModificationResult, undoGroupKey)
      }
      // Changes are copied only after the commit and then cleared, so a later commit or the final
      // one in runStartSession does not list them twice.
      UndoApi.UndoOperation.CommitResult -> {
        val contentStorageApi = ContentStorageApi.service()?.api!!
        undoApiImpl.performCommit(contentStorageApi, globalDiffSession)
        committedChanges.addAll(globalDiffSession.changes)
        globalDiffSession.changes.clear()
      }
      else -> Unit
    }
  }
}
