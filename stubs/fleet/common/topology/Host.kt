// Stand-in for the larger product's hosts: the machines of the topology, those its endpoints run on
// and those its providers serve.
package fleet.common.topology

import fleet.api.HostId
import fleet.kernel.rete.Query

data class Host(val hostId: HostId) {
  companion object
}

/** Every host of the topology, as it changes. */
fun each(@Suppress("UNUSED_PARAMETER") host: Host.Companion): Query<Host> = Query {
  // An entity deleted while this reads it is left out.
  val running = TopologyEndpointEntity.all().mapNotNull { runCatching { it.runningOnHostId }.getOrNull() }
  val served = ServiceProviderEntity.all().mapNotNull { runCatching { it.servingHostId }.getOrNull() }
  (running + served).mapTo(LinkedHashSet()) { Host(it) }
}
