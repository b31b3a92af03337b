// Stand-in for the larger product's scan API: a file-system daemon walks a project root and then
// streams what changes in it.
package fleet.api

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

@Serializable
data class ProjectRootId(val uid: UID)

/** A point in a daemon's sequence of observed changes; later changes carry larger values. */
@Serializable
data class ScanTimestamp(val value: Long) : Comparable<ScanTimestamp> {
  override fun compareTo(other: ScanTimestamp): Int = value.compareTo(other.value)
}

interface ScanApi : RemoteApi<Unit> {
  /** Starts tracking the directory at [path]; the same directory gets the same id. */
  suspend fun openProjectRoot(path: FsPath): RpcResult<ProjectRootId, IOError>

  /**
   * The files under the root changed after [since] (all of them when null), then [Update.ScanFinished];
   * after that, every later scan that finds changes sends them and another ScanFinished. Never ends.
   */
  fun scan(root: ProjectRootId, since: ScanTimestamp?): Flow<Update>

  @Serializable
  sealed class Update {
    abstract val path: FsPath
    abstract val timestamp: ScanTimestamp

    @Serializable data class New(override val path: FsPath, override val timestamp: ScanTimestamp) : Update()
    @Serializable data class Changed(override val path: FsPath, override val timestamp: ScanTimestamp) : Update()
    @Serializable data class Deleted(override val path: FsPath, override val timestamp: ScanTimestamp) : Update()

    /** Ends one scan; [path] is the project root's. */
    @Serializable data class ScanFinished(override val path: FsPath, override val timestamp: ScanTimestamp) : Update()
  }

  companion object : RemoteApiDescriptor<ScanApi>(ScanApi::class)
}
