/*
 * Runs the block built by configWatcherRootBlock for one config watcher and one shared workspace
 * root through durable.
 */
package fleet.workspace.fs

import fleet.common.fs.ConfigWatcherEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.rpc.client.durable

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchConfigWatcherRoot(
  watchEntity: ConfigWatcherEntity,
  root: SharedWorkspaceRootEntity,
) {
  durable(f = configWatcherRootBlock(watchEntity, root))
}
