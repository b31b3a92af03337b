/*
 * Wires topology providers: connectionHandler and providerConnectionFilter delegate to
 * ConnectionHandler and ExternalRouteFilter. collectProviders keeps an endpoint's provider
 * entities in step with each provider set the endpoint reports.
 */
package fleet.workspace.topology

import fleet.api.topology.TopologyEndpointApi
import fleet.common.topology.ProviderConnectionEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.providers
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.util.UID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun CoroutineScope.connectionHandler(
  timeoutJobs: ConcurrentHashMap<UID, Job>,
  scope: CoroutineScope,
  proxy: ServiceProxy,
  invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  connection: ProviderConnectionEntity,
) {
  // A fresh handler is built for each connection and invoked with this coroutine scope.
  ConnectionHandler(timeoutJobs, scope, proxy, invocationHandlerFactory)(this, connection)
}

internal fun providerConnectionFilter(connection: ProviderConnectionEntity): Boolean = ExternalRouteFilter(connection)

/**
 * Brings the endpoint's providers in line with each provider set the endpoint reports: the
 * providers it no longer has are deleted, the new ones are described and recorded.
 */
internal suspend fun collectProviders(
  endpoint: TopologyEndpointEntity,
  route: UID,
  endpointApi: TopologyEndpointApi,
  invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  serviceProxy: ServiceProxy,
  @Suppress("UNUSED_PARAMETER") tick: Unit,
): Unit = coroutineScope {
  // Each set is handled in turn, and a set that matches the recorded providers is skipped.
  ProvidersFetcher(endpointApi)(this).collect { providerIds ->
    if (ExistingProviderComparison(providerIds, endpoint)()) return@collect
    // Sets of ids are compared. With {a, b} recorded and {b, c} reported, a is removed and only c
    // is described.
    val existing = endpoint.providers.mapTo(HashSet()) { it.providerId }
    TopologyWorker.logger.info { "Providers of route $route change from $existing to $providerIds" }
    // Descriptions are fetched concurrently within this coroutineScope. A null result is dropped,
    // so that provider is not added this round.
    val added = (providerIds - existing)
      .map { providerId -> async { ProviderDescriptionFetcher(endpointApi, providerId)(this) } }
      .awaitAll()
      .filterNotNull()
      .toMap()
    // Removals and additions are handed over together in one run.
    ProviderChangeRunner(existing - providerIds, added, endpoint, invocationHandlerFactory, serviceProxy)(this)
  }
}
