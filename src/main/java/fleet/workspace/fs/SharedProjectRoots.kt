package fleet.workspace.fs

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.exists
import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.Filesystem
import fleet.kernel.change
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private val logger = KLoggers.logger(FsWatcherSharedProjectRootMetaEntity::class)

/**
 * Links a watcher's project root to the watcher: deleting the watcher deletes the link, and the link
 * takes the project root with it.
 */
internal data class FsWatcherSharedProjectRootMetaEntity(override val eid: EID) : Entity {
  val projectRoot: SharedProjectRootEntity by projectRootAttr
  val watcher: Entity by watcherAttr

  companion object : EntityType<FsWatcherSharedProjectRootMetaEntity>(FsWatcherSharedProjectRootMetaEntity::class,
                                                                      ::FsWatcherSharedProjectRootMetaEntity) {
    /**
     * Deleting the link deletes the project root, and deleting the project root deletes the link.
     */
    val projectRootAttr = requiredRef("projectRoot", RefFlags.CASCADE_DELETE, RefFlags.CASCADE_DELETE_BY)
    /**
     * Deleting the watcher deletes the link, but deleting the link leaves the watcher in place.
     */
    val watcherAttr = requiredRef("watcher", RefFlags.CASCADE_DELETE_BY)
  }
}

@Suppress("FunctionName")
internal fun ChangeScope.FsWatcherSharedProjectRootMetaProvider(projectRoot: SharedProjectRootEntity,
                                                                watcher: Entity): FsWatcherSharedProjectRootMetaEntity =
  new(FsWatcherSharedProjectRootMetaEntity) {
    it[FsWatcherSharedProjectRootMetaEntity.projectRootAttr] = projectRoot
    it[FsWatcherSharedProjectRootMetaEntity.watcherAttr] = watcher
  }

/**
 * Creates the project root in one change and runs [body] with it opened on the scan API of its
 * host's daemon, or with null while no daemon serves that host (or it cannot open the root); the body
 * is re-run when the daemon changes. The project root is deleted when this ends.
 */
internal suspend fun withSharedProjectRoot(create: (ChangeScope) -> SharedProjectRootEntity,
                                           body: suspend CoroutineScope.(Pair<ProjectRootId, ScanFeature>?) -> Unit) {
  // The root exists before any daemon is looked up, so the finally block always has an entity to
  // remove.
  val projectRoot = change { create(this) }
  val address = projectRoot.fileAddress
  try {
    // Keyed by the scan service's entity, which stays the same while one daemon serves the host.
    launchOnEach(query { Filesystem.scan(address.hostId)?.service }) { service ->
      val api = service?.let { Filesystem.scan(address.hostId)?.takeIf { it.service == service }?.api }
      val opened = api?.let {
        when (val result = api.openProjectRoot(address.path)) {
          is RpcResult.Success -> result.value to ScanFeature(address.hostId, api)
          is RpcResult.Failure -> null.also { logger.warn { "Cannot open project root $address: ${result.error}" } }
        }
      }
      // Runs with null both when no daemon serves the host and when opening the root failed.
      body(opened)
    }
  }
  finally {
    // NonCancellable lets the delete run even when the caller is being cancelled.
    withContext(NonCancellable) {
      // The root may already be gone, for instance through the link's cascade.
      change { if (projectRoot.exists()) delete(projectRoot) }
    }
  }
}
