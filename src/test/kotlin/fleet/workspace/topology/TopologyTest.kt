/*
 * Tests the workspace topology: peers that connect as service providers, how their provider
 * changes are applied, how services resolve by route, and how routes are cleaned up after a
 * connection is deleted. A peer serves EchoApi over a real topology endpoint. Other cases write
 * connection entities directly and run ChangeApplier or ConnectionHandler against them. Proxies
 * built from InvocationHandlerFactory suspend on every call, so those cases never reach a real
 * remote.
 */
package fleet.workspace.topology

import fleet.api.HostId
import fleet.api.topology.*
import fleet.common.topology.*
import fleet.common.topology.impl.*
import fleet.kernel.change
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.proxy.*
import fleet.rpc.core.InstanceId
import fleet.util.UID
import fleet.workspace.*
import fleet.workspace.health.*
import kotlinx.coroutines.*
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.URI
import java.net.http.*
import java.util.concurrent.ConcurrentHashMap

/**
 * A one-method API that a peer serves so calls through the topology can be checked end to end.
 */
interface EchoApi : RemoteApi<Unit> {
  suspend fun echo(s: String): String

  companion object : RemoteApiDescriptor<EchoApi>(EchoApi::class)
}

object Echo : EchoApi {
  override suspend fun echo(s: String) = "$s!"
}

/** POSTs [body] to [path] with the secret and [headers]; the answer's first [lines] lines. */
fun TestServer.post(path: String, body: String, lines: Long = 1, vararg headers: String): List<String> {
  val s = workspace.secret
  val r = HttpRequest.newBuilder(URI(base + path)).POST(HttpRequest.BodyPublishers.ofString(body))
    .headers("workspace-secret", s, "Fleet-Workspace-Token", s, *headers).build()
  return HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofLines()).body().use { it.limit(lines).toList() }
}

/**
 * Every call on a proxy made with these handlers suspends until cancelled and never answers.
 */
private val handlers = InvocationHandlerFactory<ProxyClosure> { { _, _ -> awaitCancellation() } }

class TopologyTest {
  @Test
  fun `a provider peer is recorded, shown in health, streamed and called`() = withTestServer { server ->
    val route = UID.random()
    val host = HostId.random()
    // How health is expected to show the peer while its socket is alive.
    val peer = ConnectionState("peer", route, true, setOf(EchoApi.apiFqn))
    fun health() = Json.decodeFromString(HealthInfo.serializer(), server.get("/health").body()).connections
    // Connects as a peer on route serving Echo; the block runs while connected, and the connection
    // ends when the block returns.
    serveTopologyEndpoint("127.0.0.1", server.workspace.realAddress.port, server.workspace.secret, route, "peer", host,
                          listOf(EchoApi to Echo)) {
      until { io { health() }.takeIf { peer in it } }
      // The call below needs TopologyApi to be served on the route first.
      server.awaitServed("TopologyApi")
      assertEquals("hi!", all(EchoApi).single().api.echo("hi"))
      val ids = ServiceProviderEntity.all().map { it.providerId }
      // The subscription is expected to send one Put per provider already known, so reading
      // ids.size lines gets exactly the initial state.
      val puts = io { server.post("/rpc/TopologyApi/subscribe", "[]", ids.size.toLong()) }
        .map { Json.decodeFromString(TopologyUpdate.serializer(), it) as TopologyUpdate.Put }
      assertEquals(ids.toSet(), puts.map { it.providerId }.toSet())
      // Only the provider on the peer's host is expected, offering exactly EchoApi.
      assertEquals(listOf(setOf(ApiFqn(EchoApi.apiFqn))), puts.filter { it.provider.servingHostId == host }.map { it.provider.services.keys })
    }
    // After the block ends, health keeps the peer but shows its socket as no longer alive; let {}
    // makes the lambda return Unit.
    until { io { health() }.takeIf { peer.copy(socketIsAlive = false) in it } }.let {}
  }

  @Test
  fun `providers change deletions first, ids stay unique, services resolve on their own route only`() = withTestServer {
    val route = UID.random()
    val endpoint = change { createOrReplaceTopologyEndpoint(2, route, EndpointDescription("remote", HostId.random())) }
    val id = ProviderId.random()
    // Returns the failure message, or null when the change applied.
    suspend fun apply(deleted: Set<ProviderId>, name: String) = runCatching {
      val added = ProviderDescription(name, null, null, mapOf(ApiFqn(EchoApi.apiFqn) to ApiInstanceDescription(InstanceId.random())))
      change(ChangeApplier(deleted, mapOf(id to added), endpoint, handlers, serviceProxy(handlers)))
    }.exceptionOrNull()?.message
    assertNull(apply(emptySet(), "a"))
    // Deleting id and adding it again in one change succeeds, since deletions are applied before
    // additions.
    assertNull(apply(setOf(id), "b"))
    assertEquals(listOf("b"), endpoint.providers.map { it.providerPresentableName })
    // Adding id again while it already exists fails, naming both providers and their endpoint.
    assertEquals("Non-unique providerId $id: b on remote vs c on remote", apply(emptySet(), "c"))

    val remote = ServiceEntity.all().single { it.provider.route == route }
    val builtIn = ServiceEntity.all().first { it.provider.route == WORKSPACE_ROUTE }
    // Resolves only services on the workspace route: an unknown id gives null, and the locator is
    // expected to return the built-in implementation itself.
    val locator = WorkspaceServiceLocator(WORKSPACE_ROUTE)
    assertNull(locator.resolve(InstanceId("unknown")))
    assertSame(builtIn.impl?.instance?.impl, locator.resolve(builtIn.instanceId)?.impl)
    // A locator for another route must refuse both the built-in service and the remote one.
    assertThrows<IllegalStateException> { WorkspaceServiceLocator(route).resolve(builtIn.instanceId) }
    assertThrows<IllegalStateException> { WorkspaceServiceLocator(route).resolve(remote.instanceId) }

    // Builds the filter from a connection on route r, then deletes the connection again.
    suspend fun external(r: UID) = change {
      val c = new(ProviderConnectionEntity) {
        it[ProviderConnectionEntity.routeAttr] = r
        it[ProviderConnectionEntity.socketIdAttr] = UID.random()
      }
      ExternalRouteFilter(c).also { delete(c) }
    }
    // The workspace route is expected to be the only one counted as not external.
    assertEquals(listOf(true, false, true), listOf(UID.random(), WORKSPACE_ROUTE, route).map { external(it) })
    // Expected true only for exactly the endpoint's provider id set; a superset or an empty set
    // gives false.
    assertEquals(listOf(true, false, false),
                 listOf(setOf(id), setOf(id, ProviderId.random()), emptySet()).map { ExistingProviderComparison(it, endpoint)() })
  }

  @Test
  fun `a reconnect cancels the pending cleanup of its route`() = withTestServer {
    val route = UID.random()
    val jobs = ConcurrentHashMap<UID, Job>()
    // the handler calls describe once it has read its connection and watches for its deletion
    val described = CompletableDeferred<Unit>()
    // Completes described on the first call, then suspends, so the test can wait for the handler
    // to start.
    val describing = InvocationHandlerFactory<ProxyClosure> { { _, _ -> described.complete(Unit); awaitCancellation() } }
    coroutineScope {
      suspend fun connect() = change {
        new(ProviderConnectionEntity) {
          it[ProviderConnectionEntity.routeAttr] = route
          it[ProviderConnectionEntity.socketIdAttr] = UID.random()
        }
      }.also { c -> launch { ConnectionHandler(jobs, this@coroutineScope, serviceProxy(describing), describing)(this, c) } }
      val first = connect()
      described.await()
      // Deleting the only connection on the route is expected to leave a cleanup job under the
      // route in jobs.
      change { delete(first) }
      val cleanup = until { jobs[route] }
      assertTrue(cleanup.isActive)
      // A new connection on the same route is expected to cancel that cleanup and remove it from
      // jobs.
      connect()
      until { cleanup.takeIf { it.isCancelled } }
      assertNull(jobs[route])
      // The handlers run until cancelled, so they are cancelled here to let coroutineScope return.
      coroutineContext.cancelChildren()
    }
  }
}

/**
 * Checks that a service on the workspace route answers over HTTP RPC only when the caller sends
 * the right secret.
 */
class WorkspaceRpcTest {
  @Test
  fun `a workspace-route service answers callers with the secret only`() = withTestServer { server ->
    server.awaitServed("DocumentApi")
    // With both secret headers right, the call answers the JSON line "{}".
    assertEquals(listOf("{}"), io { server.post("/rpc/DocumentApi/autoSaveAll", "[]") })
    // The token header is right but workspace-secret is wrong, which is expected to be refused
    // with 401.
    val wrong = HttpRequest.newBuilder(URI(server.base + "/rpc/DocumentApi/autoSaveAll")).POST(HttpRequest.BodyPublishers.ofString("[]"))
      .headers("Fleet-Workspace-Token", server.workspace.secret, "workspace-secret", "wrong").build()
    assertEquals(401, io { HttpClient.newHttpClient().send(wrong, HttpResponse.BodyHandlers.discarding()) }.statusCode())
  }
}
