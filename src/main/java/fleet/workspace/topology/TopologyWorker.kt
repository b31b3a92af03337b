package fleet.workspace.topology

import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object TopologyWorker {
  /**
   * Logger named after this holder object.
   */
  val logger: KLogger = KLoggers.logger(TopologyWorker::class)
}
