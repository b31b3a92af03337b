// Stand-in for the larger product's global diff: a change spanning many files and documents,
// as moves, document edits, file edits, additions and removals.
package fleet.api.codeinsight

import andel.operation.Operation
import fleet.api.FileAddress
import fleet.api.workspace.document.VersionedOperation
import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class GlobalDiff(
  val movedFiles: List<Pair<FileAddress, FileAddress>> = emptyList(),
  val changedDocuments: List<Pair<UID, VersionedOperation>> = emptyList(),
  val changedFiles: List<Pair<FileAddress, Operation>> = emptyList(),
  /** New files with their text. */
  val addedFiles: List<Pair<FileAddress, String>> = emptyList(),
  /** Removed files with the text they held. */
  val removedFiles: List<Pair<FileAddress, String>> = emptyList(),
)
