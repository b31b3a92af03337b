/*
 * Runs one undo session: each operation from the flow goes to a StartSessionCollector, and when
 * the flow ends normally the changes committed along the way are returned to the global diff
 * session and committed once more. The completion handler, registered before collecting, shares
 * the same committedChanges list.
 */
package fleet.workspace.undo

import andel.undo.UndoGroupAttributes
import andel.undo.UndoLogDataReference

import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.UndoApi
import fleet.common.undo.service
import fleet.common.user.UserEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.job

internal suspend fun CoroutineScope.runStartSession(operations: Flow<UndoApi.UndoOperation>,
                                                    globalDiffSession: UndoApiImpl.GlobalDiffSession,
                                                    undoApiImpl: UndoApiImpl,
                                                    user: UserEntity,
                                                    undoGroupKey: UndoGroupAttributes) {
  val committedChanges = ArrayList<Pair<UndoApi.FileModificationResult, List<UndoLogDataReference>>>()
  // The handler is attached before collecting, so it holds the list even if collection throws or
  // is cancelled; on a normal exit the list is emptied first, so the handler then finds nothing in
  // it.
  coroutineContext.job.invokeOnCompletion(startSessionCompletionHandler(globalDiffSession, committedChanges, undoApiImpl, user))

  operations.collect(StartSessionCollector(undoApiImpl, user, undoGroupKey, globalDiffSession, committedChanges))

  // if we exit normally, apply committed changes & commit contents
  globalDiffSession.changes.addAll(committedChanges)
  committedChanges.clear()

  // The !! throws if the service or its api is absent, after the changes have already been moved.
  val contentStorageApi = ContentStorageApi.service()?.api!!
  undoApiImpl.performCommit(contentStorageApi, globalDiffSession)
}
