/*
 * Checks relay authorization requests against an RS512-signed JWT. On each call, authorize fetches
 * the key set from authorizerUrl, takes its one key and passes the credential string to decodeJWT.
 * decodeJWT parses the token and checks its algorithm, then verifyRsaSignature checks the
 * signature over "header.payload". Any exception thrown while decoding becomes an InvalidSignature
 * denial that carries the exception message. A token with a good signature is accepted only if its
 * exp and nbf claims, when present, allow the current time, and its fleet_ws claim equals the
 * workspace uid.
 */
package fleet.workspace.auth

import fleet.api.WorkspaceId
import fleet.api.auth.SpaceAuthOptions
import fleet.net.HttpClientApi
import fleet.rpc.relay.Authorizer
import fleet.util.decodeToStringUtf8
import fleet.util.encodeToByteArrayUtf8
import fleet.util.logging.KLoggers
import fleet.util.urlSafeBase64WithOptionalPadding
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import java.math.BigInteger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import kotlinx.coroutines.awaitCancellation
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.encodeToJsonElement

/**
 * An Authorizer for handling OAuth
 *
 * @param workspaceId used to validate incoming tokens
 * @param authorizerUrl the URL for the OAuth provider
 */
internal class OAuthAuthorizer(
  val workspaceId: WorkspaceId,
  private val authorizerUrl: String,
  private val httpClientApi: HttpClientApi,
) : Authorizer {

  companion object {
    private val logger = KLoggers.logger(OAuthAuthorizer::class)
  }

  override val key: String = "SPACE_OAUTH"

  override val options: JsonElement = Json.encodeToJsonElement(SpaceAuthOptions(authorizerUrl, workspaceId))

  override suspend fun authorize(request: Authorizer.Request): Authorizer.Verdict {
    logger.info { "Got authorization request $request, $authorizerUrl" }
    // The key set is fetched again for every request, and this call is outside the try below, so
    // HTTP or parse failures are thrown out of authorize.
    val jwksData = retrieveJWKS(httpClientApi.httpClient(), authorizerUrl)
    // Right now there is only one key.
    val singleKey = jwksData.keys.single()

    // Decode the credentials; the error message goes into the denial verdict.
    var error = ""
    // The credentials element must decode as a JSON string; this decoding runs before the try, so
    // a non-string value throws out of authorize.
    val jwt = Json.decodeFromJsonElement<String>(request.credentials).let {
      try {
        decodeJWT(it, singleKey)
      }
      catch (x: Exception) {
        error = x.message ?: ""
        logger.error(x, "Unexpected JWT")
        JWT.InvalidSignature
      }
    }

    return when (jwt) {
      JWT.InvalidSignature -> Authorizer.Verdict.Denied("Invalid JWT signature $error")
      is JWT.Valid -> {
        val workspaceUidInString = (jwt.contents["fleet_ws"] as? JsonPrimitive)?.content
        // Expiry and not-before are seconds since the epoch, checked when present; a claim that is not a
        // number reads as NaN, which passes no comparison, so it fails.
        val now = System.currentTimeMillis() / 1000.0
        // For example, a claim of 1700000000 gives 1.7e9, a string claim gives NaN, and a missing
        // claim gives null, which skips that check.
        fun time(claim: String) = jwt.contents[claim]?.let { (it as? JsonPrimitive)?.doubleOrNull ?: Double.NaN }
        when {
          // With now = 1000.5, exp = 1000 denies the token, while exp = 1001 lets it go on to the
          // nbf check.
          time("exp")?.let { !(now < it) } == true -> Authorizer.Verdict.Denied("Expired JWT")
          time("nbf")?.let { !(now >= it) } == true -> Authorizer.Verdict.Denied("JWT not valid yet")
          workspaceUidInString == workspaceId.uid.id -> {
            // The accepted block never returns by itself; it ends only when its coroutine is
            // cancelled.
            Authorizer.Verdict.Accepted {
              awaitCancellation()
            }
          }
          workspaceUidInString != null -> Authorizer.Verdict.Denied("Incorrect fleet_ws ${workspaceUidInString}")
          else -> Authorizer.Verdict.Denied("No fleet_ws key in JWT")
        }
      }
    }
  }
}

/**
 * Returns InvalidSignature only when the signature check fails; a malformed token, bad Base64 or
 * JSON, or an algorithm mismatch throws instead.
 */
private fun decodeJWT(jwt: String, jwk: JWK): JWT {
  val b64 = urlSafeBase64WithOptionalPadding
  val components = jwt.split('.')
  check(components.size == 3) { "Wrong number of components in JWT string" }
  val (header, payload, signature) = components
  fun decode(s: String) = Json.decodeFromString<JsonObject>(b64.decode(s).decodeToStringUtf8())
  val headers = decode(header)
  val payloadJson = decode(payload)
  // A missing or non-primitive alg header throws through error().
  val jwtAlg = (headers["alg"] as? JsonPrimitive)?.content ?: error("Invalid \"alg\" value ${headers["alg"]}")
  check(jwtAlg == jwk.alg) { "JWT algorithm does not match JWK algorithm: $jwtAlg vs ${jwk.alg}" }
  // The header and the JWK must both name RS512, the only algorithm verified here.
  check(jwtAlg == "RS512") { "Only RS512 algorithm is supported" }
  // RS512 is RSA with SHA-512
  val isSigned = verifyRsaSignature(b64.decode(jwk.exponent),
                                    b64.decode(jwk.modulus),
                                    "$header.$payload".encodeToByteArrayUtf8(),
                                    b64.decode(signature))
  if (!isSigned) {
    return JWT.InvalidSignature
  }
  return JWT.Valid(payloadJson)
}

private fun verifyRsaSignature(exponent: ByteArray, modulus: ByteArray, content: ByteArray, signature: ByteArray): Boolean {
  // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte with its high
  // bit set cannot make the value negative.
  val keySpec = RSAPublicKeySpec(BigInteger(1, modulus), BigInteger(1, exponent))
  val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
  val sigAlg = Signature.getInstance("SHA512withRSA") // RS512
  sigAlg.initVerify(publicKey)
  sigAlg.update(content)
  return sigAlg.verify(signature)
}

private suspend fun retrieveJWKS(httpClient: HttpClient, spaceInstance: String): JWKS {

  // The path is appended as is, so a trailing slash in spaceInstance gives a double slash.
  val requestUrl = "$spaceInstance/oauth/jwks.json"

  val response =  httpClient.get {
    url(requestUrl)
  }
  val responseString = response.bodyAsText()
  // Unknown fields in the key-set JSON are ignored rather than failing the decode.
  val jwksDeserializer = Json { ignoreUnknownKeys = true }
  return try {
    jwksDeserializer.decodeFromString<JWKS>(responseString)
  } catch (ex: SerializationException) {
    // The exception message includes the raw response body, which helps diagnose a failed decode.
    throw RuntimeException("Failed to deserialize JWKS from $responseString", ex)
  }
}
