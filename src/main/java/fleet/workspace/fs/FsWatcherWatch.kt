/*
 * Launches watchFsWatcherRoot for this FsWatcherEntity via launchOnEachEntity over
 * SharedWorkspaceRootEntity, with each root handed over.
 */
package fleet.workspace.fs

import fleet.common.fs.FsWatcherEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.kernel.launchOnEachEntity

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchFsWatcher(watchEntity: FsWatcherEntity) {
  SharedWorkspaceRootEntity.launchOnEachEntity { root ->
    watchFsWatcherRoot(watchEntity, root)
  }
}
