// Stand-in for the larger product's global undo model of a user: the user's log of global groups,
// and the undo logs seen through it (per file, the file tree, per document) with their groups.
package fleet.common.document

import andel.undo.DocumentUndoLogDataReference
import andel.undo.RedoUndoGroupKey
import andel.undo.UndoGroup
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference
import andel.undo.UndoGroupSide
import andel.undo.UndoLog
import andel.undo.UndoLogData
import andel.undo.UndoLogDataReference
import andel.undo.UndoLogDataReferenceType
import andel.undo.side
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.UndoApi.FileModificationResult
import fleet.common.user.UserEntity
import kotlinx.serialization.Serializable

/** The undo log of one file's content. */
@Serializable
data class FileViewLogDataReference(val fileAddress: FileAddress) {
  companion object {
    val type = UndoLogDataReferenceType("file", serializer())
  }
}

/** The undo log of the file tree: creations, deletions and moves. */
@Serializable
data object FileTreeViewLogDataReference

val fileTreeViewLogDataReferenceType = UndoLogDataReferenceType("fileTree", FileTreeViewLogDataReference.serializer())

/**
 * One slot of a user's global log: the changes of one global command, [index] naming for each
 * undo log the changes it tracks, [attributes] the group attributes per log. Unfinished while the
 * command runs.
 */
data class GlobalUndoGroup(
  val attributes: Map<UndoLogDataReference, UndoGroupAttributes>,
  val finished: Boolean,
  val changes: List<FileModificationResult>,
  val index: Map<UndoLogDataReference, List<Int>>,
)

class GlobalUndoLog(val groups: List<GlobalUndoGroup>) {
  fun size(): Long = groups.size.toLong()

  /** This log with [group] in slot [position], which is a taken slot or the next free one. */
  fun with(position: Long, group: GlobalUndoGroup): GlobalUndoLog {
    require(position in 0..size()) { "global log position $position out of 0..${size()}" }
    return GlobalUndoLog(if (position == size()) groups + group else groups.toMutableList().also { it[position.toInt()] = group })
  }
}

/** Holds a user's global log. */
data class GlobalUndoLogEntity(override val eid: EID) : Entity {
  val user: UserEntity by userAttr
  val log: GlobalUndoLog by logAttr

  companion object : EntityType<GlobalUndoLogEntity>(GlobalUndoLogEntity::class, ::GlobalUndoLogEntity) {
    val userAttr = requiredRef("user", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val logAttr = requiredTransient<GlobalUndoLog>("log")
  }
}

fun UserEntity.getGlobalUndoLog(): GlobalUndoLog = entity(GlobalUndoLogEntity.userAttr, this)?.log ?: GlobalUndoLog(emptyList())

fun UserEntity.updateGlobalUndoLog(scope: ChangeScope, position: Number, group: GlobalUndoGroup) {
  val holder = entity(GlobalUndoLogEntity.userAttr, this) ?: scope.new(GlobalUndoLogEntity) {
    it[GlobalUndoLogEntity.userAttr] = this@updateGlobalUndoLog
    it[GlobalUndoLogEntity.logAttr] = GlobalUndoLog(emptyList())
  }
  scope.set(holder, GlobalUndoLogEntity.logAttr, holder.log.with(position.toLong(), group))
}

fun UserEntity.getGlobalUndoModel(): GlobalUndoModel = GlobalUndoModel(this, getGlobalUndoLog())

/** Resolves a reference that may be absent; there must be one. */
fun GlobalUndoModel.resolve(reference: UndoGroupReference?): ResolvedUndoGroup = resolve(requireNotNull(reference) { "no undo group to resolve" })

/** A file's content group: the change of one global group to that file. */
data class FileUndoGroupView(
  override val globalGroup: UndoGroupReference,
  val operation: ContentChange,
  override val attributes: UndoGroupAttributes,
) : UndoGroup

/** A file tree group: the changes of one global group to the file tree. */
data class FileTreeUndoGroupView(
  override val globalGroup: UndoGroupReference,
  val operations: List<FileModificationResult>,
  override val attributes: UndoGroupAttributes,
) : UndoGroup

/**
 * The undo log of a file: its groups, or the entries (changes or requests) a command writes into
 * it while it runs.
 */
class FileViewUndoLog(content: MutableList<out Any>, val fileAddress: FileAddress? = null) : UndoLog {
  @Suppress("UNCHECKED_CAST")
  val entries: MutableList<Any> = content as MutableList<Any>

  override val groups: List<UndoGroup> get() = entries.filterIsInstance<FileUndoGroupView>()

  fun isNotEmpty(): Boolean = entries.isNotEmpty()

  /** Appends a batch: its [changes], then [child], which takes the place of [parent] if given. */
  fun applyChanges(changes: List<ContentChange>, parent: ContentChange?, child: ContentChange): FileViewUndoLog {
    parent?.let { entries.remove(it) }
    entries.addAll(changes)
    entries.add(child)
    return this
  }
}

private class ViewUndoLog(override val groups: List<UndoGroup>) : UndoLog

/** The history a group belongs to: its undo log, and the user who wrote it. */
data class FileBranch(val logData: UndoLogDataReference, val user: UserEntity?)

/** A group as the user's model sees it: where it sits in the global log, and its branch. */
class ResolvedUndoGroup(val group: UndoGroup, val fileBranch: FileBranch?, val globalPosition: Long?) : UndoGroup by group {
  val side: UndoGroupSide get() = attributes.side
  val isRedoGroup: Boolean get() = attributes.key is RedoUndoGroupKey

  /** Whether the group's global command finished below [globalVersion]. */
  fun isCoveredBy(globalVersion: Long): Boolean = globalPosition != null && globalPosition < globalVersion

  override fun toString(): String = "UndoGroup(${group.globalGroup}, $attributes)"
}

/** A user's global log, with the undo logs it is seen through. */
class GlobalUndoModel(val user: UserEntity, val log: GlobalUndoLog) {
  /** Every global group below this position is finished. */
  val globalVersion: Long get() = log.groups.indexOfFirst { !it.finished }.let { if (it < 0) log.size() else it.toLong() }

  fun getUndoLog(logData: UndoLogDataReference): UndoLog = when (logData.typeId) {
    DocumentUndoLogDataReference.type.typeId ->
      logData.isa(DocumentUndoLogDataReference.type)!!.getEditLogEntity()?.undoLog ?: UndoLogData.EMPTY
    FileViewLogDataReference.type.typeId ->
      FileViewUndoLog(viewGroups(logData) { ref, changes, attributes -> FileUndoGroupView(ref, combined(changes), attributes) }.toMutableList(),
                      logData.isa(FileViewLogDataReference.type)!!.fileAddress)
    fileTreeViewLogDataReferenceType.typeId ->
      ViewUndoLog(viewGroups(logData) { ref, changes, attributes -> FileTreeUndoGroupView(ref, changes, attributes) })
    else -> throw IllegalArgumentException("unknown undo log $logData")
  }

  fun getUndoLog(reference: UndoGroupReference): UndoLog = getUndoLog(reference.logData)

  fun resolve(reference: UndoGroupReference): ResolvedUndoGroup =
    ResolvedUndoGroup(getUndoLog(reference).resolve(reference), FileBranch(reference.logData, user), globalPosition(reference))

  /** The groups of every undo log that belong to the same global group as [reference]. */
  fun companionGroups(reference: UndoGroupReference): List<UndoGroupReference> =
    globalPosition(reference)?.let { companionGroups(it) } ?: listOf(reference)

  fun companionGroups(globalPosition: Long): List<UndoGroupReference> {
    val group = log.groups.getOrNull(globalPosition.toInt()) ?: return emptyList()
    return group.index.flatMap { (logData, indices) ->
      if (logData.typeId == DocumentUndoLogDataReference.type.typeId)
        indices.mapNotNull { (group.changes[it] as? FileModificationResult.DocumentModificationResult)?.documentGroup }
      else listOf(UndoGroupReference(logData, globalPosition))
    }.distinct()
  }

  /** A view group's own position; for a document group, the one its global command had. */
  fun globalPosition(reference: UndoGroupReference): Long? =
    if (reference.logData.typeId != DocumentUndoLogDataReference.type.typeId) reference.undoPos
    else getUndoLog(reference).groups.firstOrNull { it.globalGroup == reference }
      ?.attributes?.map?.get(UndoGroupAttributes.globalLogPosition)?.toLongOrNull()

  private fun <G : UndoGroup> viewGroups(logData: UndoLogDataReference,
                                         make: (UndoGroupReference, List<FileModificationResult>, UndoGroupAttributes) -> G): List<G> =
    log.groups.mapIndexedNotNull { position, group ->
      group.index[logData]?.takeIf { group.finished }?.let { indices ->
        make(UndoGroupReference(logData, position.toLong()), indices.map { group.changes[it] }, group.attributes[logData] ?: UndoGroupAttributes())
      }
    }

  /** Several changes of one file in one group, as the single change from the first state to the last. */
  private fun combined(changes: List<FileModificationResult>): ContentChange {
    val contentChanges = changes.filterIsInstance<FileModificationResult.FileChange>().map { it.operation }
    return contentChanges.singleOrNull() ?: ContentChange(
      contentBefore = contentChanges.first().contentBefore,
      contentAfter = contentChanges.last().contentAfter,
      directoryBefore = contentChanges.first().directoryBefore,
      directoryAfter = contentChanges.last().directoryAfter,
      fileAttributes = contentChanges.first().fileAttributes,
    )
  }
}

/** Checks the invariants of a user's undo logs; answers what is broken. */
object UndoConsistency {
  fun checkAll(user: UserEntity): List<String> = user.getGlobalUndoLog().groups.flatMapIndexed { position, group ->
    group.index.flatMap { (logData, indices) ->
      indices.filter { it !in group.changes.indices }.map { "global group $position: $logData tracks missing change $it" }
    }
  }
}
