package fleet.workspace

import fleet.api.WorkspaceId
import fleet.kernel.plugins.Plugin
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Port 0 binds any free port; realAddress gives the one actually bound.
 */
fun testOptions(publish: Boolean = false) = WorkspaceOptions(
  projectDirs = emptyList(), workspaceId = WorkspaceId(UID.random()), providersToWarmup = emptySet(),
  host = "127.0.0.1", port = 0, enableSmartMode = false, authorizers = emptySet(), publish = publish,
  lobbyAddress = "http://127.0.0.1:0",
)

/** A started server, as the tests reach it from outside. */
class TestServer(val workspace: LocalWorkspace) {
  private val client = HttpClient.newHttpClient()
  // Read on each call, so it follows the port the server bound.
  val base get() = "http://127.0.0.1:${workspace.realAddress.port}"

  fun get(path: String): HttpResponse<String> = send(HttpRequest.newBuilder(URI("$base$path")).build())

  private fun send(request: HttpRequest) = client.send(request, HttpResponse.BodyHandlers.ofString())

  /** POST /rpc/[api]/[method] with the JSON array [args]; [secret] null sends no credentials. */
  fun rpc(api: String, method: String, args: String = "[]", secret: String? = workspace.secret): HttpResponse<String> {
    val request = HttpRequest.newBuilder(URI("$base/rpc/$api/$method")).POST(HttpRequest.BodyPublishers.ofString(args))
    // Both headers carry the secret; a wrong workspace-secret is refused with 401 even when the
    // token is right.
    if (secret != null) request.header("workspace-secret", secret).header("Fleet-Workspace-Token", secret)
    return send(request.build())
  }
}

/** Starts the server the way main does, on port 0, runs [body] against it, then stops it. */
fun withTestServer(options: WorkspaceOptions = testOptions(),
                   plugins: List<Plugin<*>> = emptyList(),
                   body: suspend CoroutineScope.(TestServer) -> Unit) = runBlocking {
  // The whole run, from start to stop, is cut off after one minute.
  withTimeout(60_000) {
    // The body may block on HTTP calls, so it runs off the thread that serves them.
    runWorkspaceServer(options, plugins) { _, workspace -> withContext(Dispatchers.IO) { body(TestServer(workspace)) } }
  }
}

/** Polls [f] until it gives a value, for at most ten seconds. */
suspend fun <T : Any> until(f: suspend () -> T?): T = withTimeout(10_000) {
  var v = f()
  // Polls every 20 ms; at ten seconds the timeout cancels the wait and throws.
  while (v == null) v = delay(20).let { f() }
  v
}

/**
 * Runs the blocking [f] on the IO pool, interruptibly, so a hung HTTP call fails after ten
 * seconds.
 */
suspend fun <T> io(f: () -> T): T = withTimeout(10_000) { runInterruptible(Dispatchers.IO, f) }

/** Waits until the RPC route serves [api]: the workspace's routes are served by a worker started beside the body. */
suspend fun TestServer.awaitServed(api: String) = until { io { rpc(api, "none") }.takeIf { it.body() != "No service implements $api" } }
