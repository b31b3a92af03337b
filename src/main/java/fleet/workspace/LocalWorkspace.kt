/*
 * Groups a local workspace's transactor, real address, secret and a coroutine scope for
 * short-circuited RPC into one value, with a logger shared by the class.
 */
package fleet.workspace

import fleet.kernel.Transactor
import fleet.util.logging.KLoggers

import kotlinx.coroutines.CoroutineScope

data class LocalWorkspace(val transactor: Transactor,
                          val realAddress: RealAddress,
                          val secret: String,
                          val shortCircuitingRpcScope : CoroutineScope) {

  companion object {
    internal val logger = KLoggers.logger(LocalWorkspace::class)
  }
}
