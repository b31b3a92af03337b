/*
 * Handles each new provider connection by cancelling any pending removal for its route,
 * registering a delayed endpoint removal for when the connection entity is disposed, and then
 * running topology collection inside a durable block. The shared map of jobs keyed by route ties
 * these steps together, so a reconnect within two minutes cancels the scheduled deletion.
 */
package fleet.workspace.topology

import com.jetbrains.rhizomedb.entity
import fleet.common.topology.ProviderConnectionEntity
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.socketIsAlive
import fleet.kernel.change
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.client.durable
import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.util.UID
import fleet.workspace.onDispose
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ConnectionHandler(private val timeoutJobs: ConcurrentHashMap<UID, Job>, private val scope: CoroutineScope, private val proxy: ServiceProxy
                                 , private val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>) : suspend (CoroutineScope, ProviderConnectionEntity) -> Unit {
  /**
   * The scope passed in is unused; the cleanup job is launched in the constructor's scope instead.
   */
  override suspend fun invoke(ignored: CoroutineScope, connection: ProviderConnectionEntity) {
    val connectionRoute = connection.route
    val socketId = connection.socketId
    spannedScope("connection", {
      set("route", connectionRoute.toString())
    }) {

      TopologyWorker.logger.info { "Got new connection for external route $connectionRoute" }

      // Cancelling and joining first means an older deletion job for this route cannot remove the
      // endpoint once the new connection has arrived.
      timeoutJobs.remove(connectionRoute)?.cancelAndJoin()

      connection.onDispose {
        TopologyWorker.logger.info {
          "ConnectionEntity for route $connectionRoute socketId $socketId was deleted, registering cleanup task"
        }
        // computeIfAbsent keeps at most one pending job per route, so a repeated dispose reuses
        // the existing job.
        timeoutJobs.computeIfAbsent(connectionRoute) {
          scope.launch {
            val timeout = 2.toDuration(DurationUnit.MINUTES)
            delay(timeout)
            TopologyWorker.logger.info {
              "Timeout($timeout) for route $connectionRoute has expired, deleting corresponding ServiceProvider"
            }
            change {
              val endpoint = entity(TopologyEndpointEntity.routeAttr, connectionRoute)
              // The endpoint is deleted only when no live socket remains, so a route that
              // reconnected keeps its endpoint.
              if (endpoint != null && !endpoint.socketIsAlive) {
                delete(endpoint)
              }
            }
          }
        }
      }

      durable {
        collectTopology(2, proxy, invocationHandlerFactory, connectionRoute)
      }
    }
  }
}
