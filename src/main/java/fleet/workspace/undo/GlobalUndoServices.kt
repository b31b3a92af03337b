package fleet.workspace.undo

import fleet.api.workspace.document.ContentStorageApi
import fleet.api.workspace.document.UndoApi
import fleet.common.topology.ApiRegistration
import fleet.common.topology.register
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.findPluginScope
import fleet.util.UID
import fleet.workspace.WorkspacePlugin
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Registers the global undo API, running its sagas in the contributing plugin's scope, and the
 * content storage kept in journal [journalId] under [snapshots].
 */
internal fun globalUndoServices(scope: ContributionScope, snapshots: Path, journalId: UID): ApiRegistration.(CoroutineScope) -> Unit {
  // Falls back to WorkspacePlugin's scope when the contributor's scope is not a PluginScope.
  val pluginScope = scope.contributorScope as? PluginScope ?: findPluginScope(WorkspacePlugin)
  // The registration's coroutine scope is unused; undo work runs in pluginScope.
  return { _ ->
    register(UndoApi, UndoApiImpl(pluginScope))
    register(ContentStorageApi, ContentStorageApiImpl(snapshots, journalId))
  }
}
