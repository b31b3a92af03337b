// Stand-in for the larger product's open maps, bounded to a domain: nothing here puts a value in one.
package fleet.util.openmap

class BoundedOpenMap<Domain> private constructor() {
  companion object {
    fun <Domain> emptyBounded(): BoundedOpenMap<Domain> = BoundedOpenMap()
  }
}
