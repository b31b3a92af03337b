/*
 * Records a user's modifications into a per-user global undo log, and performs global undo or redo
 * by turning earlier undo groups into new modification requests and applying them. Each entry
 * point opens a command session with startGlobalCommandSession inside a change, which reserves a
 * placeholder group at the end of the log. Changes are then applied or recorded into the shared
 * GlobalDiffSession. Afterwards performCommit stores before and after file lists, and
 * finishGlobalCommandSession overwrites the placeholder at the same position. Undo first expands
 * the requested groups with buildClosure, then converts each per-log batch with
 * buildUndoModificationRequest before applying it through ModificationProcessor.
 */
package fleet.workspace.undo

import andel.operation.isIdentity
import andel.operation.normalizeHard
import andel.undo.DocumentUndoGroup
import andel.undo.DocumentUndoLogDataReference
import andel.undo.GlobalUndoInfo
import andel.undo.RedoUndoGroupKey
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupKey
import andel.undo.UndoGroupReference
import andel.undo.UndoLog
import andel.undo.UndoLogDataReference
import andel.undo.UndoUndoGroupKey
import andel.undo.asUndoStack
import andel.undo.composeSpreadInverted
import andel.undo.getPosition
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.encodeToByteArray
import fleet.api.orDefault
import fleet.api.codeinsight.GlobalDiff
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.UndoApi
import fleet.api.workspace.document.UndoApi.FileModificationResult
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.FileTreeUndoGroupView
import fleet.common.document.FileTreeViewLogDataReference
import fleet.common.document.FileUndoGroupView
import fleet.common.document.FileViewLogDataReference
import fleet.common.document.FileViewUndoLog
import fleet.common.document.GlobalUndoGroup
import fleet.common.document.GlobalUndoModel
import fleet.common.document.affectsFileTree
import fleet.common.document.fileTreeViewLogDataReferenceType
import fleet.common.document.getDocumentId
import fleet.common.document.getEditLog
import fleet.common.document.getEditLogEntity
import fleet.common.document.getGlobalUndoLog
import fleet.common.document.getGlobalUndoModel
import fleet.common.document.isCreation
import fleet.common.document.isDeletion
import fleet.common.document.openAndLeakTextDocument
import fleet.common.document.timestamp
import fleet.common.document.updateGlobalUndoLog
import fleet.common.undo.service
import fleet.common.user.UserEntity
import fleet.common.waitForWorkspaceDocumentService
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.fold

/**
 * pluginScope hosts the sagas in which undo, session and diff modifications run.
 */
class UndoApiImpl(val pluginScope: PluginScope) : UndoApi {
  /**
   * Non-extension entry point to the closure computation below, so callers can pass the model
   * explicitly.
   */
  internal fun buildClosure(model: GlobalUndoModel, isRedo: Boolean, seed: List<UndoGroupReference>) = model.buildClosure(isRedo, seed)

  /**
   * Computes a fixpoint starting from the seed groups. Each pass adds every companion group of
   * each known group. It also adds the entries of that group's undo log, or redo log when isRedo,
   * taken from the stack for as long as they compare at or above the group. The loop stops once a
   * pass adds nothing new. The result is then split into one batch per undo log, keyed by the
   * index of the log's last entry, and each batch is sorted by that log's comparator.
   */
  private fun GlobalUndoModel.buildClosure(isRedo: Boolean, seed: List<UndoGroupReference>): GlobalUndoInfo {
    val result = seed.toMutableSet()
    // grow the set until no new companion or dependent groups appear
    do {
      // A fresh set on each pass, because result is only extended after iteration, so it is never
      // modified while being iterated.
      val addition = LinkedHashSet<UndoGroupReference>()
      for (current in result) {
        addition.addAll(companionGroups(current))
        val undoLog = getUndoLog(current)
        addition.addAll(undoLog.asUndoStack(isRedo)
                          .takeWhile { undoLog.indicesComparator.compare(it.index, current) >= 0 }
                          .map { it.index })
      }
    } while (result.addAll(addition))
    // All groups of one log share the same last-entry index, so that index acts as the log's key;
    // last() must be non-null for every log here.
    val batches = result
      .groupBy { getUndoLog(it).last()!!.index }
      .map { (k, v) -> v.sortedWith(getUndoLog(k).indicesComparator) }
    return GlobalUndoInfo(batches)
  }

  companion object {
    val logger = KLoggers.logger(UndoApiImpl::class)

    /**
     * Finds the document owning the edit log, falling back to the file entity that owns it and its
     * open document, and as a last resort opens the file's document through the workspace document
     * service. A missing edit log entity or file entity throws on the !! rather than returning
     * null.
     */
    private suspend fun getOrReopenDocument(undoLog: DocumentUndoLogDataReference): DocumentEntity? {
      val editLogRef = undoLog.getEditLogEntity()!!
      return entity(DocumentEntity.editLogAttr, editLogRef) ?: run {
        val file = entity(DocumentFileEntity.editLogEntityAttr, editLogRef)!!
        file.document ?: run {
          val documentApi = waitForWorkspaceDocumentService()
          documentApi.openAndLeakTextDocument(file.fileAddress)
        }
      }
    }

    /**
     * Composes one inverted operation over the edit log span from the first group's start to the
     * last group's end, restricted to the entry indices of these groups. The groups must be
     * non-empty and in log order, as buildClosure sorts them. The result is versioned at the last
     * group's entryIndexTo, so it applies on top of that edit.
     */
    private fun prepareUndoOperationForDocument(
      documentEntity: DocumentEntity,
      undoGroups: List<DocumentUndoGroup>,
    ): VersionedOperation {
      val indicesToIntersect = undoGroups.flatMap { it.entryIndices }
      val editLog = documentEntity.getEditLog()
      val operationComposedFromInitial = composeSpreadInverted(
        editLog,
        undoGroups.first().entryIndexFrom,
        undoGroups.last().entryIndexTo,
        indicesToIntersect
      )
      return VersionedOperation(
        undoGroups.last().entryIndexTo,
        operationComposedFromInitial.normalizeHard()
      )
    }

    /**
     * Walks groups and their operations newest first. Inverse file changes are keyed by the file's
     * current address, and chained moves collapse into one move from the current address back to
     * the oldest one. For example, A→B then B→C is seen as B→C first, giving moves[C]=B and
     * movesBackward[B]=C. Then A→B resolves B to C, giving moves[C]=A and movesBackward[A]=C. A
     * change made earlier at B is therefore filed under C.
     */
    private fun buildUndoModificationRequest(groups: List<FileTreeUndoGroupView>): List<ModificationRequest> {
      val modifications = mutableMapOf<FileAddress, MutableList<ContentChange>>()
      // Keyed by current address, valued by the address the file must be moved back to.
      val moves = mutableMapOf<FileAddress, FileAddress>()  // move from key to value
      // Maps an address seen earlier in history to the file's current address, so older changes
      // and moves resolve to where the file is now.
      val movesBackward = mutableMapOf<FileAddress, FileAddress>()
      groups.asReversed().forEach { group ->
        group.operations.asReversed().forEach { change ->
          when (change) {
            is FileModificationResult.FileChange -> {
              val addressBefore = movesBackward[change.fileAddress] ?: change.fileAddress
              modifications.getOrPut(addressBefore, { mutableListOf() })
                .add(change.operation.inverse())
            }
            is FileModificationResult.DocumentMoveResult -> {
              val addressBefore = movesBackward[change.toAddress] ?: change.toAddress
              moves[addressBefore] = change.fromAddress
              movesBackward[change.fromAddress] = movesBackward[change.toAddress] ?: change.toAddress
            }
            else -> {
              // Other result kinds cannot be inverted here; they are logged and left out of the
              // request.
              logger.error { "unsupported change $change in file tree undo group ${group.globalGroup}" }
            }
          }
        }
      }

      // Content changes get a priority from calculatePriority and moves get 1. The stable
      // ascending sort runs deletions first, deepest first, then plain edits at 0, then moves,
      // then creations from shallow to deep, with ties keeping map order.
      val actionsWithDepth: List<Pair<ModificationRequest, Int>> =
        modifications
          .map { (addr, changes) -> ConsequentContentChanges(addr, changes) to calculatePriority(changes, addr) }
          .plus(moves.map { (fromAddr, toAddr) -> FileMoveRequest(fromAddr, toAddr) to 1 })
      return actionsWithDepth.sortedBy { (_, depth) -> depth }.map { (action, _) -> action }
    }

    /**
     * Orders a file's changes by path depth. If the last change deletes the file, the priority is
     * minus the component count, so /a/b/c.txt at -3 goes before /a/b at -2. If the first change
     * creates it, the count is positive, so parents are created before children. Otherwise the
     * priority is 0.
     */
    private fun calculatePriority(changes: List<ContentChange>, addr: FileAddress): Int {
      return if (changes.last().isDeletion()) {
        // removal - deepest first
        -addr.path.components.count()
      }
      else if (changes.first().isCreation()) {
        // creation - shallowest first
        addr.path.components.count()
      }
      else {
        0
      }
    }

    /**
     * Converts one batch into requests according to the log type. distinct().single() requires
     * every reference to share one logData, and throws on an empty or mixed batch. An empty result
     * tells the caller there is nothing to apply.
     */
    suspend fun buildUndoModificationRequest(undoLog: UndoLog, homogeneousPart: List<UndoGroupReference>): List<ModificationRequest> {
      val singleLogType = homogeneousPart.map { it.logData }.distinct().single()

      return when (singleLogType.typeId) {
        DocumentUndoLogDataReference.type.typeId -> {
          val logData = singleLogType.isa(DocumentUndoLogDataReference.type)!!
          // When the document cannot be reopened, the error is logged and the whole batch for this
          // document is dropped rather than failing the undo.
          val document = getOrReopenDocument(logData) ?: run {
            val fileAddress = (undoLog as? FileViewUndoLog)?.fileAddress
            ModificationProcessor.logger.error { "Could not find document for edit log ${logData.editLogId} $fileAddress. Skipped undoing changes in that document." }
            return emptyList()
          }
          val documentUndoGroups = homogeneousPart.map { undoLog.resolve(it) as DocumentUndoGroup }
          val operation = prepareUndoOperationForDocument(document, documentUndoGroups)
          // An identity operation would change nothing, so no request is produced and
          // completeGlobalUndo skips the batch.
          if (operation.operation.isIdentity()) {
            emptyList()
          }
          else {
            val documentId = logData.getDocumentId()
            listOf(DocumentOperationRequest(documentId!!, operation))
          }
        }
        FileViewLogDataReference.type.typeId -> {
          val singleFileLogRef = singleLogType.isa(FileViewLogDataReference.type)!!
          val fileContentUndoGroups = homogeneousPart.map { undoLog.resolve(it) as FileUndoGroupView }
          // All group operations form one sequence for the file, and inverse() turns that sequence
          // into the undoing change.
          listOf(ConsequentContentChanges(singleFileLogRef.fileAddress,
                                          fileContentUndoGroups.map { it.operation }).inverse())
        }
        fileTreeViewLogDataReferenceType.typeId -> {
          val groups = homogeneousPart.map { undoLog.resolve(it) as FileTreeUndoGroupView }
          buildUndoModificationRequest(groups)
        }
        else -> throw IllegalArgumentException("unknown undo log class: $singleLogType")
      }
    }
  }

  /**
   * Returns a cold flow, so nothing is undone until it is collected. For each batch of the closure
   * it emits WillSubmitSubgroup per group, drops groups whose branch is null, and builds the
   * requests. Inside a saga it opens a session, runs processIntoLog into a fresh log, and applies
   * the requests only if that log is non-empty. It then commits and finishes the session. An
   * UndoException is reported and emitted as Problem, and the next batch still runs.
   */
  override suspend fun completeGlobalUndo(
    userId: UID,
    groupsToUndo: List<UndoGroupReference>,
    alreadyCreatedGroupRef: UndoGroupReference?,
    isRedo: Boolean,
  ): Flow<UndoApi.GlobalUndoNotificationEvent> {
    return flow {
      val user = byUidOrNull(userId)!! as UserEntity
      val undoModel = user.getGlobalUndoModel()
      val allGroupsToUndo = undoModel.buildClosure(isRedo, groupsToUndo)
      logger.trace { "undoing ${groupsToUndo} (all groups: $allGroupsToUndo)" }
      // No groups resolved at all, so the flow completes without emitting any event.
      if (allGroupsToUndo.isEmpty()) {
        return@flow
      }

      for (undoGroupsInBatch in allGroupsToUndo) {
        logger.trace { "undo ${undoGroupsInBatch}" }
        // Every group in a batch comes from the same undo log, so the first group's logData stands
        // for the whole batch.
        val logData = undoGroupsInBatch.first().logData
        val heterogeneousUndoGroups = undoGroupsInBatch.mapNotNull { reference ->
          val undoGroup = undoModel.resolve(reference)!!
          this@flow.emit(UndoApi.GlobalUndoNotificationEvent.WillSubmitSubgroup(logData, undoGroup.side))
          if (branch(undoGroup) == null) {
            logger.error { "skipping undo for $undoGroup as its branch is null" }
            return@mapNotNull null
          }
          undoGroup
        }
        var priority: UndoGroupPriority = UndoGroupPriority.Arbitrary
        // If any group is not covered by the model's global version, the undo is applied with
        // strict priority. A user name is kept only when the batch is exactly one redo group.
        val relevantUserName = if (heterogeneousUndoGroups.any { !it.isCoveredBy(undoModel.globalVersion) }) {
          priority = UndoGroupPriority.Strict
          if (heterogeneousUndoGroups.count() == 1 && heterogeneousUndoGroups.single().isRedoGroup) {
            heterogeneousUndoGroups.single().fileBranch?.user?.name
          } else null
        } else null
        val undoGroupContent = buildUndoModificationRequest(undoModel.getUndoLog(logData), heterogeneousUndoGroups.map { it.globalGroup })

        if (undoGroupContent.isEmpty()) {
          logger.trace { "skipping undo group at $logData as it has no meaningful modifications" }
          continue
        }
        try {
          pluginScope.saga {
            val fileLogForGroupUndo = FileViewUndoLog(mutableListOf<ModificationRequest>())
            val undoGlobalDiffSession = change {
              startGlobalCommandSession(this, user)
            }

            ModificationProcessor.processIntoLog(
              undoGroupContent,
              fileLogForGroupUndo,
              LogContentProcessor.acceptAllProcessor,
              batchOperations = false,
              ignoreDiff = false,
            )
            if (fileLogForGroupUndo.isNotEmpty()) {
              // The key references the originally requested groups, not the whole closure, and
              // carries the undo/redo kind.
              val undoGroupKey = createUndoGroupKey(isRedo, groupsToUndo, descriptionForUndo(undoModel, whatAreUndoing = groupsToUndo))
              logger.trace { "completing undo with key $undoGroupKey" }
              checkNotNull(ModificationProcessor.applyModification(undoGroupContent, undoGroupKey, undoGlobalDiffSession,
                                                                   fileLog = fileLogForGroupUndo, priority = priority)) {
                "We supply a complete log here, but for some reason it's not applied: $undoGroupContent"
              }
              this@flow.emit(UndoApi.GlobalUndoNotificationEvent.UndoSubgroupDescription(logData, fileLogForGroupUndo))
            }
            else {
              // Nothing was logged, so the pre-created group, if given, is linked to this
              // session's position in the global log instead.
              alreadyCreatedGroupRef?.let { setGlobalLogRef(user, it, undoGlobalDiffSession.globalLogPosition) }
            }
            service(ContentStorageApi)?.api!!.performCommit(undoGlobalDiffSession)
            change {
              finishGlobalCommandSession(this, user, undoGlobalDiffSession)
            }
          }.valueOrThrow
          logger.debug {
            val diff = undoModel.buildGlobalUndoDiff(logData, undoGroupsInBatch.first().getIndex()!!, relevantUserName)
            "undo finished with undo diff: $diff"
          }
        }
        catch (e: UndoException) {
          // The failure is both reported and emitted, so collectors see it while later batches
          // continue.
          reportSessionProblem("global undo refused to apply", e)
          emit(UndoApi.GlobalUndoNotificationEvent.Problem("global undo refused to apply", e))
        }
      }
    }
  }

  /**
   * Runs in one change. update passes the current logData to the lambda, which stores
   * updateGlobalLogRefIn's result, and that value is then written back as the group's logData.
   */
  internal suspend fun setGlobalLogRef(
    user: UserEntity,
    primaryUndoGroup: UndoGroupReference,
    globalLogPosition: Long,
  ) {
    change {
      var new = primaryUndoGroup.logData
      update(new) { old ->
        new = old.updateGlobalLogRefIn(primaryUndoGroup, user, globalLogPosition)
      }
      primaryUndoGroup.setLogData(new)
    }
  }

  /**
   * Redo produces a RedoUndoGroupKey and undo an UndoUndoGroupKey; both record the reverted
   * references and optional description.
   */
  internal fun createUndoGroupKey(isRedo: Boolean, reverted: List<UndoGroupReference>, description: String?): UndoGroupKey {
    return if (isRedo) RedoUndoGroupKey(reverted, description) else UndoUndoGroupKey(reverted, description)
  }

  /**
   * Collects the companion groups of the global group and splits them per undo log, using the same
   * last-entry key as buildClosure. The per-log patches are concatenated in map order with
   * flatMapConcat, so one log's deltas finish before the next start.
   */
  override suspend fun getGlobalPatch(userId: UID, globalGroupRef: Long): Flow<UndoApi.PatchDelta> {
    val user = byUidOrNull(userId)!! as UserEntity
    val model = user.getGlobalUndoModel()
    val undoGroupsInAggregation = model.companionGroups(globalGroupRef)
    val patchedFiles = undoGroupsInAggregation.groupBy { model.getUndoLog(it).last()!!.index }.entries
    return patchedFiles.asFlow().flatMapConcat { (_, subgroups) -> getGlobalPatchFor(model, subgroups) }
  }


  /**
   * Mutable state of one command session. attributes maps log references to group attributes, and
   * globalLogPosition is the slot reserved in the user's global undo log. changes holds each
   * result in arrival order with the log references that track it.
   */
  data class GlobalDiffSession(
    val attributes: MutableMap<UndoLogDataReference, UndoGroupAttributes>,
    val globalLogPosition: Long,
    val changes: MutableList<Pair<FileModificationResult, List<UndoLogDataReference>>>,
  ) {
    /**
     * Document edits are tracked only under their document group's log data, and no attributes are
     * stored for them.
     */
    fun recordChange(change: FileModificationResult.DocumentModificationResult) {
      changes.add(change to listOf(change.documentGroup.logData))
    }

    /**
     * A file change is tracked under its file's view log and, when it affects the file tree, also
     * under the shared file-tree log. Both references get the attributes, and a later call
     * overwrites an earlier one for the same reference.
     */
    private fun recordChange(change: FileModificationResult.FileChange, undoGroupKey: UndoGroupAttributes) {
      val tracks = listOfNotNull(
        FileViewLogDataReference.type.reference(FileViewLogDataReference(change.fileAddress)),
        fileTreeViewLogDataReferenceType.reference(FileTreeViewLogDataReference).takeIf { change.operation.affectsFileTree },
      )
      for (ref in tracks) {
        attributes[ref] = undoGroupKey
      }
      changes.add(change to tracks)
    }

    /**
     * Moves are tracked only under the file-tree log.
     */
    private fun recordChange(change: FileModificationResult.DocumentMoveResult) {
      changes.add(change to listOf(fileTreeViewLogDataReferenceType.reference(FileTreeViewLogDataReference)))
    }

    /**
     * Dispatches on the result kind; empty results are neither committed nor tracked in any log.
     */
    fun recordChange(change: FileModificationResult, undoGroupKey: UndoGroupAttributes) {
      return when (change) {
        is FileModificationResult.DocumentModificationResult -> recordChange(change)
        is FileModificationResult.FileChange -> recordChange(change, undoGroupKey)
        is FileModificationResult.DocumentMoveResult -> recordChange(change)
        is FileModificationResult.EmptyModificationResult -> {
          // do nothing,
          // do not add it to files to commit
          // do not insert to undo log
        }
      }
    }
  }

  /**
   * Must run inside a change scope. The current log size becomes the session's position, and an
   * empty placeholder group is written there. The returned session remembers that position so
   * finishGlobalCommandSession replaces the same slot.
   */
  internal fun startGlobalCommandSession(
    scope: ChangeScope,
    user: UserEntity,
  ): GlobalDiffSession {
    val globalLogPosition = user.getGlobalUndoLog().size()
    user.updateGlobalUndoLog(
      scope,
      globalLogPosition,
      GlobalUndoGroup(
        mapOf(),
        false,
        listOf(),
        mapOf(),
      )
    )
    return GlobalDiffSession(mutableMapOf(), globalLogPosition, mutableListOf())
  }

  /**
   * Replaces the placeholder with the session's attributes, the recorded results in order, and a
   * map from each log reference to the indices of results it tracks. For example, a file change at
   * index 0 that affects the tree plus a move at index 1 maps the file's view log to [0] and the
   * file-tree log to [0, 1].
   */
  internal fun finishGlobalCommandSession(
    scope: ChangeScope,
    user: UserEntity,
    globalDiffSession: GlobalDiffSession,
  ) {
    user.updateGlobalUndoLog(
      scope,
      globalDiffSession.globalLogPosition.getPosition(),
      GlobalUndoGroup(
        globalDiffSession.attributes,
        true,
        globalDiffSession.changes.map { (change, _) -> change },
        globalDiffSession.changes.flatMapIndexed { index, (_, refs) -> refs.map { it to index } }.groupBy({ it.first }, { it.second }),
      )
    )
  }

  /**
   * Records each emitted result into a new session. The finally block commits and finishes even if
   * collecting the flow throws, so the reserved slot is always completed.
   */
  override suspend fun recordPatch(userId: UID, changes: Flow<FileModificationResult>, undoGroupKey: UndoGroupAttributes) {
    val user = byUidOrNull(userId)!! as UserEntity
    val globalUndoGroupInfo =
      change {
        startGlobalCommandSession(this, user)
      }
    try {
      changes.collect { change ->
        globalUndoGroupInfo.recordChange(change, undoGroupKey)
      }
    } finally {
      service(ContentStorageApi)?.api!!.performCommit(globalUndoGroupInfo)
      change {
        finishGlobalCommandSession(this, user, globalUndoGroupInfo)
      }
    }
  }

  /**
   * Folds the operation flow into one FileViewUndoLog. Content operations add their changes with a
   * child describing before and after content, file-tree operations add only their converted
   * change, and other kinds are ignored. The log is then applied as one change set with arbitrary
   * priority, and commit and finish run in finally.
   */
  override suspend fun startSession(userId: UID, undoGroupKey: UndoGroupAttributes, operations: Flow<UndoApi.UndoOperation>) {
    val user = byUidOrNull(userId)!! as UserEntity
    val undoGlobalDiffSession =
      change {
        startGlobalCommandSession(this, user)
      }
    pluginScope.saga {
      try {
        val fileAccessor = operations.fold(FileViewUndoLog(mutableListOf<ContentChange>())) { fileAccessor, singleContentChangeBatch ->
          when (singleContentChangeBatch) {
            is UndoApi.UndoOperation.Content -> {
              fileAccessor.applyChanges(singleContentChangeBatch.changes,
                                        parent = null,
                                        child = ContentChange(
                                          contentBefore = singleContentChangeBatch.contentBefore,
                                          contentAfter = singleContentChangeBatch.contentAfter,
                                          affectsFileTree = singleContentChangeBatch.affectsFileTree,
                                        )
              )
            }
            is UndoApi.UndoOperation.FileTree -> {
              fileAccessor.applyChanges(listOf(), parent = null, child = singleContentChangeBatch.change.toContentChange())
            }
            else -> fileAccessor
          }
        }
        ModificationProcessor.applyModification(
          content = listOf(ConsequentContentChanges(FileAddress.empty, fileAccessor)),
          undoGroupKey = undoGroupKey,
          globalDiffSession = undoGlobalDiffSession,
          priority = UndoGroupPriority.Arbitrary,
        )
      } finally {
        service(ContentStorageApi)?.api!!.performCommit(undoGlobalDiffSession)
        change {
          finishGlobalCommandSession(this, user, undoGlobalDiffSession)
        }
      }
    }.valueOrThrow
  }

  /**
   * Cold flow: the diff is applied within a saga only when collected, and the shown code emits no
   * events itself. The session is always committed and finished, even when applying fails.
   */
  override suspend fun applyDiff(
    userId: UID,
    globalDiff: GlobalDiff,
    groupKey: UndoGroupAttributes,
  ): Flow<UndoApi.GlobalUndoNotificationEvent> {
    return flow {
      val user = byUidOrNull(userId)!! as UserEntity
      logger.trace { "applying diff: $globalDiff" }

      pluginScope.saga {
        val globalUndoDiffSession: GlobalDiffSession =
          change {
            startGlobalCommandSession(this, user)
          }
        try {
          applyGlobalDiff(globalDiff, user, groupKey, globalUndoDiffSession)
        } finally {
          service(ContentStorageApi)?.api!!.performCommit(globalUndoDiffSession)
          change {
            finishGlobalCommandSession(this, user, globalUndoDiffSession)
          }
        }
      }.valueOrThrow
    }
  }

  /**
   * Applies the diff in a fixed order: moves, then document changes, then file changes, then
   * additions, then removals. Every piece goes through applyModificationUntilSuccess within the
   * one session.
   */
  internal suspend fun applyGlobalDiff(
    globalDiff: GlobalDiff,
    user: UserEntity,
    groupKey: UndoGroupAttributes,
    globalDiffSession: GlobalDiffSession,
  ) {
    for ((fromAddr, toAddr) in globalDiff.movedFiles) {
      logger.trace { "  moving file $fromAddr -> $toAddr" }
      val content = FileMoveRequest(fromAddr, toAddr)
      ModificationProcessor.applyModificationUntilSuccess(user, content, groupKey, globalDiffSession)
    }
    for ((docId, diff) in globalDiff.changedDocuments) {
      logger.trace { "  changing doc $docId : ${diff.toString().take(500)}" }
      val content = DocumentOperationRequest(docId, diff)
      ModificationProcessor.applyModificationUntilSuccess(user, content, groupKey, globalDiffSession)
    }
    for ((changedFileAddr, diff) in globalDiff.changedFiles) {
      logger.trace { "  changing file $changedFileAddr : ${diff.toString().take(500)}" }
      val doc = entity(DocumentFileEntity.fileAddressAttr, changedFileAddr)?.document
      // A changed file with an open document is edited through the document, versioned at the
      // document's current timestamp; otherwise the file content is changed directly.
      if (doc != null) {
        val content = DocumentOperationRequest(
          doc.uid,
          VersionedOperation(doc.timestamp, diff),
        )
        ModificationProcessor.applyModificationUntilSuccess(user, content, groupKey, globalDiffSession)
      }
      else {
        val content = FileOperationRequest(changedFileAddr, diff)
        ModificationProcessor.applyModificationUntilSuccess(user, content, groupKey, globalDiffSession)
      }
    }
    for ((addedFileAddr, content) in globalDiff.addedFiles) {
      logger.trace { "  adding file $addedFileAddr : ${content.take(500)}" }
      // An existing file entity's read charset is reused, and otherwise the default is used.
      val encoding = entity(DocumentFileEntity.fileAddressAttr, addedFileAddr)?.readCharset.orDefault()
      // A null before-content together with the new content describes a creation.
      val addedFileChange = RebasedChange(addedFileAddr, null, content, encoding)
      ModificationProcessor.applyModificationUntilSuccess(user, addedFileChange, groupKey, globalDiffSession)
    }
    for ((removedFileAddr, content) in globalDiff.removedFiles) {
      logger.trace { "  deleting file $removedFileAddr" }
      val documentFile = entity(DocumentFileEntity.fileAddressAttr, removedFileAddr)
      // The removed content is encoded with the file's charset and stored as a blob, so the
      // deletion records what the file contained.
      val contentBlob = Blob(content.encodeToByteArray(documentFile?.readCharset.orDefault()))
      val contentRef = service(ContentStorageApi)?.api!!.createBlob(
        contentBlob,
        documentFile?.readCharset)
      // Content before is the stored blob and content after is null, which makes this a deletion.
      val contentChange = ContentChange(contentRef, null)
      val deleteFileChange = ConsequentContentChanges(removedFileAddr, listOf(contentChange))
      ModificationProcessor.applyModificationUntilSuccess(user, deleteFileChange, groupKey, globalDiffSession)
    }
  }

  /**
   * Exposes the private commit extension to other internal code.
   */
  internal suspend fun performCommit(api: ContentStorageApi, session: GlobalDiffSession) = api.performCommit(session)

  /**
   * Sends two file lists to content storage. The first holds the before-content of every recorded
   * file change and the second the after-content. Changes without content on that side, such as
   * the before of a creation, are left out. Document edits and moves are not listed.
   */
  private suspend fun ContentStorageApi.performCommit(globalUndoGroupInfo: GlobalDiffSession) {
    createFileList(globalUndoGroupInfo.changes.map { it.first }.filterIsInstance<FileModificationResult.FileChange>().mapNotNull { fileChange ->
      fileChange.operation.contentBefore?.let {
        ContentStorageApi.FileListEntry(
          fileChange.fileAddress,
          it,
          null)
      }
    })
    createFileList(globalUndoGroupInfo.changes.map { it.first }.filterIsInstance<FileModificationResult.FileChange>().mapNotNull { fileChange ->
      fileChange.operation.contentAfter?.let {
        ContentStorageApi.FileListEntry(
          fileChange.fileAddress,
          it,
          null)
      }
    })
  }
}
