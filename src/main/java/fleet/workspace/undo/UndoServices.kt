/*
 * Sets up a workspace's global undo services: snapshots live in the dock caches path, per
 * workspace id, and one fresh journal id is passed to both cleanup and services.
 */
package fleet.workspace.undo

import fleet.api.WorkspaceId
import fleet.dock.api.DockPaths
import fleet.dock.connectors.CommonDockPathKeys
import fleet.kernel.plugins.ContributionScope
import fleet.util.UID
import fleet.workspace.topology.workspaceServices

import java.nio.file.Paths

import kotlinx.coroutines.launch

fun ContributionScope.globalUndoServices(workspaceId: WorkspaceId) {
  val cachesPath = DockPaths.fromContext(contributorScope.coroutineContext).getPath(CommonDockPathKeys.cachesPath)
  val undoSnapshots = Paths.get(cachesPath!!).resolve("content_storage").resolve(workspaceId.toString())
  val journalId = UID.random()
  // The cleanup is launched but not awaited, so the services may start before it finishes.
  contributorScope.launch {
    ContentStorageApiImpl.cleanupFiles(undoSnapshots, journalId)
  }
  workspaceServices("global undo", globalUndoServices(this, undoSnapshots, journalId))
}
