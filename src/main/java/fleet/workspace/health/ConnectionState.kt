package fleet.workspace.health

import fleet.util.UID
import kotlinx.serialization.Serializable

/**
 * One topology endpoint as /health shows it: whether its socket is alive and the APIs it serves.
 */
@Serializable
data class ConnectionState(
  val presentableName: String,
  val route: UID,
  val socketIsAlive: Boolean,
  val serviceFqns: Set<String>,
)
