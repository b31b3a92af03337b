package fleet.workspace.health

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot: one ConnectionState per topology endpoint when built by healthInfo.
 */
@Serializable
data class HealthInfo(
  val connections: List<ConnectionState>,
)
