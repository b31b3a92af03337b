/*
 * Turns each Boolean it receives for one file into a request on the producer channel: true sends
 * Close for the address, false sends Open.
 */
package fleet.workspace.fs

import fleet.api.FileAddress
import fleet.common.document.OpenCloseTextDocumentRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

internal class OpenCloseRequestSender(
  val producer: ProducerScope<OpenCloseTextDocumentRequest>,
  val fileAddress: FileAddress,
) : suspend (CoroutineScope, Boolean) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope, isExcluded: Boolean) {
    if (isExcluded) {
      // send on a channel suspends while the channel has no room, so this call can wait on whoever
      // consumes the requests.
      producer.send(OpenCloseTextDocumentRequest.Close(fileAddress))
    }
    else {
      producer.send(OpenCloseTextDocumentRequest.Open(fileAddress))
    }
  }
}
