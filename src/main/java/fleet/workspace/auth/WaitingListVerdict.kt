/*
 * Polled check of a waiting-list admittance: returns a denial once the entity no longer exists,
 * acceptance with waiting-list revocation once admitted, otherwise null to keep waiting.
 */
package fleet.workspace.auth

import com.jetbrains.rhizomedb.exists
import fleet.common.user.AdmittanceEntity
import fleet.rpc.relay.Authorizer

internal class WaitingListVerdict(private val admittance: AdmittanceEntity, private val request: Authorizer.Request) : () -> Authorizer.Verdict? {
  override fun invoke(): Authorizer.Verdict? {

    return if (!admittance.exists()) {
      Authorizer.Verdict.Denied("Host has declined your request")
    } else {
      if (admittance.admitted) Authorizer.Verdict.Accepted(waitingListRevocation(request))
      else null // continue waiting
    }
  }
}
