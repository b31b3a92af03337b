package fleet.workspace.usage

import fleet.common.user.UserEntity

/**
 * Every user the workspace has seen, gone ones included.
 */
fun usageInfo(): UsageInfo =
  UsageInfo(UserEntity.all().map { user ->
    UserInfo(name = user.name, firstSeenUTC = user.firstSeenUTC, lastSeenUTC = user.lastSeenUTC, gone = user.gone)
  })
