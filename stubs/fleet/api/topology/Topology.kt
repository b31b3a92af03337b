// Stand-in for the larger product's topology API: how an endpoint describes its providers and the
// services they offer, and the workspace-wide stream of providers.
package fleet.api.topology

import fleet.api.HostId
import fleet.api.HostIdSerializer
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The route of the workspace server's own services. */
val WORKSPACE_ROUTE: UID = UID("workspace")

/** The instance id under which every endpoint serves its [TopologyEndpointApi]. */
val TOPOLOGY_ENDPOINT_SERVICE_ID: InstanceId = InstanceId("topology-endpoint")

@Serializable
data class ProviderId(val uid: UID) {
  override fun toString(): String = uid.id

  companion object {
    fun random(): ProviderId = ProviderId(UID.random())
  }
}

/** The fully qualified name of an API interface. */
@Serializable
@JvmInline
value class ApiFqn(val fqn: String)

@Serializable
data class ApiInstanceDescription(val instanceId: InstanceId, val meta: JsonObject? = null)

@Serializable
data class ProviderDescription(
  val presentableName: String?,
  @Serializable(with = HostIdSerializer::class) val servingHostId: HostId?,
  val meta: JsonObject?,
  val capabilities: Map<ApiFqn, ApiInstanceDescription>,
)

@Serializable
data class EndpointDescription(val presentableName: String, @Serializable(with = HostIdSerializer::class) val hostId: HostId)

/** An endpoint: one route, on which providers offer services. */
interface TopologyEndpointApi : RemoteApi<Unit> {
  suspend fun describe(): EndpointDescription

  /** The ids of the endpoint's providers, then every new set of them. */
  suspend fun providers(): Flow<Set<ProviderId>>

  /** A tick for the current providers, then one whenever they change. */
  suspend fun providerUpdates(): Flow<Unit>

  suspend fun providerDescription(providerId: ProviderId): ProviderDescription?

  companion object : RemoteApiDescriptor<TopologyEndpointApi>(TopologyEndpointApi::class)
}

@Serializable
data class Provider(
  @Serializable(with = HostIdSerializer::class) val runningOnHostId: HostId,
  val presentableName: String,
  @Serializable(with = HostIdSerializer::class) val servingHostId: HostId?,
  val route: UID,
  val meta: JsonObject?,
  val services: Map<ApiFqn, ApiInstanceDescription>,
)

@Serializable
sealed class TopologyUpdate {
  @Serializable
  data class Put(val providerId: ProviderId, val provider: Provider) : TopologyUpdate()

  @Serializable
  data class Remove(val providerId: ProviderId) : TopologyUpdate()
}

interface TopologyApi : RemoteApi<Unit> {
  suspend fun subscribe(): Flow<TopologyUpdate>

  companion object : RemoteApiDescriptor<TopologyApi>(TopologyApi::class)
}
