/*
 * Passes each scan update for one host to the watcher entity's callback as a dirty-file notice. It
 * then stores the update's timestamp in the shared holder.
 */
package fleet.workspace.fs

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ScanApi
import fleet.api.ScanTimestamp
import fleet.common.fs.FsWatcherEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class WatchRootUpdateCollector(val hostId: HostId, val watchEntity: FsWatcherEntity, val timestamp: Ref.ObjectRef<ScanTimestamp?>): FlowCollector<ScanApi.Update> {
  override suspend fun emit(value: ScanApi.Update) {
    when (value) {
      is ScanApi.Update.New -> {
        // New and Changed both report the file dirty with false; only Deleted passes true.
        watchEntity.callback.onFileDirty(FileAddress(hostId, value.path), false)
      }
      is ScanApi.Update.Deleted -> {
        watchEntity.callback.onFileDirty(FileAddress(hostId, value.path), true)
      }
      is ScanApi.Update.Changed -> {
        watchEntity.callback.onFileDirty(FileAddress(hostId, value.path), false)
      }
      is ScanApi.Update.ScanFinished -> {
        // ignore
      }
    }
    // Runs after every branch, ScanFinished included, so the holder keeps the timestamp of the
    // last update seen.
    timestamp.element = value.timestamp
  }
}
