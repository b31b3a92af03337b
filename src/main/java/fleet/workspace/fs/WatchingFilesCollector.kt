/*
 * Keeps one job per file on one host, and each job streams Open or Close requests for that file
 * from scan updates. New launches a job in durableScope and stores it in watchingFiles. Changed
 * stops the stored job and waits for it before launching a replacement. Deleted removes and stops
 * the job, then sends Close itself. After each update, its timestamp goes into the shared holder.
 */
package fleet.workspace.fs

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ScanApi
import fleet.api.ScanTimestamp
import fleet.common.document.OpenCloseTextDocumentRequest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class WatchingFilesCollector(
  val hostId: HostId,
  val watchingFiles: MutableMap<FileAddress, Job>,
  val durableScope: CoroutineScope,
  val producer: ProducerScope<OpenCloseTextDocumentRequest>,
  val timestamp: Ref.ObjectRef<ScanTimestamp?>,
) : FlowCollector<ScanApi.Update> {
  override suspend fun emit(value: ScanApi.Update) {
    val fileAddress = FileAddress(hostId, value.path)
    when (value) {
      is ScanApi.Update.New -> {
        // The job is launched in durableScope, not the caller's scope, so its lifetime follows
        // that scope.
        watchingFiles[fileAddress] = durableScope.launch(block = OpenCloseRequestsBlock(fileAddress, producer))
      }
      is ScanApi.Update.Changed -> {
        // The job it replaces ends first, so one job a file sends its requests.
        watchingFiles[fileAddress]?.cancelAndJoin()
        watchingFiles[fileAddress] = durableScope.launch(block = OpenCloseRequestsBlock(fileAddress, producer))
      }
      is ScanApi.Update.Deleted -> {
        // remove gives null for an address with no stored job, and Close is still sent in that
        // case.
        watchingFiles.remove(fileAddress)?.cancelAndJoin()
        // Sent only after the old job has finished, so no Open from that job can arrive after this
        // Close.
        producer.send(OpenCloseTextDocumentRequest.Close(fileAddress))
      }
      is ScanApi.Update.ScanFinished -> {
        // ignore
      }
    }
    // Set for every update, ScanFinished included, so the holder tracks the last timestamp
    // received.
    timestamp.element = value.timestamp
  }
}
