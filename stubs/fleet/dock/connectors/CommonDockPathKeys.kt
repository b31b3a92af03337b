// Stand-in for the larger product's well-known dock paths: the keys of the directories a
// process is given, and the application logs path read from a coroutine context.
package fleet.dock.connectors

import fleet.dock.api.DockPaths
import kotlin.coroutines.CoroutineContext

data class DockPathKey(val name: String)

object CommonDockPathKeys {
  val cachesPath = DockPathKey("caches")
  val appLogsPath = DockPathKey("appLogs")
}

/** The application logs directory, if the context's dock paths name one. */
val CoroutineContext.appLogsPath: String? get() = this[DockPaths]?.getPath(CommonDockPathKeys.appLogsPath)
