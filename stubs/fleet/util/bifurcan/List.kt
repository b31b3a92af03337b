// Stand-in for the persistent list of the larger product's collections library: an immutable list
// whose additions give new lists; written as a plain list.
package fleet.util.bifurcan

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Wraps a read-only Kotlin list; addLast copies all items into a new List, and serialization
 * treats it as a plain list.
 */
@Serializable(with = PersistentListSerializer::class)
class List<T> private constructor(private val items: kotlin.collections.List<T>) : kotlin.collections.List<T> by items {
  fun addLast(item: T): List<T> = List(items + item)

  override fun equals(other: Any?): Boolean = other is List<*> && other.items == items
  override fun hashCode(): Int = items.hashCode()
  override fun toString(): String = items.toString()

  companion object {
    fun <T> from(items: Iterable<T>): List<T> = List(items.toList())
    fun <T> empty(): List<T> = List(emptyList())
  }
}

class PersistentListSerializer<T>(element: KSerializer<T>) : KSerializer<List<T>> {
  private val delegate = ListSerializer(element)
  override val descriptor = delegate.descriptor
  override fun serialize(encoder: Encoder, value: List<T>) = delegate.serialize(encoder, value)
  override fun deserialize(decoder: Decoder): List<T> = List.from(delegate.deserialize(decoder))
}
