/*
 * Asks a remote topology endpoint for one provider's description and pairs it with the requested
 * id.
 */
package fleet.workspace.topology

import fleet.api.topology.ProviderDescription
import fleet.api.topology.ProviderId
import fleet.api.topology.TopologyEndpointApi
import kotlinx.coroutines.CoroutineScope

internal class ProviderDescriptionFetcher(private val endpointProxy: TopologyEndpointApi, private val providerId: ProviderId) :
  suspend (CoroutineScope) -> Pair<ProviderId, ProviderDescription>? {
  override suspend operator fun invoke(scope: CoroutineScope): Pair<ProviderId, ProviderDescription>? {
    // A null description yields null, not a pair, so callers can drop unknown providers.
    return endpointProxy.providerDescription(providerId)?.let { providerDescription ->
      providerId to providerDescription
    }
  }
}
