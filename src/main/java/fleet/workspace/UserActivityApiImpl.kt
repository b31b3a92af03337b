/*
 * Records user activity by stamping the matching user entity with the current time inside an
 * asynchronous transaction.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.entity
import fleet.api.UserActivityApi
import fleet.api.UserId
import fleet.common.user.UserEntity
import fleet.kernel.Transactor
import kotlinx.datetime.Clock

class UserActivityApiImpl(val transactor: Transactor) : UserActivityApi {
  override suspend fun reportUserActivity(userId: UserId) {
    transactor.changeAsync {
      val userEntity = entity(UserEntity.userIdAttr, userId)
      // An unknown user id is ignored, and no entity is created.
      if (userEntity != null) {
        // Stored as epoch milliseconds from the system clock.
        userEntity[UserEntity.lastSeenUTCAttr] = Clock.System.now().toEpochMilliseconds()
      }
    }
  }
}
