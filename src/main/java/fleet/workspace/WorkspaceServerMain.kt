package fleet.workspace

import fleet.api.HostId
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipBundleDescriptor
import fleet.kernel.plugins.Plugin
import fleet.kernel.withKernel
import fleet.reporting.fus.api.FusApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File

/** The version this build ships under; `/version` answers it. */
const val WORKSPACE_SHIP_VERSION: String = "1.0.0"

/**
 * Starts the workspace server with [options] and the ship's plug-ins ([WorkspacePlugin] and
 * [plugins]), and runs [body] once the workspace is local; by default it serves until cancelled.
 */
suspend fun runWorkspaceServer(options: WorkspaceOptions,
                               plugins: List<Plugin<*>> = emptyList(),
                               body: suspend (CoroutineScope, LocalWorkspace) -> Unit = { _, _ -> awaitCancellation() }) {
  // WorkspacePlugin always comes first, ahead of the caller's plugins.
  val shipBundle = ShipBundle(ShipBundleDescriptor("workspace", WORKSPACE_SHIP_VERSION), listOf(WorkspacePlugin()) + plugins)
  withKernel {
    // Without a configured host id, each run gets a fresh random one.
    val workspaceHostId = options.workspaceHostId ?: HostId.random()
    // Creating the daemon instance runs alongside the server start. With startFsd off there is no
    // instance and the deferred is null.
    val fsdInstance = if (options.startFsd) async { SharedFsdInstanceImpl() } else null
    // Puts the publishing options in the context, where withWorkspacePublishing looks for them.
    withContext(WorkspacePublishingOptions(options.publish, options.authorizers)) {
      // Passing false keeps the marketplace out, so only the projects' own repositories resolve
      // plugins.
      withWorkspaceServerAndDispatcher(
        pluginsMode = pluginsMode(options),
        provideMarketplaceRepository = false,
        host = options.host,
        port = options.port,
        sharedFsdInstanceDeferred = fsdInstance,
        mainFusApi = object : FusApi {},
        workspaceHostId = workspaceHostId,
        workspaceId = options.workspaceId,
        name = options.name,
        lobbyAddress = options.lobbyAddress,
        shipBundle = shipBundle,
        body = body,
      )
    }
  }
}

fun main(args: Array<String>) = serveUntilStopped(args)

/** Reads the options file named by [args] and serves until the process is stopped. */
fun serveUntilStopped(args: Array<String>, plugins: List<Plugin<*>> = emptyList()) {
  // Exactly one argument: the path of the JSON options file.
  require(args.size == 1) { "Usage: workspace-server <options.json>" }
  // A missing or malformed file fails here, before any server starts.
  val options = Json.decodeFromString(WorkspaceOptionsSerializer, File(args[0]).readText())
  runBlocking {
    val server = launch { runWorkspaceServer(options, plugins) }
    // SIGTERM cancels the server and waits, so its finally blocks run before the process ends.
    Runtime.getRuntime().addShutdownHook(Thread { runBlocking { server.cancelAndJoin() } })
    // Blocks until the server ends, either on its own or through the hook's cancellation.
    server.join()
  }
}
