/*
 * Glue for starting the workspace server. Some helpers run inside a change scope: they log the
 * start, mark the stored snapshot ready, record the bound address and secret, and set up keys and
 * migration. Others are suspending steps: they load the ship's plug-ins around a body, forward to
 * withWorkspaceServerStart or withSagaWorkspace, and serve the topology's RPC routes. The
 * contributions at the end add the workspace's own services and workers beside the built-in ones.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.HostId
import fleet.api.WorkspaceId
import fleet.common.WorkspaceEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.dock.api.ShipBundle
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.reporting.fus.api.FusApi
import fleet.rpc.relay.jwt.KeyPair
import fleet.workspace.fs.watchFileSystem
import fleet.workspace.topology.servicesDispatching
import fleet.workspace.topology.workspaceServices
import fleet.workspace.undo.globalUndoServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope

/**
 * What the server runs once the workspace is local: the caller's body, handed the scope and the
 * workspace.
 */
typealias Body = suspend (CoroutineScope, LocalWorkspace) -> Any?

internal fun ChangeScope.withWorkspaceServerPart(mainFusApi: FusApi, workspaceId: WorkspaceId) {
  LocalWorkspace.logger.info { "Starting workspace server for $workspaceId" }
}

/** The stored state is in place, so the transactor view may start. */
internal fun ChangeScope.markStorageSnapshotReady() {
  // The check keeps repeated calls from creating a second marker entity.
  if (WorkspaceStorageSnapshotReadyEntity.singleOrNull() == null) {
    new(WorkspaceStorageSnapshotReadyEntity)
  }
}

/** Loads the ship's plug-ins, then runs body while they live. */
internal suspend fun <T> withWorkspaceTransactorViewBlock(body: suspend (CoroutineScope) -> T, shipBundle: ShipBundle, failFast: Boolean): T {
  // loadWorkspaceShips gives back no value, so the body's result is captured in this variable
  // instead.
  var result: Result<T>? = null
  // result is set only when body returns normally; an exception from body is not wrapped here.
  loadWorkspaceShips({ result = Result.success(body(this)) }, shipBundle, failFast)
  // The non-null assertion relies on loadWorkspaceShips having run the block before it returns.
  return result!!.getOrThrow()
}

internal suspend fun loadShip(shipBundle: ShipBundle, shipScope: CoroutineScope, failFast: Boolean) {
  shipBundle.load(shipScope)
}

/**
 * The casts are unchecked: the nullable-element deferred is passed on as a Deferred of non-null
 * instances, and the untyped result is returned as T.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun <T> withWorkspaceServerBlock(host: String,
                                                 port: Int,
                                                 localConnection: LocalConnection,
                                                 name: String?,
                                                 workspaceId: WorkspaceId,
                                                 workspaceHostId: HostId,
                                                 lobbyAddress: String,
                                                 sharedFsdInstanceDeferred: Deferred<SharedFsdInstance?>?,
                                                 shipBundle: ShipBundle,
                                                 pluginsMode: PluginConfigResolutionMode,
                                                 provideMarketplaceRepository: Boolean,
                                                 body: suspend (CoroutineScope, LocalWorkspace) -> T): T = coroutineScope {
  // A missing name becomes "Workspace". The value returned is whatever withWorkspaceServerStart
  // returns, cast to T.
  withWorkspaceServerStart(host, port, localConnection, name ?: "Workspace", workspaceId, workspaceHostId, lobbyAddress,
                           sharedFsdInstanceDeferred as Deferred<SharedFsdInstance>?, shipBundle, pluginsMode,
                           provideMarketplaceRepository, body) as T
}

/** Work that runs beside serving: the workspace keys, then the migration of stored entities. */
internal suspend fun initKeysAndMigrateEntities(workspaceEntity: WorkspaceEntity) {
  // Runs first because the publishing coroutine waits for the workspace's public key before it
  // publishes.
  initWorkspaceKeys(workspaceEntity)
  // Runs only after the keys are set up; neither step is run in parallel with the other.
  migrateEntities()
}

/**
 * Stores the address actually bound, not the requested one, so a request for port 0 records the
 * port really taken. Host, port and secret are written in the same change.
 */
internal fun ChangeScope.recordServerAddress(workspaceEntity: WorkspaceEntity, realAddress: RealAddress, secret: String) {
  workspaceEntity[WorkspaceEntity.hostAttr] = realAddress.host
  workspaceEntity[WorkspaceEntity.portAttr] = realAddress.port
  workspaceEntity[WorkspaceEntity.secretAttr] = secret
}

internal fun ChangeScope.initWorkspaceKeysPart(keyPair: KeyPair, workspaceEntity: WorkspaceEntity) {
  // The key setup object is applied to this change scope, so its writes join the caller's
  // transaction.
  WorkspacePublicKeyInit(keyPair, workspaceEntity)(this)
}

internal fun ChangeScope.migrateEntitiesChange() {
  MigrateEntitiesChange(this)
}

/**
 * The body is optional: when it is null the saga workspace still runs, and the lambda yields null.
 */
internal suspend fun CoroutineScope.withWorkspaceServerSagaBlock(localConnection: LocalConnection,
                                                                 shipBundle: ShipBundle,
                                                                 pluginsMode: PluginConfigResolutionMode,
                                                                 provideMarketplaceRepository: Boolean,
                                                                 body: Body?,
                                                                 realAddress: RealAddress,
                                                                 secret: String): Any? =
  withSagaWorkspace(localConnection, shipBundle, pluginsMode, provideMarketplaceRepository,
                    { workspace -> body?.invoke(this, workspace) }, realAddress, secret)

/** Serves the RPC routes of the topology through the local connection's dispatcher. */
internal fun localConnectionTask(localConnection: LocalConnection): suspend CoroutineScope.() -> Unit = {
  servicesDispatching(localConnection.requestDispatcher)
}

/** The services and workers of the workspace beside the built-in ones. */
internal fun ContributionScope.workspaceExtensions(workspaceId: WorkspaceId) {
  // The document API is registered under the name "documents" beside the topology's other
  // services.
  workspaceServices("documents", DocumentApiRegistration)
  globalUndoServices(workspaceId)
  // Opens the directory named by the default project root environment variable as a workspace
  // root, if the variable is set.
  openDefaultFsdProjectRoot()
  // Runs as a worker, so file-system watching lasts as long as the worker's scope and follows
  // watcher entities as they appear.
  worker("fs watchers") { watchFileSystem() }
}
