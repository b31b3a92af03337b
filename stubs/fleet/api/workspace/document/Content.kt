// Stand-in for the larger product's document API types: a change of a file's content, an
// operation at a document version, and a media type.
package fleet.api.workspace.document

import andel.operation.Operation
import fleet.api.NativeFileAttributes
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import kotlinx.serialization.Serializable

/**
 * A file's content before and after a change, as stored blobs (null: no file), and whether it
 * was a directory before and after. A creation, deletion or directory change affects the file tree.
 */
@Serializable
data class ContentChange(
  val contentBefore: BlobObjectHandle? = null,
  val contentAfter: BlobObjectHandle? = null,
  val directoryBefore: Boolean = false,
  val directoryAfter: Boolean = false,
  val fileAttributes: NativeFileAttributes? = null,
  val affectsFileTree: Boolean = (contentBefore == null && !directoryBefore) != (contentAfter == null && !directoryAfter) ||
                                 directoryBefore != directoryAfter,
)

/** An operation written against the document text at [timestamp] (its edit log size then). */
@Serializable
data class VersionedOperation(val timestamp: Long, val operation: Operation)

@Serializable
data class MediaType(val id: String)
