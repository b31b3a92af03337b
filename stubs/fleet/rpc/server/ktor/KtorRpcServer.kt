// Stand-in for the larger product's Ktor RPC server: a Ktor CIO server that runs the caller's
// configuration and serves the dispatcher's services to outside callers as plain JSON.
package fleet.rpc.server.ktor

import fleet.api.UserId
import fleet.common.topology.ServiceEntity
import fleet.common.topology.route
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.EndpointKind
import fleet.rpc.server.RpcExecutorMiddleware
import fleet.rpc.server.RpcRequest
import fleet.rpc.server.RpcServiceLocator
import fleet.rpc.server.ServerRequestDispatcher
import fleet.util.UID
import fleet.util.async.Resource
import fleet.util.logging.KLoggers
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.reflect.KType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.serializer

/** The header that must carry the secret for /rpc calls. */
class RpcAuthentication(val headerName: String, val secret: String)

fun secretPlugin(headerName: String, secret: String): RpcAuthentication = RpcAuthentication(headerName, secret)

/** Where a server is bound: the port is the real one, also when 0 was asked for. */
data class RpcServerAddress(val host: String, val port: Int)

private class RunningServer(val dispatcher: ServerRequestDispatcher, val authentication: RpcAuthentication)

private val runningServers = ConcurrentHashMap<Int, RunningServer>()

private val rpcJson = Json { encodeDefaults = true }

private val logger = KLoggers.logger(RpcServerAddress::class)

/**
 * A Ktor CIO server on [host]:[port] running [configure], which also serves [requestDispatcher]'s
 * services as JSON:
 * `POST /rpc/{Api}/{method}`, `Api` being the API interface's simple or fully qualified name; the
 * body is the arguments as a JSON array (a Flow argument as a JSON array of its elements); the
 * header [authenticationPlugin] names must carry its secret (401 otherwise; only /rpc is guarded).
 * `?service=<instance id>` picks one service when several implement the API. The answer is the
 * result as JSON, or, for a Flow, one JSON value per line while it emits; a failure is a 500 with
 * `{"error": message}`. Optional headers `rpc-user-id` and `rpc-user-name` name the calling user;
 * each call is a Client connection while it runs.
 */
fun ktorRpcServer(host: String,
                  port: Int,
                  requestDispatcher: ServerRequestDispatcher,
                  authenticationPlugin: RpcAuthentication,
                  configure: Application.() -> Unit): Resource<RpcServerAddress> = object : Resource<RpcServerAddress> {
  override suspend fun <R> use(body: suspend CoroutineScope.(RpcServerAddress) -> R): R = coroutineScope {
    val server = embeddedServer(CIO, port = port, host = host, parentCoroutineContext = EmptyCoroutineContext) {
      configure()
      routing {
        route("/rpc") {
          install(createRouteScopedPlugin("RpcSecret") {
            onCall { call ->
              if (call.request.headers[authenticationPlugin.headerName] != authenticationPlugin.secret) {
                call.respondText("Header ${authenticationPlugin.headerName} is missing or wrong", status = HttpStatusCode.Unauthorized)
              }
            }
          })
          post("{api}/{method}") { call.rpc(requestDispatcher) }
        }
      }
    }
    server.startSuspend(wait = false)
    try {
      val address = RpcServerAddress(host, server.engine.resolvedConnectors().first().port)
      runningServers[address.port] = RunningServer(requestDispatcher, authenticationPlugin)
      try {
        body(address)
      }
      finally {
        runningServers.remove(address.port)
      }
    }
    finally {
      withContext(NonCancellable) { server.stopSuspend(100, 1000) }
    }
  }
}

/**
 * Connects as a Provider on [route] to this process's ktorRpcServer at [port], presenting [secret]:
 * [locator] serves the route's calls while [body] runs; the workspace sees Connected, then Disconnected.
 */
suspend fun <T> withProviderConnection(host: String,
                                       port: Int,
                                       secret: String,
                                       route: UID,
                                       locator: RpcServiceLocator,
                                       body: suspend CoroutineScope.() -> T): T {
  val server = runningServers[port] ?: error("No RPC server listens at $host:$port")
  check(server.authentication.secret == secret) { "The RPC server at $host:$port refused the secret" }
  return server.dispatcher.serve(route, locator, RpcExecutorMiddleware.None).use {
    server.dispatcher.activeConnections.withConnection(ActiveConnections.Update.Connected(UID.random(), EndpointKind.Provider, route)) {
      coroutineScope(body)
    }
  }
}

private fun matches(fqn: String, api: String): Boolean = fqn == api || fqn.substringAfterLast('.').substringAfterLast('$') == api

private fun decode(type: KType, json: JsonElement): Any? =
  if (type.classifier == Flow::class) rpcJson.decodeFromJsonElement(ListSerializer(serializer(type.arguments.single().type!!)), json).asFlow()
  else rpcJson.decodeFromJsonElement(serializer(type), json)

private suspend fun ApplicationCall.rpc(dispatcher: ServerRequestDispatcher) {
  val api = parameters["api"]!!
  val method = parameters["method"]!!
  val serviceId = request.queryParameters["service"]
  val service = ServiceEntity.all().firstOrNull {
    matches(it.apiFqn.fqn, api) && (serviceId == null || it.instanceId.id == serviceId) && dispatcher.isServed(it.provider.route)
  } ?: return respondText("No service implements $api", status = HttpStatusCode.NotFound)
  val route = service.provider.route
  val implementation = dispatcher.resolve(route, service.instanceId)
                       ?: return respondText("No service implements $api", status = HttpStatusCode.NotFound)
  val jsonArgs = rpcJson.parseToJsonElement(receiveText().ifBlank { "[]" }).jsonArray
  val function = implementation.function(method, jsonArgs.size)
                 ?: return respondText("$api has no method $method taking ${jsonArgs.size} arguments", status = HttpStatusCode.NotFound)
  val args = try {
    function.parameters.drop(1).zip(jsonArgs).map { (parameter, json) -> decode(parameter.type, json) }
  }
  catch (e: IllegalArgumentException) {
    return respondText("Bad arguments: ${e.message}", status = HttpStatusCode.BadRequest)
  }
  val socketId = UID.random()
  val caller = ActiveConnections.Update.Connected(socketId, EndpointKind.Client, socketId,
                                                  request.headers["rpc-user-id"]?.let(::UserId), request.headers["rpc-user-name"])
  dispatcher.activeConnections.withConnection(caller) {
    try {
      val result = dispatcher.dispatch(RpcRequest(route, service.instanceId, method, args, caller))
      if (result is Flow<*>) {
        val elementSerializer = serializer(function.returnType.arguments.single().type!!)
        respondTextWriter(ContentType("application", "x-ndjson")) {
          result.catch { logger.error(it) { "$api.$method failed while streaming" }; throw it }.collect {
            write(rpcJson.encodeToString(elementSerializer, it) + "\n")
            flush()
          }
        }
      }
      else respondText(rpcJson.encodeToString(serializer(function.returnType), result), ContentType.Application.Json)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      val error = buildJsonObject { put("error", JsonPrimitive(e.message ?: e.toString())) }
      respondText(error.toString(), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
  }
}
