package fleet.workspace

import fleet.bundles.FilePluginRepository
import fleet.bundles.PluginRepository
import fleet.bundles.PluginsConfig
import fleet.bundles.resolvePlugins
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText

/**
 * The options' static config is taken as is; otherwise the commands of the projects'
 * `.fleet/plugins.json` files are resolved against the descriptors in their
 * `.fleet/plugin-repository.json` files.
 */
internal fun pluginsMode(options: WorkspaceOptions): PluginConfigResolutionMode {
  // A static config skips resolution and never reads the project files.
  options.staticPluginsConfig?.let { return PluginConfigResolutionMode.Resolved(it) }
  // Each project directory contributes its own `.fleet` folder.
  val dirs = options.projectDirs.map { Path.of(it.path, ".fleet") }
  // Absent files are skipped. A file that does not decode throws here. Commands of all projects
  // are concatenated in project order.
  val commands = dirs.map { it.resolve("plugins.json") }.filter { it.exists() }.flatMap {
    Json.decodeFromString(PluginsConfig.serializer(), it.readText()).commands
  }
  // One repository per project that has the file, kept in project order.
  val repositories = dirs.map { it.resolve("plugin-repository.json") }.filter { it.exists() }.map(::FilePluginRepository)
  // The default config is empty. A name's versions are the concatenation of every project
  // repository's versions, in project order.
  return PluginConfigResolutionMode.Resolve(
    defaultConfig = PluginsConfig(),
    config = PluginsConfig(commands),
    repository = PluginRepository { name -> repositories.flatMap { it.versions(name) } },
  )
}

/**
 * A given config is stored as is; otherwise the config is resolved, the problems of the previous
 * resolution are replaced by the new ones, and the result is applied or proposed by the approvals.
 */
internal fun pluginConfigTask(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
): suspend CoroutineScope.() -> Unit = {
  when (pluginsMode) {
    is PluginConfigResolutionMode.Resolved -> {
      WorkspacePlugins.logger.info("Storing the given plugins config ${pluginsMode.config}")
      // The given config is written unchanged; nothing is resolved or checked.
      change(ResolvedConfigChangeWriter(pluginsMode))
    }
    is PluginConfigResolutionMode.Resolve -> {
      // The marketplace is consulted only after the workspace's own repository.
      val repositories = listOfNotNull(pluginsMode.repository, pluginsMode.marketplaceRepository?.takeIf { provideMarketplaceRepository })
      // Problems do not stop the task: the resolved config is still applied below.
      val result = resolvePlugins(pluginsMode.config, repositories)
      WorkspacePlugins.logger.info("Resolved plugins config ${result.resolvedConfig}")
      // Problems are only logged here; the change below stores them.
      for (problem in result.problems) {
        WorkspacePlugins.logger.warn("Plugins config resolution problem: $problem")
      }
      // One change, so the old problems never show beside the new ones nor vanish before them.
      change {
        // Cleanup runs before the writer, so only the previous resolution's problems are removed.
        ProblemEntitiesCleanup(this)
        ProblemsChangeWriter(result)(this)
        ConfigResolutionChangeWriter(result.resolvedConfig, AllConfigApprovals(), pluginsMode.defaultConfig, pluginsMode.config)(this)
      }
    }
  }
}
