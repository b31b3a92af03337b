/*
 * Starts the plugin-config task as a concurrent child coroutine, then runs the supervised
 * workspace in the block given to use.
 */
package fleet.workspace

import fleet.common.plugins.PluginConfigResolutionMode
import fleet.util.async.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun <T> CoroutineScope.withPluginConfigWorkspace(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  body: suspend CoroutineScope.(LocalWorkspace) -> T,
  realAddress: RealAddress,
  secret: String,
): T = launch(
  block = pluginConfigTask(pluginsMode, provideMarketplaceRepository)
).use {
  // launch does not wait, so body can start before plugin config finishes.
  withSupervisedWorkspace(body, realAddress, secret)
}
