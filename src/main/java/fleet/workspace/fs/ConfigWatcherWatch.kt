/*
 * Starts watchConfigWatcherRoot for the given config watcher via launchOnEachEntity over
 * SharedWorkspaceRootEntity, pairing it with each root handed over.
 */
package fleet.workspace.fs

import fleet.common.fs.ConfigWatcherEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.launchOnEachEntity

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchConfigWatcher(watchEntity: ConfigWatcherEntity) {
  SharedWorkspaceRootEntity.launchOnEachEntity { root ->
    watchConfigWatcherRoot(watchEntity, root)
  }
}
