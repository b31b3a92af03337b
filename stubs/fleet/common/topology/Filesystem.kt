// Stand-in for the larger product's file-system lookup: the file-system and scan APIs of the daemon
// that serves a host, found through the topology.
package fleet.common.topology

import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.ScanApi
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import kotlinx.serialization.json.Json

/** The host whose resources [this] provider serves: its meta's serving host, else where it runs. */
val ServiceProviderEntity.servingHostId: HostId
  get() = meta?.get(servingHostKey.key)?.let { Json.decodeFromJsonElement(servingHostKey.valueSerializer, it) }
          ?: endpoint.runningOnHostId

object Filesystem {
  /** The FS API of the daemon serving [hostId], or null while none does. */
  fun lookup(hostId: HostId): FsApi? = serving(FsApi, hostId)?.api

  /** The scan service of the daemon serving [hostId]; its entity stays the same while that daemon does. */
  fun scan(hostId: HostId): ServiceInstance<ScanApi>? = serving(ScanApi, hostId)

  private fun <A : RemoteApi<*>> serving(descriptor: RemoteApiDescriptor<A>, hostId: HostId): ServiceInstance<A>? =
    runCatching { all(descriptor).filter { it.service.provider.servingHostId == hostId }.minByOrNull { it.service.eid } }.getOrNull()
}
