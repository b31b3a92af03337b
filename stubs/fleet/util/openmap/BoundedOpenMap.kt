// Stand-in for the larger product's open maps: typed values by typed keys, bounded to a domain.
package fleet.util.openmap

open class Key<V>(val name: String) {
  override fun toString(): String = name
}

class BoundedOpenMap<Domain> private constructor(private val values: Map<Key<*>, Any>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <V> get(key: Key<V>): V? = values[key] as V?

  companion object {
    fun <Domain> emptyBounded(): BoundedOpenMap<Domain> = BoundedOpenMap(emptyMap())
  }
}
