// Stand-in for the file-system daemon, a host program: it takes serve and stop commands as JSON
// text and serves its host's disk to the workspace that a command names.
package fleet.fsd

import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.HostIdSerializer
import fleet.api.ScanApi
import fleet.common.topology.serveTopologyEndpoint
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

/** The daemon's own reading of the command format: "type" names the command. */
@Serializable
private sealed class Command {
  @Serializable
  @SerialName("start")
  data class Start(val parameters: Parameters, val id: UID) : Command()

  @Serializable
  @SerialName("stop")
  data class Stop(val id: UID) : Command()
}

@Serializable
private data class Parameters(
  @SerialName("workspace-host") val workspaceHost: String,
  @SerialName("workspace-secret") val workspaceSecret: String,
  @SerialName("workspace-port") val workspacePort: Int,
  @SerialName("host-uid") @Serializable(with = HostIdSerializer::class) val hostUid: HostId?,
  @SerialName("provider-uid") val providerUid: UID?,
  @SerialName("presentable-name") val presentableName: String?,
)

/**
 * One daemon: each Start connects to the workspace it names as a Provider on the given route and
 * serves the file-system and scan APIs there until the Stop with the same id.
 */
class FsdDaemon {
  private val logger = KLoggers.logger(FsdDaemon::class)
  private val json = Json { ignoreUnknownKeys = true }
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val instances = ConcurrentHashMap<UID, Job>()
  // The daemon's own host, when a command names none.
  private val ownHostId = HostId.random()

  /** Takes one command (JSON text); a malformed one is logged and dropped. */
  fun send(command: String) {
    when (val parsed = runCatching { json.decodeFromString(Command.serializer(), command) }.getOrElse {
      logger.error(it) { "Malformed fsd command: $command" }
      return
    }) {
      is Command.Start -> {
        val hostId = parsed.parameters.hostUid ?: ownHostId
        logger.info { "fsd ${parsed.id} serves host $hostId to ${parsed.parameters.workspaceHost}:${parsed.parameters.workspacePort}" }
        instances[parsed.id] = scope.launch { serve(parsed.parameters, hostId, parsed.id) }
      }
      is Command.Stop -> instances.remove(parsed.id)?.let {
        it.cancel()
        logger.info { "fsd ${parsed.id} stopped serving" }
      } ?: logger.warn { "No fsd instance ${parsed.id} to stop" }
    }
  }

  private suspend fun serve(parameters: Parameters, hostId: HostId, id: UID): Unit = coroutineScope {
    val scan = LocalScanApi(this)
    try {
      serveTopologyEndpoint(host = parameters.workspaceHost,
                            port = parameters.workspacePort,
                            secret = parameters.workspaceSecret,
                            route = parameters.providerUid ?: UID.random(),
                            presentableName = parameters.presentableName ?: "File system",
                            hostId = hostId,
                            services = listOf(FsApi to LocalFsApi(), ScanApi to scan)) {
        awaitCancellation()
      }
    }
    catch (e: Exception) {
      if (e !is kotlinx.coroutines.CancellationException) logger.error(e) { "fsd $id could not serve" }
      throw e
    }
    finally {
      scan.close()
    }
  }
}
