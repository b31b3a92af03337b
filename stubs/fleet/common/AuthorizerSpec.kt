// Stand-in for the larger product's authorizer specs: the ways a published workspace lets clients in,
// as the options file names them.
package fleet.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class AuthorizerSpec {
  /** Clients present a JWT that the OAuth provider at [url] signed. */
  @Serializable
  @SerialName("oauth")
  data class OAuth(val url: String) : AuthorizerSpec()

  /** Clients wait until a host admits them. */
  @Serializable
  @SerialName("waitingList")
  data object WaitingList : AuthorizerSpec()
}
