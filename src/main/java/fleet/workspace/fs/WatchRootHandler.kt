/*
 * Handles an optional pair of project root id and scan feature. A null pair does nothing;
 * otherwise it starts WatchRootDurableBlock through durable for that root, its host and the
 * watcher entity.
 */
package fleet.workspace.fs

import fleet.api.ProjectRootId
import fleet.api.ScanTimestamp
import fleet.common.fs.FsWatcherEntity
import fleet.rpc.client.durable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class WatchRootHandler(val watchEntity: FsWatcherEntity): suspend (CoroutineScope, Pair<ProjectRootId, ScanFeature>?) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope, pair: Pair<ProjectRootId, ScanFeature>?) {
    pair?.let { (projectRootId, scanFeature) ->
      val hostId = scanFeature.hostId
      // A new holder for each pair, starting at null and passed by reference, so whatever the
      // block writes into it is one shared value.
      val timestamp = Ref.ObjectRef<ScanTimestamp?>()
      durable(WatchRootDurableBlock(scanFeature, projectRootId, timestamp, watchEntity, hostId))
    }
  }
}
