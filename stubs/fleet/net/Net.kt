// Stand-in for the larger product's networking helpers: the CSRF guard of the HTTP server, the
// secret generator, and the shared HTTP client.
package fleet.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.response.respondText
import java.security.SecureRandom
import java.util.Base64

private val safeMethods = setOf(HttpMethod.Get, HttpMethod.Head, HttpMethod.Options, HttpMethod.Trace)

/** A request that may change state: any verb but GET, HEAD, OPTIONS and TRACE. */
fun isUnsafe(call: ApplicationCall): Boolean = call.request.local.method !in safeMethods

/** Refuses (403, with [description]) every call that [needsToken] selects unless header [header] carries [secret]. */
fun checkCsrfHeaderPlugin(header: String,
                          secret: String,
                          description: String,
                          needsToken: (ApplicationCall) -> Boolean): ApplicationPlugin<Unit> =
  createApplicationPlugin("CsrfHeader $header") {
    onCall { call ->
      if (needsToken(call) && call.request.headers[header] != secret) {
        call.respondText("$description: header $header is missing or wrong", status = HttpStatusCode.Forbidden)
      }
    }
  }

fun generateSecret(): String =
  Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

open class HttpClientApi {
  private val client by lazy { HttpClient(CIO) }

  open fun httpClient(): HttpClient = client
}
