// Stand-in for the text engine's anchor storage of the larger product: the offsets that stay
// attached to a text while it is edited, by anchor id.
package andel.intervals

import kotlinx.serialization.Serializable

@Serializable
data class AnchorStorage(val anchors: Map<Long, Long> = emptyMap()) {
  companion object {
    fun empty(): AnchorStorage = AnchorStorage()
  }
}
