package fleet.workspace.usage

import kotlinx.serialization.Serializable

/**
 * Serializable so the user list can travel as encoded data; users may be empty.
 */
@Serializable
data class UsageInfo(val users: List<UserInfo>)
