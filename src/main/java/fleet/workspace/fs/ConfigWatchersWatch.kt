/*
 * Calls watchConfigWatcher for each ConfigWatcherEntity through launchOnEachEntity, the top of the
 * config watching chain.
 */
package fleet.workspace.fs

import fleet.common.fs.ConfigWatcherEntity
import fleet.kernel.launchOnEachEntity

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchConfigWatchers() {
  ConfigWatcherEntity.launchOnEachEntity { watchEntity ->
    watchConfigWatcher(watchEntity)
  }
}
