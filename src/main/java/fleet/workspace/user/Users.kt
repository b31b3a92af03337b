package fleet.workspace.user

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.api.UserId
import fleet.common.user.UserEntity
import fleet.kernel.Durable
import fleet.util.UID

/**
 * The user [userId], created on first sight (its uid is the user id, so a caller can name itself
 * where an API takes a user's uid), and marked present and seen at [now].
 */
internal fun ChangeScope.userSeen(userId: UserId, name: String?, now: Long): UserEntity {
  // Looked up by user id, so a repeat sighting keeps the first name and firstSeen and only
  // refreshes lastSeen and gone.
  val user = entity(UserEntity.userIdAttr, userId) ?: new(UserEntity) {
    it[Durable.id] = UID(userId.id)
    it[UserEntity.userIdAttr] = userId
    // Without a name, the id itself becomes the name.
    it[UserEntity.nameAttr] = name ?: userId.id
    it[UserEntity.firstSeenUTCAttr] = now
    it[UserEntity.ephemeralAttr] = false
  }
  set(user, UserEntity.lastSeenUTCAttr, now)
  set(user, UserEntity.goneAttr, false)
  return user
}
