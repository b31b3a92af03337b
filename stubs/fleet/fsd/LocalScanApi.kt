// Stand-in for the file-system daemon's scanner: walks each opened project root, then polls it and
// streams what changed.
package fleet.fsd

import fleet.api.FsPath
import fleet.api.IOError
import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.api.ScanApi
import fleet.api.ScanTimestamp
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Each change gets its own stamp, so a scan resumed after any update misses nothing. */
internal class LocalScanApi(private val scope: CoroutineScope, private val pollMillis: Long = 300) : ScanApi {
  // Seeded with the time, so timestamps from an earlier daemon are older than this one's.
  private val clock = AtomicLong(System.currentTimeMillis() * 1000)
  private val byPath = ConcurrentHashMap<FsPath, Root>()
  private val byId = ConcurrentHashMap<ProjectRootId, Root>()

  private class Entry(val created: Long, var modified: Long, var mtime: Long, var size: Long)
  private class Tomb(val created: Long, val deleted: Long)

  private inner class Root(val id: ProjectRootId, val path: FsPath) {
    val files = HashMap<FsPath, Entry>()
    val tombs = HashMap<FsPath, Tomb>()
    /** The last stamp given out here; [Long.MAX_VALUE] once the daemon stops. */
    val version = MutableStateFlow(clock.get())

    fun refresh() {
      val seen = HashMap<FsPath, BasicFileAttributes>()
      Files.walkFileTree(path.toNio(), object : SimpleFileVisitor<Path>() {
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
          if (attrs.isRegularFile) seen[file.toFsPath()] = attrs
          return FileVisitResult.CONTINUE
        }

        override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
      })
      synchronized(this) {
        var last = version.value
        for ((file, attrs) in seen) {
          val mtime = attrs.lastModifiedTime().toMillis()
          val entry = files[file]
          if (entry == null) {
            last = clock.incrementAndGet()
            files[file] = Entry(last, last, mtime, attrs.size())
            tombs.remove(file)
          }
          else if (entry.mtime != mtime || entry.size != attrs.size()) {
            last = clock.incrementAndGet()
            entry.modified = last
            entry.mtime = mtime
            entry.size = attrs.size()
          }
        }
        for (file in files.keys - seen.keys) {
          last = clock.incrementAndGet()
          tombs[file] = Tomb(files.remove(file)!!.created, last)
        }
        if (version.value != Long.MAX_VALUE) version.value = last
      }
    }

    /** What changed after [since], oldest first, and the stamp it brings the reader to. */
    fun changesAfter(since: Long): Pair<List<ScanApi.Update>, Long> = synchronized(this) {
      val updates = ArrayList<ScanApi.Update>()
      for ((file, entry) in files) {
        when {
          entry.created > since -> updates.add(ScanApi.Update.New(file, ScanTimestamp(entry.created)))
          entry.modified > since -> updates.add(ScanApi.Update.Changed(file, ScanTimestamp(entry.modified)))
        }
      }
      for ((file, tomb) in tombs) {
        if (tomb.deleted > since && tomb.created <= since) updates.add(ScanApi.Update.Deleted(file, ScanTimestamp(tomb.deleted)))
      }
      updates.sortBy { it.timestamp }
      updates to maxOf(version.value, since)
    }
  }

  override suspend fun openProjectRoot(path: FsPath): RpcResult<ProjectRootId, IOError> = withContext(Dispatchers.IO) {
    if (!Files.isDirectory(path.toNio())) return@withContext RpcResult.failure(IOError.NotADirectory("Not a directory: $path"))
    var created = false
    val root = byPath.computeIfAbsent(path) {
      created = true
      Root(ProjectRootId(UID.random()), path).also { it.refresh(); byId[it.id] = it }
    }
    if (created) {
      scope.launch(Dispatchers.IO) {
        while (isActive) {
          delay(pollMillis)
          if (Files.isDirectory(path.toNio())) root.refresh()
        }
      }
    }
    RpcResult.success(root.id)
  }

  override fun scan(root: ProjectRootId, since: ScanTimestamp?): Flow<ScanApi.Update> = flow {
    val state = byId[root] ?: throw IllegalArgumentException("Unknown project root $root")
    var last = since?.value ?: Long.MIN_VALUE
    while (true) {
      val (updates, now) = state.changesAfter(last)
      check(now != Long.MAX_VALUE) { "The file-system daemon stopped" }
      updates.forEach { emit(it) }
      emit(ScanApi.Update.ScanFinished(state.path, ScanTimestamp(now)))
      last = now
      state.version.first { it > last }
    }
  }

  /** Ends every scan in progress; the pollers end with [scope]. */
  fun close() {
    byPath.values.forEach { synchronized(it) { it.version.value = Long.MAX_VALUE } }
  }
}
