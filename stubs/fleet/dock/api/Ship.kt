// Stand-in for the larger product's ship (the bundle of plug-ins a process runs) and its local
// storage.
package fleet.dock.api

import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.loadPlugins
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable

@Serializable
data class ShipBundleDescriptor(val name: String, val version: String)

/** The plug-ins of a process and the descriptor they ship under. */
class ShipBundle(val shipBundleDescriptor: ShipBundleDescriptor, val plugins: List<Plugin<*>>) {
  /** Loads the plug-ins into [scope]; they live as long as it does. */
  suspend fun load(scope: CoroutineScope) {
    loadPlugins(scope, plugins)
    loaded = this
  }

  companion object {
    /** The ship loaded last in this process. */
    @Volatile
    var loaded: ShipBundle? = null
      private set
  }
}

/** Local storage of this process; [withPrefix] just runs its body, as nothing is stored. */
object LocalStorage {
  suspend fun <T> withPrefix(prefix: String, body: suspend () -> T): T = body()
}
