/*
 * Mirrors RPC connections into the kernel database and builds topology from them. The first
 * collectTopology runs transactConnections, which records every connect and disconnect event in
 * its own transaction. In parallel, it starts one connectionHandler job for each provider
 * connection that passes providerConnectionFilter, and all of those jobs share one map of timeout
 * jobs. The route-level collectTopology proxies the topology endpoint API at a route, stores the
 * endpoint's description, and then applies provider updates through collectProviders.
 */
package fleet.workspace.topology

import fleet.api.topology.TopologyEndpointApi
import fleet.api.topology.TOPOLOGY_ENDPOINT_SERVICE_ID
import fleet.common.topology.ProviderConnectionEntity
import fleet.common.topology.impl.createOrReplaceTopologyEndpoint
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.withEntities
import fleet.reporting.shared.tracing.span
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.remoteApiDescriptor
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.EndpointKind
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.withoutCausality

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

internal object TopologyWorker {
  /**
   * Logger named after this holder object.
   */
  val logger: KLogger = KLoggers.logger(TopologyWorker::class)
}

suspend fun collectTopology(
  activeConnections: ActiveConnections,
  invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  proxy: ServiceProxy,
) {
  // coroutineScope returns only after both the connection transactor and the per-connection jobs
  // finish, and a failure in one cancels the other.
  coroutineScope {
    launch {
      transactConnections(
        defaultPart = 2,
        activeConnections = activeConnections
      )
    }
    // This map is shared by every connectionHandler job and keyed by UID; it is a
    // ConcurrentHashMap because those jobs run concurrently.
    val timeoutJobs = ConcurrentHashMap<UID, Job>()
    ProviderConnectionEntity.each()
      .filter { providerConnectionFilter(it) }
      .launchOnEach { connection ->
        connectionHandler(
          timeoutJobs,
          this@coroutineScope,
          proxy,
          invocationHandlerFactory,
          connection,
        )
      }
  }
}

private val pprintJson = Json {
  prettyPrint = true
}

internal suspend fun collectTopology(
  defaultPart: Int,
  serviceProxy: ServiceProxy,
  invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
  route: UID,
) {
  TopologyWorker.logger.info { "Collecting topology from route $route" }
  // The proxy always targets TOPOLOGY_ENDPOINT_SERVICE_ID at the given route.
  val endpointApi = span("TopologyEndpointApi proxy") {
    serviceProxy.proxy(
      remoteApiDescriptor<TopologyEndpointApi>(),
      route,
      TOPOLOGY_ENDPOINT_SERVICE_ID)
  }
  val endpointDescription = withoutCausality {
    spannedScope("describe") {
      endpointApi.describe()
    }
  }
  TopologyWorker.logger.info { "Endpoint description for route $route: $endpointDescription" }
  // The description is written in one transaction, replacing any existing endpoint entity for this
  // route, in part defaultPart.
  val endpointEntity = change {
    createOrReplaceTopologyEndpoint(defaultPart, route, endpointDescription)
  }
  withEntities(endpointEntity) {
    TopologyWorker.logger.info { "Subscribing to providers updates for endpoint $route" }
    withoutCausality {
      endpointApi.providerUpdates()
    }.collectLatest {
      collectProviders(endpointEntity, route, endpointApi, invocationHandlerFactory, serviceProxy, it)
    }
  }
}

/**
 * Runs until the updates flow completes. Connect events create entities in part defaultPart, while
 * disconnect events are passed without a part.
 */
suspend fun transactConnections(defaultPart: Int, activeConnections: ActiveConnections) {
  activeConnections.updates.collect {
    when (it) {
      is ActiveConnections.Update.Connected -> {
        // Client and provider connections are recorded by different functions, and only provider
        // changes are logged.
        when (it.kind) {
          EndpointKind.Client -> change {
            clientConnected(update = it, part = defaultPart)
          }
          EndpointKind.Provider -> {
            TopologyWorker.logger.info { "Transacting ProviderConnectionEntity for $it" }
            change {
              providerConnected(update = it, part = defaultPart)
            }
          }
        }
      }

      is ActiveConnections.Update.Disconnected -> {
        when (it.kind) {
          EndpointKind.Client -> change {
            clientDisconnected(update = it)
          }
          EndpointKind.Provider -> {
            TopologyWorker.logger.info { "Retracting ProviderConnectionEntity for $it" }
            change {
              providerDisconnected(update = it)
            }
          }
        }
      }
    }
  }
}
