package fleet.workspace

import io.ktor.server.application.ApplicationCall

/**
 * A plug-in's answer to requests under `/plugins/{key}`; made anew for each request.
 */
fun interface ServerEndpoint {
  /**
   * Answers the whole call, response included, and may suspend while doing so.
   */
  suspend fun respond(call: ApplicationCall)
}
