/*
 * Serves RPC for every topology endpoint that carries a dispatch marker. Each endpoint is served
 * by its own launched job, which uses a service locator bound to that endpoint's route and wraps
 * calls in the causality and user middleware.
 */
package fleet.workspace.topology

import fleet.common.topology.impl.DispatchMarker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.server.RequestDispatcher
import fleet.rpc.server.plus
import fleet.rpc.server.serveRpc
import fleet.workspace.ServiceCausalityRpcExecutorMiddleware
import fleet.workspace.user.UserInjectorRpcExecutorMiddleware

// Active RPC dispatcher:
// serves RPC calls for each dispatch-marked topology endpoint
suspend fun servicesDispatching(requestDispatcher: RequestDispatcher): Unit =
  spannedScope("servicesDispatching") {
    // A separate serveRpc call is launched for each marked endpoint, so the routes are served
    // concurrently under the tracing span.
    each(DispatchMarker)
      .map { it.topologyEndpoint }
      .launchOnEach { endpoint ->
        serveRpc(requestDispatcher,
                 endpoint.route,
                 WorkspaceServiceLocator(endpoint.route),
                 ServiceCausalityRpcExecutorMiddleware + UserInjectorRpcExecutorMiddleware)
      }
  }
