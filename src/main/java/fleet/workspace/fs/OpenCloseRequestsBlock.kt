/*
 * Serves as a coroutine body that keeps one file's open or close state reported: it builds a query
 * over ExcludedCheck for the address and hands each Boolean collected from it to
 * OpenCloseRequestSender, which writes the matching request to the shared producer.
 */
package fleet.workspace.fs

import fleet.api.FileAddress
import fleet.common.document.OpenCloseTextDocumentRequest
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

internal class OpenCloseRequestsBlock(
  val fileAddress: FileAddress,
  val producer: ProducerScope<OpenCloseTextDocumentRequest>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    // The check is wrapped as a function object so the query can evaluate it again rather than
    // taking one fixed value.
    val queryReactor = query(ExcludedCheck(fileAddress))
    collect<Boolean>(queryReactor, OpenCloseRequestSender(producer, fileAddress))
  }
}
