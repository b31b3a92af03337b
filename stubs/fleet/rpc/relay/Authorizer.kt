// Stand-in for the larger product's relay authorization: an authorizer judges a client joining a
// published workspace through the lobby.
package fleet.rpc.relay

import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/** A lobby address is the lobby's base URL, e.g. `http://127.0.0.1:4410`. */
typealias LobbyAddress = String

/** The stand-in's lobby runs in process, on loopback. */
const val productionLobbyAddress: LobbyAddress = "http://127.0.0.1:4410"

interface Authorizer {
  /** The name a joining client picks the authorizer by. */
  val key: String

  /** What a client needs to know to produce credentials, shown by the lobby. */
  val options: JsonElement

  suspend fun authorize(request: Request): Verdict

  /** A client's join request: its id (the session's, once accepted) and its credentials. */
  data class Request(val requestId: UID, val credentials: JsonElement)

  sealed class Verdict {
    /** The client is in while [block] runs; access is revoked when it ends. */
    class Accepted(val block: suspend CoroutineScope.() -> Unit) : Verdict()

    data class Denied(val message: String) : Verdict()
  }
}
