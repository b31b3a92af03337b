// Stand-in for the larger product's user entities: the users that joined the workspace, and the
// admittance a host gives a client waiting to join.
package fleet.common.user

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import fleet.api.UserId
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

data class UserEntity(override val eid: EID) : Entity {
  val name: String by nameAttr
  val firstSeenUTC: Long by firstSeenUTCAttr
  val lastSeenUTC: Long by lastSeenUTCAttr
  val gone: Boolean by goneAttr
  /** An ephemeral user (a connection without a person behind it) never issues edits. */
  val ephemeral: Boolean by ephemeralAttr

  companion object : DurableEntityType<UserEntity>(UserEntity::class, ::UserEntity) {
    val userIdAttr = requiredValue("userId", UserId.serializer(), Indexing.UNIQUE)
    val nameAttr = requiredValue("name", String.serializer())
    val firstSeenUTCAttr = requiredValue("firstSeenUTC", Long.serializer())
    val lastSeenUTCAttr = requiredValue("lastSeenUTC", Long.serializer())
    val goneAttr = requiredValue("gone", Boolean.serializer())
    val ephemeralAttr = requiredValue("ephemeral", Boolean.serializer())
  }
}

data class AdmittanceEntity(override val eid: EID) : Entity {
  val admitted: Boolean by admittedAttr

  companion object : DurableEntityType<AdmittanceEntity>(AdmittanceEntity::class, ::AdmittanceEntity) {
    val userNameAttr = requiredValue("userName", String.serializer())
    val admittedAttr = requiredValue("admitted", Boolean.serializer())
  }
}
