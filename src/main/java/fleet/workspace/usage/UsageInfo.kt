package fleet.workspace.usage

import fleet.common.user.UserEntity
import kotlinx.serialization.Serializable

/**
 * Serializable so the user list can travel as encoded data; users may be empty.
 */
@Serializable
data class UsageInfo(val users: List<UserInfo>)

/**
 * Every user the workspace has seen, gone ones included.
 */
fun usageInfo(): UsageInfo =
  UsageInfo(UserEntity.all().map { user ->
    UserInfo(name = user.name, firstSeenUTC = user.firstSeenUTC, lastSeenUTC = user.lastSeenUTC, gone = user.gone)
  })
