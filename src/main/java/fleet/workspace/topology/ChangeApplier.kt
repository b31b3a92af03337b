/*
 * Applies one provider-set update for a single endpoint inside a change scope. It first deletes
 * the entities for dropped provider ids, then creates each new provider, a service entity for
 * every capability, and an RPC proxy implementation for each service. Instances are handed to a
 * change call that supplies the scope.
 */
package fleet.workspace.topology

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.topology.ProviderDescription
import fleet.api.topology.ProviderId
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.impl.Implementation
import fleet.common.topology.impl.ImplementationContainer
import fleet.common.topology.impl.newServiceProvider
import fleet.common.topology.providerById
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy

internal class ChangeApplier(
  private val deletedProviders: Set<ProviderId>,
  private val addedProviders: Map<ProviderId, ProviderDescription>,
  private val endpoint: TopologyEndpointEntity,
  private val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  private val serviceProxy: ServiceProxy,
) : (ChangeScope) -> Unit {
  override operator fun invoke(changeScope: ChangeScope) {
    // Clean up deleted providers
    for (providerId in deletedProviders) {
      // Ids with no matching entity are skipped, so unknown or already-removed ids are a no-op.
      val provider = providerById(providerId)
      if (provider != null) {
        changeScope.delete(provider)
      }
    }

    // Add new providers
    for ((providerId, providerDescription) in addedProviders) {
      val servingHostId = providerDescription.servingHostId
      // A missing name falls back to "unnamed", which is also the name shown in the error below.
      val presentableName = providerDescription.presentableName ?: "unnamed"
      // An id that still has an entity aborts the whole change with IllegalStateException, naming
      // the existing provider's endpoint and this one.
      providerById(providerId)?.let { provider ->
        error("Non-unique providerId $providerId: ${provider.providerPresentableName} on ${provider.endpoint.presentableName} vs " +
              "$presentableName on ${endpoint.presentableName}")
      }
      // The provider is created before its services because every service entity and container
      // refers to it.
      val provider = newServiceProvider(changeScope, endpoint,
                                        presentableName,
                                        providerId,
                                        servingHostId,
                                        providerDescription.meta)
      for ((apiFqn, serviceDescription) in providerDescription.capabilities) {
        val service = changeScope.withPartOf(provider, ServiceEntityFactory(serviceDescription, apiFqn, provider))
        // Every service of a remote provider is implemented by an RPC proxy
        changeScope.new(ImplementationContainer) {
          it[ImplementationContainer.serviceAttr] = service
          // Every proxy this applier creates shares the same handler factory and serviceProxy.
          it[ImplementationContainer.implAttr] = Implementation.Proxy(invocationHandlerFactory, serviceProxy)
        }
      }
    }
  }
}
