// Stand-in for the larger product's lobby and relay: an in-process HTTP server on the (loopback) lobby
// address where workspaces are published and clients join them through the workspace's authorizers.
package fleet.lobby

import fleet.dock.api.ShipBundleDescriptor
import fleet.rpc.relay.Authorizer
import fleet.rpc.relay.LobbyAddress
import fleet.util.UID
import fleet.util.logging.KLoggers
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/** A workspace as published: what the lobby shows of it and who judges its joining clients. */
class Publication(
  val publicationId: UID,
  val workspaceId: String,
  val thumbprint: String,
  val ship: ShipBundleDescriptor,
  val authorizers: List<Authorizer>,
  internal val scope: CoroutineScope,
)

/**
 * HTTP contract (JSON bodies):
 * - `GET /workspace/{workspaceId}`: the publication, with each authorizer's key and options.
 * - `POST /workspace/{workspaceId}/join` with `{"authorizer": key, "credentials": json}`: waits for the
 *   authorizer's verdict, `{"verdict": "accepted", "session": id}` or `{"verdict": "denied", "message": m}`;
 *   an accepted access lasts while the verdict's block runs.
 */
object Lobby {
  private val logger = KLoggers.logger(Lobby::class)
  private val mutex = Mutex()
  private val servers = HashMap<LobbyAddress, LobbyServer>()

  private class LobbyServer(val address: LobbyAddress, val server: EmbeddedServer<*, *>) {
    val publications = ConcurrentHashMap<String, Publication>()
  }

  /**
   * Publishes a workspace at [lobbyAddress] while [body] runs, starting the lobby there if none runs in
   * this process; authorizations and accepted accesses run in the caller's scope. [body] gets the
   * lobby's real address (a port of 0 takes a free one) and the publication.
   */
  suspend fun <T> publish(
    lobbyAddress: LobbyAddress,
    workspaceId: String,
    thumbprint: String,
    ship: ShipBundleDescriptor,
    authorizers: List<Authorizer>,
    body: suspend (LobbyAddress, Publication) -> T,
  ): T = coroutineScope {
    val publication = Publication(UID.random(), workspaceId, thumbprint, ship, authorizers, this)
    val lobby = mutex.withLock {
      val lobby = servers[lobbyAddress] ?: start(lobbyAddress)
      check(lobby.publications.putIfAbsent(workspaceId, publication) == null) { "Workspace $workspaceId is already published at ${lobby.address}" }
      lobby
    }
    logger.info("Published workspace $workspaceId at ${lobby.address} with authorizers ${authorizers.map { it.key }}")
    try {
      body(lobby.address, publication)
    }
    finally {
      coroutineContext.cancelChildren()
      withContext(NonCancellable) {
        mutex.withLock {
          lobby.publications.remove(workspaceId)
          if (lobby.publications.isEmpty()) {
            servers.values.removeAll { it === lobby }
            lobby.server.stopSuspend(0, 500)
          }
        }
      }
    }
  }

  private suspend fun start(lobbyAddress: LobbyAddress): LobbyServer {
    val uri = URI(lobbyAddress)
    val host = requireNotNull(uri.host) { "Lobby address $lobbyAddress has no host" }
    require(InetAddress.getByName(host).isLoopbackAddress) { "The lobby runs in process, on a loopback address only: $lobbyAddress" }
    lateinit var lobby: LobbyServer
    val server = embeddedServer(CIO, host = host, port = uri.port.coerceAtLeast(0)) { routes { lobby } }
    server.startSuspend(wait = false)
    val port = server.engine.resolvedConnectors().first().port
    lobby = LobbyServer("${uri.scheme}://$host:$port", server)
    servers[lobbyAddress] = lobby
    if (lobby.address != lobbyAddress) servers[lobby.address] = lobby
    logger.info("Lobby listening at ${lobby.address}")
    return lobby
  }

  private fun Application.routes(lobby: () -> LobbyServer) {
    routing {
      get("/workspace/{id}") {
        val publication = lobby().publications[call.parameters["id"]] ?: return@get call.notFound("No such workspace")
        call.respondJson(buildJsonObject {
          put("workspaceId", publication.workspaceId)
          put("publicationId", publication.publicationId.id)
          put("thumbprint", publication.thumbprint)
          put("ship", Json.encodeToJsonElement(ShipBundleDescriptor.serializer(), publication.ship))
          put("authorizers", buildJsonArray {
            publication.authorizers.forEach { add(buildJsonObject { put("key", it.key); put("options", it.options) }) }
          })
        })
      }
      post("/workspace/{id}/join") {
        val publication = lobby().publications[call.parameters["id"]] ?: return@post call.notFound("No such workspace")
        val join = try {
          Json.parseToJsonElement(call.receiveText()).jsonObject
        }
        catch (e: Exception) {
          return@post call.respondText("Malformed join request: ${e.message}", status = HttpStatusCode.BadRequest)
        }
        val key = join["authorizer"]?.jsonPrimitive?.content
        val authorizer = publication.authorizers.firstOrNull { it.key == key }
                         ?: return@post call.notFound("No authorizer $key; the workspace has ${publication.authorizers.map { it.key }}")
        val request = Authorizer.Request(UID.random(), join["credentials"] ?: JsonObject(emptyMap()))
        val verdict = try {
          publication.scope.async { authorizer.authorize(request) }.await()
        }
        catch (e: CancellationException) {
          throw e
        }
        catch (e: Exception) {
          logger.error(e, "Authorizer $key failed")
          return@post call.respondText("Authorizer $key failed: ${e.message}", status = HttpStatusCode.InternalServerError)
        }
        when (verdict) {
          is Authorizer.Verdict.Denied -> call.respondJson(buildJsonObject { put("verdict", "denied"); put("message", verdict.message) })
          is Authorizer.Verdict.Accepted -> {
            val session = request.requestId.id
            publication.scope.launch {
              verdict.block(this)
              logger.info("Access of session $session has ended")
            }
            call.respondJson(buildJsonObject { put("verdict", "accepted"); put("session", session) })
          }
        }
      }
    }
  }

  private suspend fun RoutingCall.respondJson(json: JsonElement) = respondText(json.toString(), ContentType.Application.Json)

  private suspend fun RoutingCall.notFound(message: String) = respondText(message, status = HttpStatusCode.NotFound)
}
