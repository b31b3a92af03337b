/*
 * A runnable server with one extra plug-in. At load it registers HTTP endpoints and creates an fs
 * watcher entity and a config watcher entity. It also starts a worker that waits for a workspace
 * root, then adds a batch watcher for it. The endpoints read query parameters and change the
 * database: one writes and then reads host settings, two answer the AdmittanceEntity that
 * WaitingListAuthorizer creates, and one excludes a path.
 */
package fleet.workspace.example

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.common.currentWorkspaceOrDie
import fleet.common.fs.BatchFsWatcherCallback
import fleet.common.fs.BatchFsWatcherEntity
import fleet.common.fs.ConfigWatcherCallback
import fleet.common.fs.ConfigWatcherEntity
import fleet.common.fs.ExcludedEntity
import fleet.common.fs.FsWatcherCallback
import fleet.common.fs.FsWatcherEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.setHostSettings
import fleet.common.user.AdmittanceEntity
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.waitForNotNull
import fleet.workspace.ServerEndpoint
import fleet.workspace.serveUntilStopped
import fleet.workspace.serverEndpoint
import fleet.workspace.settings.isInternalMode
import fleet.workspace.settings.queryWorkspaceHostSettings
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import kotlinx.serialization.builtins.serializer

/**
 * The README's example: a plug-in loaded beside WorkspacePlugin that plays the parts only a
 * plug-in or a host can play. Under `/plugins/`: `hello` answers; `settings` reads host settings
 * (`?set=VALUE` first sets the key on the workspace host); `admit?user=NAME` and
 * `decline?user=NAME` answer a client waiting to join; `exclude?path=PATH` excludes a file.
 * Its watchers print what reaches them.
 */
class ExamplePlugin : Plugin<Unit> {
  /**
   * The companion object serves as the plug-in's key.
   */
  override val key: Plugin.Key<Unit> get() = ExamplePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    serverEndpoint("hello") { ServerEndpoint { call -> call.respondText("Hello from the example plug-in") } }
    // Without a set parameter, settings receives null and only reads.
    serverEndpoint("settings") { ServerEndpoint { call -> call.respondText(settings(call.request.queryParameters["set"])) } }
    serverEndpoint("admit") { ServerEndpoint { call -> answerWaitingClient(call, admit = true) } }
    serverEndpoint("decline") { ServerEndpoint { call -> answerWaitingClient(call, admit = false) } }
    serverEndpoint("exclude") {
      ServerEndpoint { call ->
        val root = SharedWorkspaceRootEntity.all().first().fileAddress
        // The path parameter is required and is used as given on that root's host.
        val address = FileAddress(root.hostId, FsPath.of(call.request.queryParameters["path"]!!))
        change { new(ExcludedEntity) { it[ExcludedEntity.fileAddressAttr] = address } }
        call.respondText("excluded $address")
      }
    }
    // Created in the load's own change; watchFileSystem then picks each watcher entity up through
    // launchOnEachEntity.
    new(FsWatcherEntity) {
      it[FsWatcherEntity.callbackAttr] = FsWatcherCallback { file, deleted -> println("onFileDirty $file deleted=$deleted") }
    }
    new(ConfigWatcherEntity) {
      it[ConfigWatcherEntity.callbackAttr] = ConfigWatcherCallback { request -> println("request $request") }
    }
    // This runs as a worker rather than in load because it must wait for a workspace root to
    // appear.
    worker("example batch watcher") {
      val root = waitForNotNull { SharedWorkspaceRootEntity.all().firstOrNull() }
      change {
        new(BatchFsWatcherEntity) {
          // The batch watcher takes the root's tag, so batchWatcherBlock watches inside that root.
          it[BatchFsWatcherEntity.tagAttr] = root.tag
          it[BatchFsWatcherEntity.callbackAttr] = BatchFsWatcherCallback { old, new -> println("onBatchUpdate old=$old new=$new") }
        }
      }
    }
  }

  companion object : Plugin.Key<Unit> {
    /**
     * greeting may live at the HOST location and reads as "no greeting set" until a value is
     * written.
     */
    val greeting = SettingsKey("example.greeting", String.serializer(), "no greeting set", setOf(SettingsLocation.HOST))
    /**
     * userOnly lists only the USER location, and settings reads it as a host setting.
     */
    val userOnly = SettingsKey("example.userOnly", String.serializer(), "", setOf(SettingsLocation.USER))
  }
}

private suspend fun settings(set: String?): String {
  // The write finishes in its own change before the reads below, so the reply reflects the new
  // greeting.
  if (set != null) change { setHostSettings(currentWorkspaceOrDie().workspaceHostId, ExamplePlugin.greeting, set) }
  // runCatching keeps any exception from this read, and the reply prints it as userOnly, or null
  // when the read succeeds.
  val refusal = runCatching { queryWorkspaceHostSettings(ExamplePlugin.userOnly) }.exceptionOrNull()
  return "internalMode=${isInternalMode()}\ngreeting=${queryWorkspaceHostSettings(ExamplePlugin.greeting)}\nuserOnly=$refusal\n"
}

private suspend fun answerWaitingClient(call: ApplicationCall, admit: Boolean) {
  val user = call.request.queryParameters["user"]!!
  // Finds the admittance by the user name that WaitingListAuthorizer stored from the client's
  // credentials.
  val admittance = entity(AdmittanceEntity.userNameAttr, user)
  when {
    admittance == null -> call.respondText("$user is not waiting")
    // Admitting sets the flag that waitingListRevocation checks. Declining deletes the entity,
    // which that check also treats as not admitted.
    admit -> change { admittance[AdmittanceEntity.admittedAttr] = true }.also { call.respondText("admitted $user") }
    else -> change { delete(admittance) }.also { call.respondText("declined $user") }
  }
}

/**
 * The same entry point as the server's own main, with ExamplePlugin added to the ship's plug-ins.
 */
fun main(args: Array<String>) = serveUntilStopped(args, listOf(ExamplePlugin()))
