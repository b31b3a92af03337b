/*
 * Returns the endpoint's flow of provider id sets straight from the remote API; the scope argument
 * is unused.
 */
package fleet.workspace.topology

import fleet.api.topology.ProviderId
import fleet.api.topology.TopologyEndpointApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

internal class ProvidersFetcher(private val endpointProxy: TopologyEndpointApi) : suspend (CoroutineScope) -> Flow<Set<ProviderId>> {
  override suspend operator fun invoke(scope: CoroutineScope): Flow<Set<ProviderId>> = endpointProxy.providers()
}
