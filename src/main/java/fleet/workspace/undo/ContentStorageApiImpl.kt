/*
 * Stores content blobs and file lists as plain files under one journal directory per run. Each
 * blob is written once per content hash and read back by that hash. A handle carries the hash, the
 * charset and the byte size. File lists are appended as JSON lines and read back newest first to
 * give a file's history. Directories are created only on the first write, so reading history from
 * an empty journal yields nothing. cleanupFiles removes every entry under the storage root except
 * the current journal.
 */
package fleet.workspace.undo

import fleet.api.DetectedCharset
import fleet.api.FileAddress
import fleet.api.decodeToString
import fleet.api.fileHash
import fleet.api.orDefault
import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.ContentStorageApi.BlobObjectHandle
import fleet.api.workspace.document.ContentStorageApi.FileListEntry
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.util.logging.KLoggers
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps blobs by content hash and the file lists of this run in the journal directory
 * `<storageRoot>/<journalId>`: blobs under `blobs/`, one file list per line of `file-lists.jsonl`.
 */
class ContentStorageApiImpl(storageRoot: Path, journalId: UID) : ContentStorageApi {
  /**
   * The journal's directory name is journalId.id, the same name cleanupFiles keeps.
   */
  private val journal = storageRoot.resolve(journalId.id)
  private val blobs = journal.resolve("blobs")
  private val fileLists = journal.resolve("file-lists.jsonl")

  override suspend fun createBlob(blob: Blob, charset: DetectedCharset?): BlobObjectHandle = withContext(Dispatchers.IO) {
    val hash = fileHash(blob.bytes)
    val file = blobs.resolve(hash)
    // Equal bytes give an equal hash, so storing the same content again skips the write and
    // returns an equal handle.
    if (!Files.exists(file)) {
      Files.createDirectories(blobs)
      Files.write(file, blob.bytes)
    }
    // The size is the blob's byte count, whether or not the file was written.
    BlobObjectHandle(hash, charset, blob.bytes.size.toLong())
  }

  override suspend fun readBlob(handle: BlobObjectHandle): Blob = withContext(Dispatchers.IO) {
    Blob(Files.readAllBytes(blobs.resolve(handle.fileHash)))
  }

  /**
   * A null charset falls back to orDefault before the bytes are decoded.
   */
  override suspend fun readString(handle: BlobObjectHandle): String = readBlob(handle).bytes.decodeToString(handle.charset.orDefault())

  override suspend fun createFileList(entries: List<FileListEntry>) {
    // Each call produces exactly one line, which relies on compact JSON output escaping any
    // newlines inside strings.
    val line = Json.encodeToString(fileListSerializer, entries) + "\n"
    withContext(Dispatchers.IO) {
      Files.createDirectories(journal)
      // CREATE with APPEND creates the file on the first call and appends to it afterwards.
      Files.writeString(fileLists, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }
  }

  override suspend fun readFileHistory(fileAddress: FileAddress): Flow<FileListEntry> {
    // The whole file is read at once, and a missing file gives an empty flow.
    val lines = withContext(Dispatchers.IO) { if (Files.exists(fileLists)) Files.readAllLines(fileLists) else emptyList() }
    // Lines and the entries within each line are both reversed: lines [a1, a2] then [a3] yield a3,
    // a2, a1.
    return lines.asReversed().flatMap { line ->
      Json.decodeFromString(fileListSerializer, line).filter { it.fileAddress == fileAddress }.asReversed()
    }.asFlow()
  }

  companion object {
    private val logger = KLoggers.logger(ContentStorageApiImpl::class)
    private val fileListSerializer = ListSerializer(FileListEntry.serializer())

    /** Deletes the journals under [storageRoot] left by earlier runs, keeping [journalId]'s. */
    suspend fun cleanupFiles(storageRoot: Path, journalId: UID): Unit = withContext(Dispatchers.IO) {
      if (!Files.isDirectory(storageRoot)) return@withContext
      // Every other entry is collected, plain files included, and the stream is closed before
      // anything is deleted.
      val old = Files.list(storageRoot).use { paths -> paths.filter { it.fileName.toString() != journalId.id }.toList() }
      for (journal in old) {
        // A failed delete is logged and the loop goes on with the rest.
        if (!journal.toFile().deleteRecursively()) logger.warn { "could not delete old content storage journal $journal" }
      }
      // The count covers every journal attempted, including any that failed to delete.
      logger.info { "removed ${old.size} old content storage journals under $storageRoot" }
    }
  }
}
