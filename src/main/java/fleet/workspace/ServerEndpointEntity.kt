/*
 * Defines a database entity that maps an endpoint string to a transient factory that builds the
 * ServerEndpoint for it on demand.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import kotlinx.serialization.builtins.serializer

data class ServerEndpointEntity(override val eid: EID) : Entity {
  val endpoint: String by EndpointAttr

  // Transient factory that produces the endpoint implementation on demand
  val respond: () -> ServerEndpoint by RespondAttr

  companion object : EntityType<ServerEndpointEntity>(ServerEndpointEntity::class, ::ServerEndpointEntity) {
    /**
     * UNIQUE indexing allows at most one entity per endpoint string, so the string can serve as a
     * lookup key.
     */
    val EndpointAttr = requiredValue("endpoint", String.serializer(), Indexing.UNIQUE)
    /**
     * Declared without a serializer, unlike EndpointAttr.
     */
    val RespondAttr = requiredTransient<() -> ServerEndpoint>("respond")
  }
}
