/*
 * Unpacks a root id and scan feature, sets up mutable holders for the last timestamp and last
 * reported set, and runs batchFeatureBlock under durable.
 */
package fleet.workspace.fs

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ScanTimestamp
import fleet.common.fs.BatchFsWatcherEntity
import fleet.rpc.client.durable

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.watchBatchFeature(
  watchEntity: BatchFsWatcherEntity,
  pair: Pair<ProjectRootId, ScanFeature>?,
) {
  // A null pair ends the call without watching.
  val (id, scanFeature) = pair ?: return
  val hostId = scanFeature.hostId
  val timestamp = Ref.ObjectRef<ScanTimestamp?>()
  val oldSet: Ref.ObjectRef<Set<FileAddress>> = Ref.ObjectRef()
  oldSet.element = emptySet()
  durable(
    f = batchFeatureBlock(scanFeature, id, timestamp, hostId, watchEntity, oldSet)
  )
}
