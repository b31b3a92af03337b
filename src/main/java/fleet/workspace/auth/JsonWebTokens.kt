package fleet.workspace.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One key of an OAuth provider's key set; exponent and modulus stay base64url-encoded as published.
 */
@Serializable
internal data class JWK(
  @SerialName("alg") val alg: String,
  @SerialName("e") val exponent: String,
  @SerialName("n") val modulus: String,
)

/**
 * The provider's key set as served: a JSON object with a `keys` array.
 */
@Serializable
internal data class JWKS(val keys: List<JWK>)

/**
 * A decoded token: its payload when the signature holds.
 */
internal sealed class JWT {
  data class Valid(val contents: JsonObject) : JWT()
  /**
   * A bad signature yields no contents at all, so nothing of that token is read.
   */
  data object InvalidSignature : JWT()
}
