package fleet.workspace.auth

import com.jetbrains.rhizomedb.Indexing
import fleet.common.user.AdmittanceEntity
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.rpc.relay.Authorizer
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The join request an admittance answers, so the access it grants can be found again.
 */
internal val admittanceRequestAttr = AdmittanceEntity.optionalValue("request", UID.serializer(), Indexing.UNIQUE)

/**
 * Lets a client in once a host admits it: each request, whose credentials are the user's name as a
 * JSON string, becomes an admittance that hosts see; the request waits for their decision.
 */
internal class WaitingListAuthorizer : Authorizer {

  companion object {
    private val logger = KLoggers.logger(WaitingListAuthorizer::class)
  }

  override val key: String = "WAITING_LIST"

  override val options: JsonElement = JsonObject(emptyMap())

  override suspend fun authorize(request: Authorizer.Request): Authorizer.Verdict {
    // Credentials that are not a JSON string throw here, before any admittance is made.
    val userName = Json.decodeFromJsonElement<String>(request.credentials)
    logger.info { "$userName is waiting to join (request ${request.requestId})" }
    // The admittance starts unadmitted, so the request waits until a host sets the flag.
    val admittance = change {
      new(AdmittanceEntity) {
        it[AdmittanceEntity.userNameAttr] = userName
        it[AdmittanceEntity.admittedAttr] = false
        // Unique indexing lets the revocation find this admittance again by its request id.
        it[admittanceRequestAttr] = request.requestId
      }
    }
    // Suspends until WaitingListVerdict yields a verdict for this admittance.
    return waitForNotNull(WaitingListVerdict(admittance, request))
  }
}
