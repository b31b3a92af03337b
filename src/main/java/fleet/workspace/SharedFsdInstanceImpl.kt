/*
 * Turns each serve and stop order into an FsdCommand, encodes it as JSON and hands it to the one
 * FsdDaemon this object holds. serve picks the new instance's UID itself and returns it at once. A
 * caller later stops that instance by passing the UID back, wrapped in an InstanceId, to
 * stopServing.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.fsd.FsdDaemon
import fleet.util.UID
import kotlinx.serialization.json.Json

/**
 * Orders a file-system daemon (by default one started for this instance) through its command input:
 * one FsdCommand JSON text per order.
 */
internal class SharedFsdInstanceImpl(private val fsd: FsdDaemon = FsdDaemon()) : SharedFsdInstance {
  override fun serve(
    workspaceHost: String,
    workspacePort: Int,
    workspaceSecret: String,
    fsdHostId: HostId,
    route: UID,
    essentialsOnly: Boolean,
    presentableName: String?,
  ): UID {
    // The id is chosen here and not by the daemon, so serve can return it without reading any
    // reply.
    val id = UID.random()
    val parameters = SharedFsdInstance.FsdParameters(workspaceHost = workspaceHost,
                                                     workspaceSecret = workspaceSecret,
                                                     workspacePort = workspacePort,
                                                     hostUid = fsdHostId,
                                                     providerUid = route,
                                                     essentialsOnly = essentialsOnly,
                                                     presentableName = presentableName)
    // Start carries both the parameters and the id, so the daemon knows the instance by the same
    // UID the caller holds.
    send(SharedFsdInstance.FsdCommand.Start(parameters, id))
    return id
  }

  override fun stopServing(instance: SharedFsdInstance.InstanceId) {
    send(SharedFsdInstance.FsdCommand.Stop(instance.id))
  }

  private fun send(command: SharedFsdInstance.FsdCommand) {
    // Encoding uses the FsdCommand serializer, so Start and Stop go through the same path to the
    // daemon.
    fsd.send(Json.encodeToString(SharedFsdInstance.FsdCommand.serializer(), command))
  }
}
