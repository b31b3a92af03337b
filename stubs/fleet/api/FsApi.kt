// Stand-in for the larger product's file-system API: what a file-system daemon serves for its host,
// the errors it answers with, file attributes and open modes.
package fleet.api

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import kotlinx.serialization.Serializable
import java.security.MessageDigest

interface FsApi : RemoteApi<Unit> {
  suspend fun readFile(path: FsPath): RpcResult<ByteArray, IOError>

  /** Writes the whole file; with [expectedHash] (see [fileHash]) the file on disk must still have it. */
  suspend fun writeFile(path: FsPath, openMode: OpenMode, content: ByteArray, expectedHash: String?): RpcResult<Unit, IOError>

  suspend fun delete(path: FsPath, recursive: Boolean): RpcResult<Unit, IOError>

  /** Creates the directory and its missing parents; answers the directories it created, outermost first. */
  suspend fun createDirectoryAll(path: FsPath): RpcResult<List<FsPath>, IOError>

  /** [OpenMode.Create] refuses an existing target. */
  suspend fun moveFile(from: FsPath, to: FsPath, openMode: OpenMode): RpcResult<Unit, IOError>

  suspend fun fileAttributes(path: FsPath, followLinks: Boolean): RpcResult<FileAttributes, IOError>

  suspend fun writeFileAttributes(path: FsPath, followLinks: Boolean, attributes: NativeFileAttributes): RpcResult<Unit, IOError>

  companion object : RemoteApiDescriptor<FsApi>(FsApi::class)
}

suspend fun FsApi.fileAttributes(path: FsPath): RpcResult<FileAttributes, IOError> = fileAttributes(path, true)

/** Create: the file must not exist. Update: it must. CreateOrUpdate: either. */
enum class OpenMode { Create, Update, CreateOrUpdate }

@Serializable
sealed class IOError {
  abstract val message: String

  @Serializable data class FileNotFound(override val message: String) : IOError()
  @Serializable data class FileAlreadyExists(override val message: String) : IOError()
  @Serializable data class DirectoryNotEmpty(override val message: String) : IOError()
  @Serializable data class NotADirectory(override val message: String) : IOError()
  @Serializable data class FileHashMismatch(override val message: String) : IOError()
  @Serializable data class AccessDenied(override val message: String) : IOError()
  @Serializable data class Other(override val message: String) : IOError()
}

/** The error an exception from the JDK's file calls stands for. */
fun Throwable.toIOError(): IOError {
  val text = message ?: toString()
  return when (this) {
    is java.nio.file.NoSuchFileException -> IOError.FileNotFound(text)
    is java.io.FileNotFoundException -> IOError.FileNotFound(text)
    is java.nio.file.FileAlreadyExistsException -> IOError.FileAlreadyExists(text)
    is java.nio.file.DirectoryNotEmptyException -> IOError.DirectoryNotEmpty("Directory not empty: $text")
    is java.nio.file.NotDirectoryException -> IOError.NotADirectory(text)
    is java.nio.file.AccessDeniedException -> IOError.AccessDenied(text)
    else -> IOError.Other(text)
  }
}

/** Runs a write of this content, turning an I/O exception thrown on the way into its [IOError]. */
suspend inline fun <T> ByteArray.adaptWrite(write: (ByteArray) -> RpcResult<T, IOError>): RpcResult<T, IOError> =
  try {
    write(this)
  }
  catch (e: java.io.IOException) {
    RpcResult.failure(e.toIOError())
  }

/** The hash that identifies file content (SHA-256, hex). */
fun fileHash(content: ByteArray): String =
  MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }

/** POSIX permissions in `rwxr-xr-x` form; null where the file system has none. */
@Serializable
data class NativeFileAttributes(val posixPermissions: String?)

@Serializable
data class FileAttributes(val isDirectory: Boolean, val nativeAttributes: NativeFileAttributes)
