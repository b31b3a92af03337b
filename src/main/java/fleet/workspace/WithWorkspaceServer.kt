package fleet.workspace

import fleet.dock.api.ShipBundle
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.async.withCoroutineScope
import kotlinx.coroutines.CoroutineScope

/**
 * The ship is loaded inside the scope before body runs, so body only starts after loading has
 * returned.
 */
suspend fun loadWorkspaceShips(
  body: suspend CoroutineScope.() -> Unit,
  shipBundle: ShipBundle,
  failFast: Boolean,
): Unit = withCoroutineScope { shipScope ->
  spannedScope("load workspace ship") {
    loadShip(shipBundle, shipScope, failFast = failFast)
  }

  body()
}
