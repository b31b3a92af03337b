// Stand-in for the larger product's dock paths: the directories a process is given, carried in
// its coroutine context.
package fleet.dock.api

import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.DockPathKey
import java.nio.file.Paths
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class DockPaths(val paths: Map<DockPathKey, String>) : AbstractCoroutineContextElement(DockPaths) {
  fun getPath(key: DockPathKey): String? = paths[key]

  companion object Key : CoroutineContext.Key<DockPaths> {
    /** The context's paths; without any, a caches directory under the system's temporary directory. */
    fun fromContext(context: CoroutineContext): DockPaths =
      context[DockPaths] ?: DockPaths(mapOf(CommonDockPathKeys.cachesPath to Paths.get(System.getProperty("java.io.tmpdir"), "workspace-caches").toString()))
  }
}
