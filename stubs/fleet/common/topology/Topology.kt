// Stand-in for the larger product's topology model: endpoints (one per route), the providers on
// them, the services they offer, the provider connections, and the lookups over them.
package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.api.HostId
import fleet.api.HostIdSerializer
import fleet.api.topology.ApiFqn
import fleet.api.topology.ProviderId
import fleet.common.topology.impl.DispatchMarker
import fleet.common.topology.impl.Implementation
import fleet.common.topology.impl.ImplementationContainer
import fleet.common.topology.impl.impl
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.core.InstanceId
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

data class TopologyEndpointEntity(override val eid: EID) : Entity {
  val route: UID by routeAttr
  val presentableName: String by presentableNameAttr
  val runningOnHostId: HostId by runningOnHostIdAttr

  companion object : EntityType<TopologyEndpointEntity>(TopologyEndpointEntity::class, ::TopologyEndpointEntity) {
    val routeAttr = requiredValue("route", UID.serializer(), Indexing.UNIQUE)
    val presentableNameAttr = requiredValue("presentableName", String.serializer())
    val runningOnHostIdAttr = requiredValue("runningOnHostId", HostIdSerializer)
  }
}

data class ServiceProviderEntity(override val eid: EID) : Entity {
  val providerId: ProviderId by providerIdAttr
  val providerPresentableName: String by providerPresentableNameAttr
  val endpoint: TopologyEndpointEntity by endpointAttr
  val meta: JsonObject? by metaAttr

  companion object : EntityType<ServiceProviderEntity>(ServiceProviderEntity::class, ::ServiceProviderEntity) {
    val providerIdAttr = requiredValue("providerId", ProviderId.serializer(), Indexing.UNIQUE)
    val providerPresentableNameAttr = requiredValue("providerPresentableName", String.serializer())
    val endpointAttr = requiredRef("endpoint", RefFlags.CASCADE_DELETE_BY)
    val metaAttr = optionalValue("meta", JsonObject.serializer())
  }
}

data class ServiceEntity(override val eid: EID) : Entity {
  val instanceId: InstanceId by instanceIdAttr
  val apiFqn: ApiFqn by apiFqnAttr
  val metaJson: JsonObject by metaJsonAttr
  val provider: ServiceProviderEntity by providerAttr

  companion object : EntityType<ServiceEntity>(ServiceEntity::class, ::ServiceEntity) {
    val instanceIdAttr = requiredValue("instanceId", InstanceId.serializer(), Indexing.INDEXED)
    val apiFqnAttr = requiredValue("apiFqn", ApiFqn.serializer(), Indexing.INDEXED)
    val metaJsonAttr = requiredValue("meta", JsonObject.serializer())
    val providerAttr = requiredRef("provider", RefFlags.CASCADE_DELETE_BY)
  }
}

fun ServiceEntity(changeScope: ChangeScope, instanceId: InstanceId, apiFqn: ApiFqn, meta: JsonObject, provider: ServiceProviderEntity): ServiceEntity =
  changeScope.new(ServiceEntity) {
    it[ServiceEntity.instanceIdAttr] = instanceId
    it[ServiceEntity.apiFqnAttr] = apiFqn
    it[ServiceEntity.metaJsonAttr] = meta
    it[ServiceEntity.providerAttr] = provider
  }

/** A provider peer connected on [route] through the socket [socketId]. */
data class ProviderConnectionEntity(override val eid: EID) : Entity {
  val route: UID by routeAttr
  val socketId: UID by socketIdAttr

  companion object : EntityType<ProviderConnectionEntity>(ProviderConnectionEntity::class, ::ProviderConnectionEntity) {
    val routeAttr = requiredValue("route", UID.serializer(), Indexing.INDEXED)
    val socketIdAttr = requiredValue("socketId", UID.serializer(), Indexing.UNIQUE)
  }
}

/** A typed entry of a provider's meta. */
class MetaKey<T>(val key: String, val valueSerializer: KSerializer<T>)

/** The host whose resources a provider serves, when it is not the host it runs on. */
val servingHostKey: MetaKey<HostId> = MetaKey("servingHost", HostIdSerializer)

fun providerById(providerId: ProviderId): ServiceProviderEntity? = entity(ServiceProviderEntity.providerIdAttr, providerId)

fun serviceById(serviceId: InstanceId): ServiceEntity? = entity(ServiceEntity.instanceIdAttr, serviceId)

val TopologyEndpointEntity.providers: Set<ServiceProviderEntity>
  get() = entities(ServiceProviderEntity.endpointAttr, this)

fun servicesByProvider(provider: ServiceProviderEntity): Set<ServiceEntity> = entities(ServiceEntity.providerAttr, provider)

@JvmName("servicesOfProvider")
fun ServiceProviderEntity.servicesByProvider(): Set<ServiceEntity> = servicesByProvider(this)

val ServiceProviderEntity.route: UID get() = endpoint.route

val ServiceProviderEntity.fullPresentableName: String
  get() = if (providerPresentableName == endpoint.presentableName) providerPresentableName
  else "${endpoint.presentableName} / $providerPresentableName"

/** The endpoint's services are implemented in this process. */
fun TopologyEndpointEntity.isDispatchedLocaly(): Boolean = entity(DispatchMarker.topologyEndpointAttr, this) != null

/** Local endpoints are always reachable; a remote one while a provider is connected on its route. */
val TopologyEndpointEntity.socketIsAlive: Boolean
  get() = isDispatchedLocaly() || entity(ProviderConnectionEntity.routeAttr, route) != null

/** Registers services of one provider; [calleeScope] is where their calls run. */
class ApiRegistration(val changeScope: ChangeScope, val provider: ServiceProviderEntity, val calleeScope: CoroutineScope) {
  fun registerInstance(descriptor: RemoteApiDescriptor<*>, impl: Any, meta: JsonObject?): ServiceEntity {
    val service = changeScope.withPartOf(provider) {
      ServiceEntity(this, InstanceId.random(), ApiFqn(descriptor.apiFqn), meta ?: JsonObject(emptyMap()), provider)
    }
    changeScope.new(ImplementationContainer) {
      it[ImplementationContainer.serviceAttr] = service
      it[ImplementationContainer.implAttr] = Implementation.Instance(descriptor, impl, calleeScope)
    }
    return service
  }
}

fun <A : RemoteApi<*>> ApiRegistration.register(descriptor: RemoteApiDescriptor<A>, impl: A) {
  registerInstance(descriptor, impl, null)
}

inline fun <reified M, A : RemoteApi<M>> ApiRegistration.register(descriptor: RemoteApiDescriptor<A>, impl: A, meta: M) {
  registerInstance(descriptor, impl, Json.encodeToJsonElement(serializer<M>(), meta).jsonObject)
}

/** One service of the topology with the [api] that reaches it: the instance itself or a proxy. */
class ServiceInstance<A : RemoteApi<*>>(val service: ServiceEntity, val api: A)

/** Every service of the topology implementing [descriptor]'s API. */
@Suppress("UNCHECKED_CAST")
fun <A : RemoteApi<*>> all(descriptor: RemoteApiDescriptor<A>): List<ServiceInstance<A>> =
  entities(ServiceEntity.apiFqnAttr, ApiFqn(descriptor.apiFqn)).mapNotNull { service ->
    when (val impl = service.impl) {
      is Implementation.Instance -> impl.impl as A
      is Implementation.Proxy -> impl.serviceProxy.proxy(descriptor, service.provider.route, service.instanceId)
      null -> null
    }?.let { ServiceInstance(service, it) }
  }
