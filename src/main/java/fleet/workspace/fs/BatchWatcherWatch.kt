/*
 * Runs the block built by batchWatcherBlock for one batch watcher entity through durable.
 */
package fleet.workspace.fs

import fleet.common.fs.BatchFsWatcherEntity
import fleet.rpc.client.durable

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchBatchWatcher(watchEntity: BatchFsWatcherEntity) {
  durable(f = batchWatcherBlock(watchEntity))
}
