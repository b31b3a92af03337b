/*
 * Starts a named worker that, for each Host matched by each(Host), launches a durable call to open
 * that host's default project root.
 */
package fleet.workspace

import fleet.common.topology.Host
import fleet.common.topology.each
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.launchOnEach
import fleet.rpc.client.durable

const val DEFAULT_FSD_PROJECT_ROOT_ENVIRONMENT_VARIABLE = "FLEET_PROJECT_ROOT"

fun ContributionScope.openDefaultFsdProjectRoot() {
  worker("open default fsd project roots") {
    launchOnEach(each(Host)) { host ->
      durable {
        // Takes the host so that the root is opened separately for each host.
        openDefaultFsdProjectRootDurable(host)
      }
    }
  }
}
