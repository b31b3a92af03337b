// Stand-in for the file-system daemon's file API: serves a host's real disk.
package fleet.fsd

import fleet.api.FileAttributes
import fleet.api.FsApi
import fleet.api.FsPath
import fleet.api.IOError
import fleet.api.NativeFileAttributes
import fleet.api.OpenMode
import fleet.api.RpcResult
import fleet.api.fileHash
import fleet.api.toIOError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions

internal fun FsPath.toNio(): Path = Paths.get(path)

internal fun Path.toFsPath(): FsPath = FsPath.of(toAbsolutePath().toString())

private suspend fun <T> io(f: () -> T): RpcResult<T, IOError> = withContext(Dispatchers.IO) {
  try {
    RpcResult.success(f())
  }
  catch (e: Failed) {
    RpcResult.failure(e.error)
  }
  catch (e: java.io.IOException) {
    RpcResult.failure(e.toIOError())
  }
  catch (e: UnsupportedOperationException) {
    RpcResult.failure(IOError.Other(e.message ?: e.toString()))
  }
}

private class Failed(val error: IOError) : java.io.IOException(error.message)

private fun linkOptions(followLinks: Boolean): Array<LinkOption> = if (followLinks) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)

internal class LocalFsApi : FsApi {
  override suspend fun readFile(path: FsPath): RpcResult<ByteArray, IOError> = io { Files.readAllBytes(path.toNio()) }

  override suspend fun writeFile(path: FsPath, openMode: OpenMode, content: ByteArray, expectedHash: String?): RpcResult<Unit, IOError> =
    io {
      val file = path.toNio()
      val exists = Files.exists(file)
      when {
        openMode == OpenMode.Create && exists -> throw Failed(IOError.FileAlreadyExists("File already exists: $path"))
        openMode == OpenMode.Update && !exists -> throw Failed(IOError.FileNotFound("No such file: $path"))
        exists && expectedHash != null && fileHash(Files.readAllBytes(file)) != expectedHash ->
          throw Failed(IOError.FileHashMismatch("Content of $path changed"))
      }
      Files.write(file, content, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)
      Unit
    }

  override suspend fun delete(path: FsPath, recursive: Boolean): RpcResult<Unit, IOError> = io {
    val file = path.toNio()
    if (recursive && Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS)) {
      Files.walk(file).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.delete(it) } }
    }
    else {
      Files.delete(file)
    }
  }

  override suspend fun createDirectoryAll(path: FsPath): RpcResult<List<FsPath>, IOError> = io {
    val missing = generateSequence(path.toNio().toAbsolutePath()) { it.parent }.takeWhile { !Files.exists(it) }.toList().asReversed()
    missing.forEach { Files.createDirectory(it) }
    if (!Files.isDirectory(path.toNio())) throw Failed(IOError.FileAlreadyExists("Not a directory: $path"))
    missing.map { it.toFsPath() }
  }

  override suspend fun moveFile(from: FsPath, to: FsPath, openMode: OpenMode): RpcResult<Unit, IOError> = io {
    if (openMode == OpenMode.Create) Files.move(from.toNio(), to.toNio())
    else Files.move(from.toNio(), to.toNio(), StandardCopyOption.REPLACE_EXISTING)
    Unit
  }

  override suspend fun fileAttributes(path: FsPath, followLinks: Boolean): RpcResult<FileAttributes, IOError> = io {
    val file = path.toNio()
    val basic = Files.readAttributes(file, BasicFileAttributes::class.java, *linkOptions(followLinks))
    val posix = Files.getFileAttributeView(file, PosixFileAttributeView::class.java, *linkOptions(followLinks))
      ?.readAttributes()?.permissions()?.let { PosixFilePermissions.toString(it) }
    FileAttributes(basic.isDirectory, NativeFileAttributes(posix))
  }

  override suspend fun writeFileAttributes(path: FsPath, followLinks: Boolean, attributes: NativeFileAttributes): RpcResult<Unit, IOError> = io {
    val permissions = attributes.posixPermissions ?: return@io
    val view = Files.getFileAttributeView(path.toNio(), PosixFileAttributeView::class.java, *linkOptions(followLinks))
               ?: throw Failed(IOError.Other("No POSIX permissions on the file system of $path"))
    view.setPermissions(PosixFilePermissions.fromString(permissions))
  }
}
