/*
 * Records client and provider connections from ActiveConnections updates as database entities
 * keyed by socket id, always inside a change scope. The connect handlers skip a socket that is
 * already recorded, so replayed updates create no duplicates. The disconnect handlers delete the
 * entity for the socket and do nothing for an unknown one. A client can link a user entity
 * recorded through userSeen, and once a user's last client leaves, that user gets a last-seen time
 * and is marked gone.
 */
package fleet.workspace.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import fleet.common.topology.ProviderConnectionEntity
import fleet.common.user.UserEntity
import fleet.rpc.server.ActiveConnections
import fleet.util.UID
import fleet.workspace.user.userSeen

/**
 * A client connected through the socket [socketId], and its user when it named one.
 */
data class ClientConnectionEntity(override val eid: EID) : Entity {
  val socketId: UID by socketIdAttr
  val user: UserEntity? by userAttr

  companion object : EntityType<ClientConnectionEntity>(ClientConnectionEntity::class, ::ClientConnectionEntity) {
    /**
     * The unique index lets entity(socketIdAttr, id) find at most one client per socket.
     */
    val socketIdAttr = requiredValue("socketId", UID.serializer(), Indexing.UNIQUE)
    val userAttr = optionalRef("user")
  }
}

// Connects are idempotent: a collector that starts again replays the peers already connected.
internal fun ChangeScope.clientConnected(update: ActiveConnections.Update.Connected, part: Int) {
  if (entity(ClientConnectionEntity.socketIdAttr, update.socketId) != null) return
  // The client, and a user created by userSeen, are placed in partition [part].
  withDefaultPart(part) {
    val user = update.user?.let { userSeen(it, update.userName, System.currentTimeMillis()) }
    new(ClientConnectionEntity) {
      it[ClientConnectionEntity.socketIdAttr] = update.socketId
      it[ClientConnectionEntity.userAttr] = user
    }
  }
}

/**
 * The user of a client that leaves is gone once none of its clients remain.
 */
internal fun ChangeScope.clientDisconnected(update: ActiveConnections.Update.Disconnected) {
  val client = entity(ClientConnectionEntity.socketIdAttr, update.socketId) ?: return
  val user = client.user
  delete(client)
  // The count is taken after the delete, so the leaving client is not included: a user with two
  // clients stays present after the first one disconnects and is marked gone after the second.
  if (user != null && entities(ClientConnectionEntity.userAttr, user).isEmpty()) {
    set(user, UserEntity.lastSeenUTCAttr, System.currentTimeMillis())
    set(user, UserEntity.goneAttr, true)
  }
}

internal fun ChangeScope.providerConnected(update: ActiveConnections.Update.Connected, part: Int) {
  if (entity(ProviderConnectionEntity.socketIdAttr, update.socketId) != null) return
  withDefaultPart(part) {
    new(ProviderConnectionEntity) {
      it[ProviderConnectionEntity.routeAttr] = update.route
      it[ProviderConnectionEntity.socketIdAttr] = update.socketId
    }
  }
}

internal fun ChangeScope.providerDisconnected(update: ActiveConnections.Update.Disconnected) {
  // A socket with no recorded provider is ignored.
  entity(ProviderConnectionEntity.socketIdAttr, update.socketId)?.let { delete(it) }
}
