/*
 * Reports whether the endpoint's current provider ids equal a given set exactly, ignoring order
 * and duplicates.
 */
package fleet.workspace.topology

import fleet.api.topology.ProviderId
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.providers

internal class ExistingProviderComparison(
  private val existingProviderIds: Set<ProviderId>,
  private val endpoint: TopologyEndpointEntity,
) : () -> Boolean {
  /**
   * An empty set matches only an endpoint with no providers.
   */
  override operator fun invoke(): Boolean = existingProviderIds ==
                                            endpoint.providers.map { provider ->
                                              provider.providerId
                                            }.toSet()
}
