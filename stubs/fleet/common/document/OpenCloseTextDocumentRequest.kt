// Stand-in for the larger product's document requests: open a file as a text document, or close it.
package fleet.common.document

import fleet.api.FileAddress
import kotlinx.serialization.Serializable

@Serializable
sealed class OpenCloseTextDocumentRequest {
  abstract val fileAddress: FileAddress

  @Serializable data class Open(override val fileAddress: FileAddress) : OpenCloseTextDocumentRequest()
  @Serializable data class Close(override val fileAddress: FileAddress) : OpenCloseTextDocumentRequest()
}
