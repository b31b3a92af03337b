/*
 * Runs one user's global undo or redo across several undo logs at once. invoke checks log
 * consistency, asks undoApi.buildClosure for the groups to revert in each log and picks a
 * description, then opens a global command session inside a change block. It walks each log's
 * groups, splits them into runs sharing the same log data, turns each run into modification
 * requests and applies them, sending Started and Problem events to the collector. The finally
 * block commits the session, runs GlobalCommitBlock and checks consistency again, so the commit
 * happens even when applying a request throws.
 */
package fleet.workspace.undo

import andel.undo.DocumentUndoLogDataReference
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import andel.undo.getPosition
import andel.undo.revertedGroups

import fleet.api.errorOrNull
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.UndoApi.FileModificationResult.DocumentModificationResult
import fleet.api.workspace.document.UndoApi.GlobalCommandStats
import fleet.api.workspace.document.UndoApi.GlobalUndoNotificationEvent
import fleet.common.document.FileTreeViewLogDataReference
import fleet.common.document.FileViewLogDataReference
import fleet.common.document.UndoConsistency
import fleet.common.document.fileTreeViewLogDataReferenceType
import fleet.common.document.globalUndoModel
import fleet.common.document.resolve
import fleet.common.undo.service
import fleet.common.user.UserEntity
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.util.UID

import kotlinx.coroutines.flow.FlowCollector

private class CompleteGlobalUndo(
  private val userId: UID,
  private val undoApi: UndoApiImpl,
  private val isRedo: Boolean,
  private val groupsToUndo: List<UndoGroupReference>,
  private val alreadyCreatedGroupRef: UndoGroupReference?,
) {
  suspend operator fun invoke(flow: FlowCollector<GlobalUndoNotificationEvent>) {
    // Throws if no entity has this uid or if it is not a UserEntity.
    val user = byUidOrNull(userId)!! as UserEntity
    run {
      // Broken invariants are only logged; the undo still goes ahead.
      val problems = UndoConsistency.checkAll(user)
      for (problem in problems) {
        UndoApiImpl.logger.error { "Undo log invariant broken, anyway going to global undo: $problem" }
      }
    }
    val model = user.globalUndoModel
    val globalUndoInfo = undoApi.buildClosure(model, isRedo, groupsToUndo)
    val description =
      if (alreadyCreatedGroupRef != null) {
        run {
          val alreadyCreatedRef = model.resolve(alreadyCreatedGroupRef)
          val revertedGroups = alreadyCreatedRef.revertedGroups(isRedo)
          // The pre-existing group must revert exactly groupsToUndo, or require throws
          // IllegalArgumentException.
          require(groupsToUndo == revertedGroups)
        }
        model.resolve(alreadyCreatedGroupRef).attributes.map[UndoGroupAttributes.description]
      }
      else {
        // Takes the description of the last requested group, and throws if groupsToUndo is empty.
        model.resolve(groupsToUndo.last()).attributes.map[UndoGroupAttributes.description]
      }
    // nothing to commit
    if (globalUndoInfo.includedGroupsByLog.size == 1 && alreadyCreatedGroupRef != null) {
      require(globalUndoInfo.includedGroupsByLog.single() == groupsToUndo)
      return
    }
    val session = change { undoApi.startGlobalCommandSession(this, user) }
    // The six nulls fill the leading fields; the counts are logs whose last group is a file view
    // or document log, and the total number of groups.
    val stats = GlobalCommandStats(
      null, null, null, null, null, null,
      globalUndoInfo.includedGroupsByLog
        .count { groupsInLog -> groupsInLog.last().logData.typeId in listOf(FileViewLogDataReference.type.typeId, DocumentUndoLogDataReference.type.typeId) },
      globalUndoInfo.includedGroupsByLog.sumOf { it.size }
    )
    try {
      var started = false
      // Redo walks the logs in the reverse of the closure's order.
      val groupsPerLog = if (isRedo) globalUndoInfo.includedGroupsByLog.asReversed() else globalUndoInfo.includedGroupsByLog
      for (documentOrFileGroups in groupsPerLog) {
        val lastGroup = documentOrFileGroups.last()
        val undoLog = model.getUndoLog(lastGroup)
        val chunks =
          if (alreadyCreatedGroupRef != null &&
              model.getUndoLog(alreadyCreatedGroupRef).last()!!.index == undoLog.last()!!.index) {
            session.recordChange(DocumentModificationResult(alreadyCreatedGroupRef))
            undoApi.setGlobalLogRef(user, alreadyCreatedGroupRef, session.globalLogPosition)
            // the already created group belongs to this log
            chunkByLogData(documentOrFileGroups + alreadyCreatedGroupRef)
          }
          else
            chunkByLogData(documentOrFileGroups)
        // Later runs are reverted first.
        for (part in chunks.asReversed()) {
          // The pre-existing group is excluded from the groups that the new undo key names.
          val userAssignedGroups = part - setOfNotNull(alreadyCreatedGroupRef)
          // A run's own description wins, falling back to the overall one.
          val description = model.resolve(part.first()).attributes.map[UndoGroupAttributes.description] ?: description
          val undoRequestAttrs = undoApi.createUndoGroupKey(isRedo, userAssignedGroups, description).toAttributes()
          val undoRequest =
            UndoApiImpl.buildUndoModificationRequest(undoLog, part)
          if (part.last().logData.typeId == fileTreeViewLogDataReferenceType.typeId) {
            session.attributes.put(
              fileTreeViewLogDataReferenceType.reference(FileTreeViewLogDataReference),
              undoRequestAttrs
            )
          }
          for (modificationRequest in undoRequest) {
            // Started is sent once, just before the first request, and is never sent if there are
            // no requests.
            if (!started) {
              flow.emit(GlobalUndoNotificationEvent.Started(stats, session.globalLogPosition.getPosition()))
              started = true
            }
            val modificationResult = ModificationProcessor.applyModificationUntilSuccess(
              user, modificationRequest, undoRequestAttrs, session
            )
            // Failures are reported and logged, and the loop moves on to the next request.
            modificationResult.errorOrNull()?.let { problem ->
              flow.emit(GlobalUndoNotificationEvent.Problem(problem.message))
              UndoApiImpl.logger.warn { problem }
            }
          }
        }
      }
    }
    finally {
      val contentStorage = service(ContentStorageApi)
      // Throws if no content storage service is available.
      undoApi.performCommit(contentStorage?.api!!, session)
      change {
        GlobalCommitBlock(undoApi, user, session).execute()
      }
      for (problem in UndoConsistency.checkAll(user)) {
        UndoApiImpl.logger.error { "Undo log invariant broken after performing global undo: $problem" }
      }
    }
  }
  /**
   * Splits groups into consecutive runs with equal logData, keeping their order: A, A, B, A gives
   * [[A, A], [B], [A]]. Empty input yields one empty run.
   */
  private fun chunkByLogData(groups: List<UndoGroupReference>): List<List<UndoGroupReference>> {
    val result = mutableListOf<List<UndoGroupReference>>()
    var lastList = mutableListOf<UndoGroupReference>()
    var lastSelector: Any? = null
    for (elem in groups) {
      val currentSelector = elem.logData
      if (lastList.isNotEmpty() && currentSelector != lastSelector) {
        result.add(lastList)
        lastList = mutableListOf()
      }
      lastList.add(elem)
      lastSelector = currentSelector
    }
    result.add(lastList)
    return result
  }
}
