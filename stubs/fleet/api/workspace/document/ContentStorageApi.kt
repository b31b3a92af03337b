// Stand-in for the larger product's content storage API: file contents kept as blobs by hash,
// and lists of files with their contents that make up each file's history.
package fleet.api.workspace.document

import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.Blob
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

interface ContentStorageApi : RemoteApi<Unit> {
  suspend fun createBlob(blob: Blob, charset: DetectedCharset?): BlobObjectHandle

  suspend fun readBlob(handle: BlobObjectHandle): Blob

  /** The blob's text, decoded with its charset. */
  suspend fun readString(handle: BlobObjectHandle): String

  /** Records the files' contents as their newest versions. */
  suspend fun createFileList(entries: List<FileListEntry>)

  /** The contents recorded for the file, newest first. */
  suspend fun readFileHistory(fileAddress: FileAddress): Flow<FileListEntry>

  @Serializable
  data class BlobObjectHandle(val fileHash: String, val charset: DetectedCharset?, val size: Long)

  /** A file's content; [documentVersion] is the document timestamp it had, when known. */
  @Serializable
  data class FileListEntry(val fileAddress: FileAddress, val blob: BlobObjectHandle, val documentVersion: Long?)

  companion object : RemoteApiDescriptor<ContentStorageApi>(ContentStorageApi::class)
}
