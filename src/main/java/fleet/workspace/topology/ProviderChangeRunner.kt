/*
 * Wraps a ChangeApplier in a suspendable function so a computed set of deletions and additions can
 * be run later through fleet.kernel's change call. The coroutine scope argument is not used.
 */
package fleet.workspace.topology

import fleet.api.topology.ProviderDescription
import fleet.api.topology.ProviderId
import fleet.common.topology.TopologyEndpointEntity
import fleet.kernel.change
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import kotlinx.coroutines.CoroutineScope

internal class ProviderChangeRunner(
  private val deletedProviders: Set<ProviderId>,
  private val addedProviders: Map<ProviderId, ProviderDescription>,
  private val endpoint: TopologyEndpointEntity,
  private val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  private val serviceProxy: ServiceProxy,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    // One change call receives all deletions and additions together, as a single ChangeApplier.
    change(ChangeApplier(deletedProviders, addedProviders, endpoint, invocationHandlerFactory, serviceProxy))
  }
}
