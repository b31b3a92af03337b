// Stand-in for the undo model of the larger product's text engine: undo logs of groups, the
// references that name them, their keys and attributes, and the inverse of logged edits.
package andel.undo

import andel.operation.EditLog
import andel.operation.Operation
import andel.operation.compose
import andel.operation.transform
import fleet.util.UID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Names one undo log: the kind of log and, encoded, the value that identifies it. */
@Serializable
data class UndoLogDataReference(val typeId: String, val data: JsonElement) {
  fun <T> isa(type: UndoLogDataReferenceType<T>): T? =
    if (typeId == type.typeId) Json.decodeFromJsonElement(type.serializer, data) else null
}

class UndoLogDataReferenceType<T>(val typeId: String, internal val serializer: KSerializer<T>) {
  fun reference(value: T): UndoLogDataReference = UndoLogDataReference(typeId, Json.encodeToJsonElement(serializer, value))
}

/** The undo log of a document, named by its edit log. */
@Serializable
data class DocumentUndoLogDataReference(val editLogId: UID) {
  companion object {
    val type = UndoLogDataReferenceType("document", serializer())
  }
}

/** One group of one undo log: the log and the group's position in it. */
@Serializable
data class UndoGroupReference(val logData: UndoLogDataReference, val undoPos: Long) {
  constructor(editLogUid: UID, undoPos: Long) :
    this(DocumentUndoLogDataReference.type.reference(DocumentUndoLogDataReference(editLogUid)), undoPos)

  fun getIndex(): Long? = undoPos
}

/** What a group does to earlier groups: undo them or redo them. */
@Serializable
sealed class UndoGroupKey {
  abstract val reverted: List<UndoGroupReference>
  abstract val description: String?

  fun toAttributes(): UndoGroupAttributes =
    UndoGroupAttributes(description?.let { mapOf(UndoGroupAttributes.description to it) } ?: emptyMap(), this)
}

@Serializable @SerialName("undo")
data class UndoUndoGroupKey(override val reverted: List<UndoGroupReference>, override val description: String?) : UndoGroupKey()

@Serializable @SerialName("redo")
data class RedoUndoGroupKey(override val reverted: List<UndoGroupReference>, override val description: String?) : UndoGroupKey()

/** Named values of a group (its description, its global log position...) and its key, if it reverts others. */
@Serializable
data class UndoGroupAttributes(val map: Map<String, String> = emptyMap(), val key: UndoGroupKey? = null) {
  companion object {
    const val description = "description"
    const val globalLogPosition = "globalLogPosition"
    const val userTime = "userTime"
  }
}

enum class UndoGroupSide { Do, Undo, Redo }

val UndoGroupAttributes.side: UndoGroupSide
  get() = when (key) {
    is UndoUndoGroupKey -> UndoGroupSide.Undo
    is RedoUndoGroupKey -> UndoGroupSide.Redo
    null -> UndoGroupSide.Do
  }

interface UndoGroup {
  /** The reference naming this group. */
  val globalGroup: UndoGroupReference
  val attributes: UndoGroupAttributes
}

/** The groups this group reverts, if it is an undo ([isRedo] false) or a redo ([isRedo] true) group. */
fun UndoGroup.revertedGroups(isRedo: Boolean): List<UndoGroupReference> =
  attributes.key?.takeIf { (it is RedoUndoGroupKey) == isRedo }?.reverted ?: emptyList()

/** A group of a document's undo log: the edit log entries [entryIndexFrom] until [entryIndexTo] it made. */
@Serializable
data class DocumentUndoGroup(
  override val globalGroup: UndoGroupReference,
  val entryIndexFrom: Long,
  val entryIndexTo: Long,
  val entryIndices: List<Long>,
  override val attributes: UndoGroupAttributes,
) : UndoGroup

class UndoLogEntry(val index: UndoGroupReference, val group: UndoGroup)

interface UndoLog {
  /** The groups in index order. */
  val groups: List<UndoGroup>

  val indicesComparator: Comparator<UndoGroupReference> get() = compareBy { it.undoPos }

  fun last(): UndoLogEntry? = groups.lastOrNull()?.let { UndoLogEntry(it.globalGroup, it) }

  fun resolve(reference: UndoGroupReference): UndoGroup =
    groups.firstOrNull { it.globalGroup == reference } ?: throw NoSuchElementException("no undo group $reference")
}

/** A document's undo log. */
@Serializable
data class UndoLogData(override val groups: List<DocumentUndoGroup>) : UndoLog {
  fun add(group: DocumentUndoGroup): UndoLogData = UndoLogData(groups + group)

  companion object {
    val EMPTY = UndoLogData(emptyList())
  }
}

/**
 * The groups an undo (or, with [isRedo], a redo) would revert next, newest first: an undo group
 * takes the groups it reverts off the undo stack onto the redo stack, a redo group the reverse,
 * and any other group empties the redo stack.
 */
fun UndoLog.asUndoStack(isRedo: Boolean): List<UndoLogEntry> {
  val undo = ArrayList<UndoLogEntry>()
  val redo = ArrayList<UndoLogEntry>()
  for (group in groups) {
    val entry = UndoLogEntry(group.globalGroup, group)
    when (val key = group.attributes.key) {
      is UndoUndoGroupKey -> {
        undo.removeAll { it.index in key.reverted }
        redo.add(entry)
      }
      is RedoUndoGroupKey -> {
        redo.removeAll { it.index in key.reverted }
        undo.add(entry)
      }
      null -> {
        undo.add(entry)
        redo.clear()
      }
    }
  }
  return (if (isRedo) redo else undo).asReversed()
}

/** The groups to revert together, one list per undo log, each in that log's order. */
data class GlobalUndoInfo(val includedGroupsByLog: List<List<UndoGroupReference>>) : List<List<UndoGroupReference>> by includedGroupsByLog

/** The slot a global log position names. */
fun Long.getPosition(): Int = Math.toIntExact(this)

/**
 * The operation reverting the edit log entries in [indices] (between [entryIndexFrom] and
 * [entryIndexTo], exclusive) on the text at [entryIndexTo], keeping every other entry's edit.
 */
fun composeSpreadInverted(editLog: EditLog, entryIndexFrom: Long, entryIndexTo: Long, indices: List<Long>): Operation {
  val edits = editLog.edits
  var result: Operation? = null
  for (i in entryIndexTo - 1 downTo entryIndexFrom) {
    if (i !in indices) continue
    val undo = (i + 1 until entryIndexTo).fold(edits[i.toInt()].inverse()) { op, j -> transform(op, edits[j.toInt()]) }
    result = result?.let { compose(it, transform(undo, it)) } ?: undo
  }
  return result ?: Operation.retain(if (entryIndexTo > 0) edits[(entryIndexTo - 1).toInt()].lengthAfter else 0)
}
