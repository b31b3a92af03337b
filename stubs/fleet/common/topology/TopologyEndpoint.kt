// Stand-in for the provider side of the larger product's topology: what a peer (a daemon, a test)
// serves on its route so that the workspace records its provider and services.
package fleet.common.topology

import fleet.api.HostId
import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiInstanceDescription
import fleet.api.topology.EndpointDescription
import fleet.api.topology.ProviderDescription
import fleet.api.topology.ProviderId
import fleet.api.topology.TOPOLOGY_ENDPOINT_SERVICE_ID
import fleet.api.topology.TopologyEndpointApi
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import fleet.rpc.server.ServiceImplementation
import fleet.rpc.server.ktor.withProviderConnection
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * Serves [services] as one provider on [route] of the workspace at [host]:[port], with the
 * TopologyEndpointApi that describes it, while [body] runs.
 */
suspend fun <T> serveTopologyEndpoint(host: String,
                                      port: Int,
                                      secret: String,
                                      route: UID,
                                      presentableName: String,
                                      hostId: HostId,
                                      services: List<Pair<RemoteApiDescriptor<*>, RemoteApi<*>>>,
                                      body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val instances = services.associate { (descriptor, impl) -> InstanceId.random() to ServiceImplementation(descriptor, impl, this) }
  val ownProviderId = ProviderId.random()
  val description = ProviderDescription(presentableName, hostId, null, instances.entries.associate { (id, service) ->
    ApiFqn(service.remoteApiDescriptor.apiFqn) to ApiInstanceDescription(id)
  })
  val endpointApi = object : TopologyEndpointApi {
    override suspend fun describe(): EndpointDescription = EndpointDescription(presentableName, hostId)
    override suspend fun providers(): Flow<Set<ProviderId>> = flowOf(setOf(ownProviderId))
    override suspend fun providerUpdates(): Flow<Unit> = flow {
      emit(Unit)
      awaitCancellation()
    }
    override suspend fun providerDescription(providerId: ProviderId): ProviderDescription? = description.takeIf { providerId == ownProviderId }
  }
  val served = instances + (TOPOLOGY_ENDPOINT_SERVICE_ID to ServiceImplementation(TopologyEndpointApi, endpointApi, this))
  withProviderConnection(host, port, secret, route, { served[it] }, body)
}
