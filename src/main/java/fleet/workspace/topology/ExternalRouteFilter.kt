package fleet.workspace.topology

import com.jetbrains.rhizomedb.entity
import fleet.common.topology.ProviderConnectionEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.isDispatchedLocaly

/**
 * Predicate over connections: true when the route is not dispatched locally, including routes with
 * no known endpoint.
 */
internal object ExternalRouteFilter : (ProviderConnectionEntity) -> Boolean {
  override fun invoke(conn: ProviderConnectionEntity): Boolean {
    val endpoint = entity(TopologyEndpointEntity.routeAttr, conn.route)
    return when {
      endpoint == null -> true // no endpoint known for the route, treated as external
      endpoint.isDispatchedLocaly() -> false  // local route
      else -> true // endpoint is remote
    }
  }
}
