// Stand-in for the larger product's file-system service with history: writes and deletions on a
// host's file system whose contents before and after are kept in the content storage.
package fleet.common.fs

import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.FileAttributes
import fleet.api.FsApi
import fleet.api.FsPath
import fleet.api.HostId
import fleet.api.IOError
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.fileAttributes
import fleet.api.workspace.document.ContentChange
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import fleet.common.topology.Filesystem
import fleet.common.undo.service
import fleet.rpc.core.Blob
import kotlinx.coroutines.flow.firstOrNull

/** A deleted file's content, as stored, and the attributes it had. */
class StoredFile(val content: BlobObjectHandle, val fileAttributes: FileAttributes)

class FsServiceWithHistory(private val hostId: HostId, private val fs: FsApi, private val storage: ContentStorageApi) {
  suspend fun createDirectoryAll(path: FsPath): RpcResult<List<FsPath>, IOError> = fs.createDirectoryAll(path)

  suspend fun deleteFileStoreContent(path: FsPath): RpcResult<StoredFile, IOError> {
    val attributes = when (val read = fs.fileAttributes(path)) {
      is RpcResult.Success -> read.value
      is RpcResult.Failure -> return read
    }
    val content = when (val read = fs.readFile(path)) {
      is RpcResult.Success -> store(read.value)
      is RpcResult.Failure -> return read
    }
    return when (val deleted = fs.delete(path, false)) {
      is RpcResult.Success -> RpcResult.success(StoredFile(content, attributes))
      is RpcResult.Failure -> deleted
    }
  }

  /**
   * Writes the file and answers the change as stored contents. [OpenMode.Update] expects the file
   * to hold the newest content of its history: other content joins the history and the write is
   * refused with a hash mismatch.
   */
  suspend fun writeFile(path: FsPath, openMode: OpenMode, content: ByteArray): RpcResult<ContentChange, IOError> {
    val address = FileAddress(hostId, path)
    val before = if (openMode == OpenMode.Create) null else when (val read = fs.readFile(path)) {
      is RpcResult.Success -> store(read.value).also { current ->
        val newest = storage.readFileHistory(address).firstOrNull()
        if (openMode == OpenMode.Update && newest != null && newest.blob.fileHash != current.fileHash) {
          storage.createFileList(listOf(ContentStorageApi.FileListEntry(address, current, null)))
          return RpcResult.failure(IOError.FileHashMismatch("$address changed since its last recorded content"))
        }
      }
      is RpcResult.Failure -> if (openMode == OpenMode.Update || read.error !is IOError.FileNotFound) return read else null
    }
    return when (val written = fs.writeFile(path, openMode, content, before?.fileHash)) {
      is RpcResult.Success -> RpcResult.success(ContentChange(contentBefore = before, contentAfter = store(content)))
      is RpcResult.Failure -> written
    }
  }

  private suspend fun store(bytes: ByteArray): BlobObjectHandle = storage.createBlob(Blob(bytes), DetectedCharset.detect(bytes))
}

/** The file system of the address's host with the workspace's content storage; null if either is missing. */
fun FileAddress.fsServiceWithHistory(): FsServiceWithHistory? {
  val fs = Filesystem.lookup(hostId) ?: return null
  val storage = service(ContentStorageApi)?.api ?: return null
  return FsServiceWithHistory(hostId, fs, storage)
}
