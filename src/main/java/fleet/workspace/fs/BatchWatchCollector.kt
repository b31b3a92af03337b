/*
 * Folds scan updates into a mutable set of file addresses, and on each ScanFinished passes the
 * previous and current snapshots to the entity's batch callback.
 */
package fleet.workspace.fs

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ScanApi
import fleet.api.ScanTimestamp
import fleet.common.fs.BatchFsWatcherEntity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

// Accumulates file changes and reports them as a batch when a scan finishes
internal class BatchWatchCollector(
  private val workingSet: MutableSet<FileAddress>,
  private val hostId: HostId,
  private val watchEntity: BatchFsWatcherEntity,
  private val oldSet: Ref.ObjectRef<Set<FileAddress>>,
  private val timestamp: Ref.ObjectRef<ScanTimestamp?>,
) : FlowCollector<ScanApi.Update> {
  override suspend fun emit(value: ScanApi.Update) {
    when (value) {
      is ScanApi.Update.Changed, is ScanApi.Update.New -> {
        workingSet.add(FileAddress(hostId, value.path))
      }
      is ScanApi.Update.ScanFinished -> {
        // Example: New a, New b, ScanFinished reports ({}, {a, b}); then Deleted a, ScanFinished
        // reports ({a, b}, {b}).
        watchEntity.callback.onBatchUpdate(oldSet.element, workingSet.toSet())
        oldSet.element = workingSet.toSet()
      }
      is ScanApi.Update.Deleted -> workingSet.remove(FileAddress(hostId, value.path))
    }
    // Runs for every update kind, so the holder keeps the latest update's timestamp.
    timestamp.element = value.timestamp
  }
}
