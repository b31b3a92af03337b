/*
 * Runs a body inside a tracing span, and first asks a shared fsd instance, if one is given, to
 * serve the workspace at the real host, port and secret under the given host id and route. The id
 * returned by serve is used to stop serving in a finally block, so serving ends whether the body
 * returns, throws or is cancelled. With no instance, the body just runs in the span.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

internal suspend fun <T> withFsdInstanceServing(fsdInstance: SharedFsdInstance?,
                                                realAddress: RealAddress,
                                                secret: String,
                                                fsdHostId: HostId,
                                                route: UID,
                                                essentialsOnly: Boolean = false,
                                                presentableName: String? = null,
                                                body: suspend CoroutineScope.() -> T): T {
  return spannedScope("withFsdInstanceServing") {
    if (fsdInstance != null) {
      LocalWorkspace.logger.info { "Ordering fsd to serve workspace as host $fsdHostId" }
      val servingUID = fsdInstance.serve(workspaceHost = realAddress.host,
                                         workspacePort = realAddress.port,
                                         workspaceSecret = secret,
                                         fsdHostId = fsdHostId,
                                         route = route,
                                         essentialsOnly = essentialsOnly,
                                         presentableName = presentableName)

      try {
        // coroutineScope waits for every child launched by body, so serving stops only after all
        // of them finish.
        coroutineScope(body)
      }
      finally {
        fsdInstance.stopServing(SharedFsdInstance.InstanceId(servingUID))
      }
    }
    else {
      body()
    }
  }
}
