// Stand-in for the larger product's topology internals: how a service is implemented (a local
// instance or an RPC proxy), which endpoints this process dispatches, and how they are created.
package fleet.common.topology.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.api.topology.EndpointDescription
import fleet.api.topology.ProviderId
import fleet.common.topology.ApiRegistration
import fleet.common.topology.ServiceEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.servingHostKey
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.util.UID
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

sealed class Implementation {
  /** Calls go over RPC to the service's route. */
  class Proxy(val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>, val serviceProxy: ServiceProxy) : Implementation()

  /** Calls go to [impl], in this process; they run in [calleeScope]'s context. */
  class Instance(val remoteApiDescriptor: RemoteApiDescriptor<*>, val impl: Any, val calleeScope: CoroutineScope) : Implementation()
}

val Implementation.instance: Implementation.Instance? get() = this as? Implementation.Instance

data class ImplementationContainer(override val eid: EID) : Entity {
  val impl: Implementation by implAttr

  companion object : EntityType<ImplementationContainer>(ImplementationContainer::class, ::ImplementationContainer) {
    val serviceAttr = requiredRef("service", RefFlags.CASCADE_DELETE_BY)
    val implAttr = requiredTransient<Implementation>("impl")
  }
}

val ServiceEntity.impl: Implementation? get() = entity(ImplementationContainer.serviceAttr, this)?.impl

/** Marks an endpoint whose services this process dispatches. */
data class DispatchMarker(override val eid: EID) : Entity {
  val topologyEndpoint: TopologyEndpointEntity by topologyEndpointAttr

  companion object : EntityType<DispatchMarker>(DispatchMarker::class, ::DispatchMarker) {
    val topologyEndpointAttr = requiredRef("topologyEndpoint", RefFlags.CASCADE_DELETE_BY)
  }
}

/** A provider on [endpoint]; [servingHostId] goes into its meta under [servingHostKey]. */
fun newServiceProvider(changeScope: ChangeScope,
                       endpoint: TopologyEndpointEntity,
                       presentableName: String,
                       providerId: ProviderId,
                       servingHostId: HostId?,
                       meta: JsonObject?): ServiceProviderEntity {
  val fullMeta = if (servingHostId == null) meta
  else JsonObject((meta ?: emptyMap()) + (servingHostKey.key to Json.encodeToJsonElement(servingHostKey.valueSerializer, servingHostId)))
  return changeScope.new(ServiceProviderEntity) {
    it[ServiceProviderEntity.providerIdAttr] = providerId
    it[ServiceProviderEntity.providerPresentableNameAttr] = presentableName
    it[ServiceProviderEntity.endpointAttr] = endpoint
    it[ServiceProviderEntity.metaAttr] = fullMeta
  }
}

/** The endpoint of [route], created or updated from [description]; its providers are kept. */
fun ChangeScope.createOrReplaceTopologyEndpoint(part: Int, route: UID, description: EndpointDescription): TopologyEndpointEntity =
  withDefaultPart(part) {
    val existing = entity(TopologyEndpointEntity.routeAttr, route)
    if (existing != null) {
      set(existing, TopologyEndpointEntity.presentableNameAttr, description.presentableName)
      set(existing, TopologyEndpointEntity.runningOnHostIdAttr, description.hostId)
      existing
    }
    else new(TopologyEndpointEntity) {
      it[TopologyEndpointEntity.routeAttr] = route
      it[TopologyEndpointEntity.presentableNameAttr] = description.presentableName
      it[TopologyEndpointEntity.runningOnHostIdAttr] = description.hostId
    }
  }

/**
 * Registers a provider of local services on [route] (its endpoint is created and marked as
 * dispatched here, once); [body] registers the services, whose calls run in [calleeScope].
 */
fun ChangeScope.registerServiceProvider(part: Int,
                                        presentableName: String,
                                        providerId: ProviderId,
                                        route: UID,
                                        hostId: HostId,
                                        calleeScope: CoroutineScope,
                                        body: ApiRegistration.() -> Unit): TopologyEndpointEntity = withDefaultPart(part) {
  val endpoint = createOrReplaceTopologyEndpoint(part, route, EndpointDescription(presentableName, hostId))
  if (entity(DispatchMarker.topologyEndpointAttr, endpoint) == null) {
    new(DispatchMarker) { it[DispatchMarker.topologyEndpointAttr] = endpoint }
  }
  val provider = newServiceProvider(this, endpoint, presentableName, providerId, hostId, null)
  ApiRegistration(this, provider, calleeScope).body()
  endpoint
}

class RpcContextElement(val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>) : AbstractCoroutineContextElement(RpcContextElement) {
  companion object : CoroutineContext.Key<RpcContextElement>
}

/** Runs [body] with [invocationHandlerFactory] as the context's RPC handler. */
suspend fun <T> setupRpcContext(invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>, body: suspend CoroutineScope.() -> T): T =
  withContext(RpcContextElement(invocationHandlerFactory), body)
