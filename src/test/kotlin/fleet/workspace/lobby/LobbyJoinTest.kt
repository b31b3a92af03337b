/*
 * Tests publishing a workspace to the lobby and joining it with the OAuth and waiting-list
 * authorizers. The tests build and sign their own JWTs with a local RSA key. A local HttpServer
 * acts as the OAuth provider and serves the public key as JWKS. The lobby's join endpoint is
 * called over HTTP, and the answers are compared as JSON text.
 */
package fleet.workspace.lobby

import com.jetbrains.rhizomedb.entity
import com.sun.net.httpserver.HttpServer
import fleet.common.AuthorizerSpec
import fleet.common.user.AdmittanceEntity
import fleet.common.waitForWorkspacePublishingData
import fleet.kernel.*
import fleet.workspace.*
import kotlinx.coroutines.*
import kotlinx.serialization.json.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.net.*
import java.net.http.*
import java.security.*
import java.security.interfaces.RSAPublicKey
import java.util.Base64

/**
 * JWT parts are base64url text without padding, as built here.
 */
private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
/**
 * 1024-bit keys keep key generation in the tests short.
 */
private fun rsa() = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
/**
 * The key the fake provider publishes; other keys from rsa() are signatures it must reject.
 */
private val key = rsa()

/**
 * The signature is always SHA512withRSA over "header.payload". alg only changes the header text,
 * which lets a test claim RS256 while signing the same way.
 */
private fun token(payload: String, alg: String = "RS512", signer: KeyPair = key): String {
  val content = b64("""{"alg":"$alg"}""".toByteArray()) + "." + b64(payload.toByteArray())
  return content + "." + b64(Signature.getInstance("SHA512withRSA").run { initSign(signer.private); update(content.toByteArray()); sign() })
}

/**
 * A JWK set with one key: its algorithm, and the exponent e and modulus n, each as base64url.
 */
private fun jwks(alg: String) = (key.public as RSAPublicKey).let {
  """{"keys":[{"alg":"$alg","e":"${b64(it.publicExponent.toByteArray())}","n":"${b64(it.modulus.toByteArray())}"}]}"""
}

/**
 * Uses GET when post is null and POST with that body otherwise; the blocking send runs on the IO
 * dispatcher.
 */
private suspend fun http(url: String, post: String? = null): String = withContext(Dispatchers.IO) {
  val request = HttpRequest.newBuilder(URI(url)).apply { post?.let { POST(HttpRequest.BodyPublishers.ofString(it)) } }
  HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body()
}

/**
 * The exact JSON the lobby is expected to return for a denied join.
 */
private fun denied(message: String) = """{"verdict":"denied","message":"$message"}"""

/**
 * Publishes a workspace with only the given authorizer, then gives the body the workspace id and a
 * join function. join posts its argument as the credentials under the authorizer's name.
 */
private fun withPublished(authorizer: AuthorizerSpec, name: String, body: suspend CoroutineScope.(String, suspend (String) -> String) -> Unit) {
  val options = testOptions(publish = true).copy(authorizers = setOf(authorizer))
  val id = options.workspaceId.uid.id
  withTestServer(options) {
    val lobby = waitForWorkspacePublishingData().lobbyAddress
    body(id) { http("$lobby/workspace/$id/join", """{"authorizer":"$name","credentials":"$it"}""") }
  }
}

class LobbyJoinTest {
  @Test
  fun `publish records the lobby address url shows, else nothing is published`() {
    val options = testOptions(publish = true)
    val id = options.workspaceId.uid.id
    withTestServer(options) { server ->
      val lobby = waitForWorkspacePublishingData().lobbyAddress
      // The lobby's record for the workspace gives the thumbprint, which /url must repeat along
      // with version 1.0.0.
      val thumbprint = Json.parseToJsonElement(http("$lobby/workspace/$id")).jsonObject["thumbprint"]!!.jsonPrimitive.content
      assertEquals("$lobby/workspace/$id?version=1.0.0&thumbprint=$thumbprint", server.get("/url").body())
    }
    withTestServer {
      // Without publish, no publishing data appears within one second.
      assertNull(withTimeoutOrNull(1000) { waitForWorkspacePublishingData() })
    }
  }

  @Test
  fun `an OAuth join needs the workspace claim in an RS512 JWT the provider signed`() {
    // The handler reads keys on every request, so the assignment below changes what the provider
    // serves from then on.
    var keys = jwks("RS512")
    val provider = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // A response length of 0 makes HttpServer send the body chunked, with its length left open.
    provider.createContext("/oauth/jwks.json") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(keys.toByteArray()) } }
    provider.start()
    try {
      withPublished(AuthorizerSpec.OAuth("http://127.0.0.1:${provider.address.port}"), "SPACE_OAUTH") { id, join ->
        val claim = """{"fleet_ws":"$id"}"""
        assertTrue(join(token(claim)).startsWith("""{"verdict":"accepted","session":"""))
        // JWT nbf and exp are in seconds, so now is in seconds too.
        val now = System.currentTimeMillis() / 1000
        assertTrue(join(token("""{"fleet_ws":"$id","nbf":${now - 60},"exp":${now + 3600}}""")).startsWith("""{"verdict":"accepted"""))
        assertEquals(denied("Expired JWT"), join(token("""{"fleet_ws":"$id","exp":${now - 60}}""")))
        assertEquals(denied("JWT not valid yet"), join(token("""{"fleet_ws":"$id","nbf":${now + 3600}}""")))
        assertEquals(denied("Incorrect fleet_ws other"), join(token("""{"fleet_ws":"other"}""")))
        assertEquals(denied("No fleet_ws key in JWT"), join(token("{}")))
        // Signed by a fresh key the provider does not publish; the message ends with an empty
        // detail.
        assertEquals(denied("Invalid JWT signature "), join(token(claim, signer = rsa())))
        // "a.b" has two parts, not the three a JWT needs.
        assertEquals(denied("Invalid JWT signature Wrong number of components in JWT string"), join("a.b"))
        // The published key says RS512, so a token whose header claims RS256 fails the match.
        assertEquals(denied("Invalid JWT signature JWT algorithm does not match JWK algorithm: RS256 vs RS512"), join(token(claim, "RS256")))
        keys = jwks("RS256")
        // Now the header and key agree on RS256, but only RS512 is accepted.
        assertEquals(denied("Invalid JWT signature Only RS512 algorithm is supported"), join(token(claim, "RS256")))
      }
    }
    finally { provider.stop(0) }
  }

  @Test
  fun `a waiting-list join waits until admitted or declined`() =
    withPublished(AuthorizerSpec.WaitingList, "WAITING_LIST") { _, join ->
      suspend fun waiting(user: String) = waitForNotNull { entity(AdmittanceEntity.userNameAttr, user) }
      val bob = async { join("bob") }
      val admittance = waiting("bob")
      // After 300 ms the join must still be pending, since no one has admitted bob yet.
      delay(300)
      assertFalse(bob.isCompleted)
      change { admittance[AdmittanceEntity.admittedAttr] = true }
      assertTrue(bob.await().startsWith("""{"verdict":"accepted""""))
      val carol = async { join("carol") }
      // Deleting carol's waiting admittance is expected to decline her join.
      waiting("carol").let { change { delete(it) } }
      assertEquals(denied("Host has declined your request"), carol.await())
    }
}
