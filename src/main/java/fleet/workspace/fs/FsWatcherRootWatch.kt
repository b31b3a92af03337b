/*
 * Runs the block built by fsWatcherRootBlock for one filesystem watcher entity and one shared
 * workspace root under durable.
 */
package fleet.workspace.fs

import fleet.common.fs.FsWatcherEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.rpc.client.durable

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchFsWatcherRoot(
  watchEntity: FsWatcherEntity,
  root: SharedWorkspaceRootEntity,
) {
  durable(f = fsWatcherRootBlock(watchEntity, root))
}
