package fleet.workspace

import fleet.util.logging.KLoggers

/**
 * Holds the logger of the workspace's plugins config handling.
 */
internal object WorkspacePlugins {
  /**
   * Shared by the config task's info and warn lines, under this object's name.
   */
  val logger = KLoggers.logger(WorkspacePlugins::class)
}
