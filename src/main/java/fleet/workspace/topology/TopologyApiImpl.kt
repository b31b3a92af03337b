/*
 * Publishes the set of service provider entities as a stream of topology updates. Each provider
 * becomes a Provider description holding its host, name, serving host, route, meta and services.
 * Entities entering the set produce Put updates, and entities leaving it produce Remove updates.
 */
package fleet.workspace.topology

import fleet.api.topology.ApiFqn
import fleet.api.topology.ApiInstanceDescription
import fleet.api.topology.Provider
import fleet.api.topology.TopologyApi
import fleet.api.topology.TopologyUpdate
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.fullPresentableName
import fleet.common.topology.servicesByProvider
import fleet.common.topology.servingHostKey
import fleet.kernel.rete.each
import fleet.kernel.rete.map
import fleet.kernel.rete.tokensFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

class TopologyApiImpl : TopologyApi {
  override suspend fun subscribe(): Flow<TopologyUpdate> =
    tokensFlow(each(ServiceProviderEntity).map { it.providerId to it.providerDescription() })
      .map {
        // Each token carries the pair built for one entity, and added tells whether that entity
        // entered or left the set.
        val (providerId, providerDescription) = it.value
        if (it.added) TopologyUpdate.Put(providerId, providerDescription)
        else TopologyUpdate.Remove(providerId)
      }
}

/**
 * The serving host is decoded from meta only when meta holds the servingHostKey entry; otherwise
 * it is null.
 */
private fun ServiceProviderEntity.providerDescription(): Provider =
  Provider(endpoint.runningOnHostId,
           fullPresentableName,
           meta?.get(servingHostKey.key)
             ?.let { Json.decodeFromJsonElement(servingHostKey.valueSerializer, it) },
           endpoint.route,
           meta,
           servicesMap(this))

/**
 * Maps each service's apiFqn to its instance. If two services share an apiFqn, associate keeps the
 * last one.
 */
private fun servicesMap(provider: ServiceProviderEntity): Map<ApiFqn, ApiInstanceDescription> =
  servicesByProvider(provider).associate { service ->
    service.apiFqn to ApiInstanceDescription(service.instanceId, service.metaJson)
  }
