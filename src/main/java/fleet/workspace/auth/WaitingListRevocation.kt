package fleet.workspace.auth

import com.jetbrains.rhizomedb.entity
import fleet.kernel.waitForNotNull
import fleet.rpc.relay.Authorizer
import fleet.util.logging.KLoggers
import kotlinx.coroutines.CoroutineScope

/**
 * Logs under WaitingListAuthorizer's name, so revocations appear beside its own lines.
 */
private val logger = KLoggers.logger(WaitingListAuthorizer::class)

/**
 * The access of an admitted request lasts while its admittance exists and stays admitted.
 */
internal fun waitingListRevocation(request: Authorizer.Request): suspend CoroutineScope.() -> Unit = {
  waitForNotNull {
    // A null keeps the wait going. Unit ends it once the admittance is gone or no longer admitted.
    if (entity(admittanceRequestAttr, request.requestId)?.admitted == true) null else Unit
  }
  logger.info { "Admittance of request ${request.requestId} was revoked" }
}
