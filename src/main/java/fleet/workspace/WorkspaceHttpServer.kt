/*
 * Runs the workspace's HTTP server on top of the RPC server, guarded by a secret-based
 * authentication plugin and a CSRF header check, and serves status routes for version, URL,
 * health, info and usage as text or JSON. Plugins add routes through serverEndpoint, which records
 * an endpoint name and a factory as a ServerEndpointEntity. A GET on /plugins/{key} looks that
 * entity up by name, calls the factory and lets the result answer the call. The server comes back
 * as a Resource yielding its address, with a coroutine name and tracing span attached.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.entity
import fleet.common.currentWorkspace
import fleet.common.getPublicKey
import fleet.common.plugins.currentShipVersion
import fleet.common.waitForWorkspacePublishingData
import fleet.common.workspaceId
import fleet.common.workspaceUrl
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.waitForNotNull
import fleet.kernel.waitForNotNullWithTimeout
import fleet.net.checkCsrfHeaderPlugin
import fleet.net.isUnsafe
import fleet.rpc.server.ServerRequestDispatcher
import fleet.rpc.server.ktor.ktorRpcServer
import fleet.rpc.server.ktor.secretPlugin
import fleet.util.async.Resource
import fleet.util.async.map
import fleet.util.async.onContext
import fleet.util.async.span
import fleet.workspace.health.HealthInfo
import fleet.workspace.health.WorkspaceMetadata
import fleet.workspace.health.healthInfo
import fleet.workspace.health.workspaceInfo
import fleet.workspace.usage.UsageInfo
import fleet.workspace.usage.usageInfo
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import kotlinx.coroutines.CoroutineName
import kotlinx.serialization.json.Json

/**
 * Registers a plugin endpoint under the `/plugins/{key}` path
 */
fun ContributionScope.serverEndpoint(endpoint: String, respond: () -> ServerEndpoint) {
  // Only the factory is stored, so a fresh ServerEndpoint is built on every matching request
  // rather than once at registration.
  new(ServerEndpointEntity) {
    it[ServerEndpointEntity.EndpointAttr] = endpoint
    it[ServerEndpointEntity.RespondAttr] = respond
  }
}

fun workspaceHttpServer(
  host: String,
  port: Int,
  secret: String,
  requestDispatcher: ServerRequestDispatcher
): Resource<RealAddress> {
  return ktorRpcServer(
    host = host,
    port = port,
    requestDispatcher = requestDispatcher,
    authenticationPlugin = secretPlugin("workspace-secret", secret)
  ) {
    // The same secret serves as the expected token, so any request that isUnsafe flags must carry
    // it in the Fleet-Workspace-Token header.
    install(checkCsrfHeaderPlugin("Fleet-Workspace-Token", secret, "Require token for unsafe verbs") { call ->
      isUnsafe(call)
    })
    routing {
      get("/") {
        call.respondText("Hey!")
      }
      get("/version") {
        call.respondText(currentShipVersion().version)
      }
      get("/url") {
        val workspace = currentWorkspace()
        if (workspace == null) {
          call.respondText("No url for a workspace", status = HttpStatusCode.NotFound)
          return@get
        }
        // wait up to a second for the workspace public key to become available
        val publicKey = waitForNotNullWithTimeout(1000L) { workspace.getPublicKey() }
        val thumbprint = publicKey.thumbprint()
        // The URL needs the lobby address, so the response is held until publishing data is
        // available.
        val publishingData = waitForWorkspacePublishingData()
        call.respondText(workspaceUrl(workspace.workspaceId, currentShipVersion(), thumbprint, publishingData.lobbyAddress))
      }
      get("/health") {
        val healthInfo = healthInfo()
        call.respondText(
          Json.encodeToString(HealthInfo.serializer(), healthInfo),
          ContentType.Application.Json
        )
      }
      get("/info") {
        // Unlike /url, no timeout is passed here.
        val info = waitForNotNull { workspaceInfo() }
        call.respondText(Json.encodeToString(WorkspaceMetadata.serializer(), info), ContentType.Application.Json)
      }
      get("/usage") {
        val usage = usageInfo()
        call.respondText(Json.encodeToString(UsageInfo.serializer(), usage), ContentType.Application.Json)
      }
      get("/git") {
        // Sends git requests to the plugin route, so they are served by whatever endpoint is
        // registered under the name git.
        call.respondRedirect("/plugins/git")
      }
      get("/plugins/{key}") {
        // find serverEndpoint for the key field in url
        val serverEndpoint =
          call.parameters["key"]
            ?.let { endpoint -> entity(ServerEndpointEntity.EndpointAttr, endpoint) }
            ?.respond
            ?.invoke()

        // Null means the key parameter was absent or no entity has that endpoint name, which
        // yields 404.
        when (serverEndpoint) {
          null -> call.respond(HttpStatusCode.NotFound)
          else -> serverEndpoint.respond(call)
        }
      }
    }
  }.onContext(CoroutineName("workspaceHttpServer")).map {
    // Callers receive only the host and port of the started server, wrapped as RealAddress.
    RealAddress(it.host, it.port)
  }.span("workspaceHttpServer")
}
