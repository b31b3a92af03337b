/*
 * Starts the workspace server as nested suspend scopes. withWorkspaceServerAndDispatcher first
 * opens a server request dispatcher with a direct RPC client. Inside it, withWorkspaceServer
 * records workspace data in a change, prefixes local storage with "workspace", and opens a
 * transactor view with rete before running the server block. Each wrapper runs its body inside the
 * scope it opens, so the body's lifetime bounds what the wrapper sets up. The file also registers
 * the built-in workspace services, creates the workspace key once, and saves open documents at
 * shutdown.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.entity

import fleet.api.HostId
import fleet.api.NetworkDisruptionApi
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.UserActivityApi
import fleet.api.WorkspaceId
import fleet.api.WorkspaceRootApi
import fleet.api.topology.TopologyApi
import fleet.api.workspace.CodeInsightGateway
import fleet.api.workspace.LogCollector
import fleet.api.workspace.LogCollectorMeta
import fleet.api.workspace.document.DocumentApi
import fleet.common.ClientCausalityRequestInterceptor
import fleet.common.workspaceDbStorageKey
import fleet.common.WorkspaceEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.topology.all
import fleet.common.topology.register
import fleet.dock.api.LocalStorage
import fleet.dock.api.ShipBundle
import fleet.dock.connectors.appLogsPath
import fleet.kernel.Durable
import fleet.kernel.Transactor
import fleet.kernel.change
import fleet.kernel.shouldFailFast
import fleet.kernel.withTransactorView
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.plugins.priorityWorker
import fleet.kernel.rebase.InstructionSet
import fleet.kernel.rebase.RemoteKernel
import fleet.kernel.rebase.RemoteKernelImpl
import fleet.kernel.rete.withRete
import fleet.preferences.FleetFromSourcesPaths
import fleet.reporting.fus.api.FusApi
import fleet.reporting.shared.tracing.span
import fleet.reporting.shared.tracing.spannedScope
import fleet.rpc.relay.jwt.generateKeyPair
import fleet.rpc.remoteApiDescriptor
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.ServerRequestDispatcher
import fleet.rpc.server.withDirectRpcClient
import fleet.util.async.withCoroutineScope
import fleet.workspace.auth.WorkspacePrivateKey
import fleet.workspace.logging.LogCollectorImpl
import fleet.workspace.project.WorkspaceRootApiImpl
import fleet.workspace.topology.TopologyApiImpl
import fleet.workspace.topology.builtInWorkspaceServices
import fleet.workspace.topology.collectTopology
import fleet.workspace.workspace.CodeInsightGatewayImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope

suspend fun loadWorkspaceShips(
  body: suspend CoroutineScope.() -> Unit,
  shipBundle: ShipBundle,
  failFast: Boolean,
): Unit = withCoroutineScope { shipScope ->
  spannedScope("load workspace ship") {
    // loadShip receives shipScope, the scope opened by withCoroutineScope, rather than the span's
    // own scope.
    loadShip(shipBundle, shipScope, failFast = failFast)
  }

  // body starts only after loadShip has returned.
  body()
}

internal fun ContributionScope.registerWorkspaceServices(
  workspaceId: WorkspaceId,
  transactor: Transactor,
  localConnection: LocalConnection,
  instructionSet: InstructionSet,
) {
  workspaceExtensions(workspaceId)
  // Topology collection runs as a priority worker fed by the local connection's active
  // connections, invocation handler factory and service proxy.
  priorityWorker {
    collectTopology(
      localConnection.activeConnections,
      localConnection.invocationHandlerFactory,
      localConnection.serviceProxy,
    )
  }
  // The plugin scope is looked up once and shared by the RemoteKernel and CodeInsightGateway
  // implementations.
  val workspacePlugin = findPluginScope(WorkspacePlugin)
  builtInWorkspaceServices {
    register(remoteApiDescriptor<RemoteKernel>(), RemoteKernelImpl(transactor, workspacePlugin, instructionSet.decoder()))
    register(CodeInsightGateway, CodeInsightGatewayImpl(workspacePlugin))
    register(remoteApiDescriptor<TopologyApi>(), TopologyApiImpl())
    // A LogCollector is registered only when the plugin's coroutine context carries an app logs
    // path; that path is wrapped as a ProtocolPath for the local OS.
    workspacePlugin.coroutineContext.appLogsPath?.let { logPath ->
      val meta = LogCollectorMeta("workspace", ProtocolPath.of(logPath, Os.local()))
      register(LogCollector, LogCollectorImpl(), meta)
    }
    register(WorkspaceRootApi, WorkspaceRootApiImpl)
    register(UserActivityApi, UserActivityApiImpl(transactor))
    // The disruption API gets the same request dispatcher that the local connection holds.
    register(NetworkDisruptionApi, NetworkDisruptionApiImpl(localConnection.requestDispatcher))
  }
}

internal suspend fun initWorkspaceKeys(workspaceEntity: WorkspaceEntity) {
  // A key pair is generated only if the workspace has no private key yet
  val keyPair = if (entity(WorkspacePrivateKey.workspaceAttr, workspaceEntity) == null) {
    // Key generation runs before the change block, outside the transaction, and is traced as its
    // own span.
    span("generateKeyPair") {
      generateKeyPair()
    }
  }
  else null
  change {
    // A null keyPair means a private key already exists, so this change writes nothing.
    if (keyPair != null) {
      withDefaultPart(2) {
        initWorkspaceKeysPart(keyPair, workspaceEntity)
      }
      // The stored private key is linked to the workspace and tagged with workspaceDbStorageKey as
      // its durable storage key.
      new(WorkspacePrivateKey) {
        it[WorkspacePrivateKey.privateKeyAttr] = keyPair.private
        it[WorkspacePrivateKey.workspaceAttr] = workspaceEntity
        it[Durable.storageKeyAttr] = workspaceDbStorageKey
      }
    }
  }
}

suspend fun withServerRequestDispatcher(
  body: suspend (CoroutineScope, LocalConnection) -> Unit,
) {
  spannedScope("withServerRequestDispatcher") {
    // The dispatcher and the LocalConnection passed on to body share this one ActiveConnections
    // instance.
    val activeConnections = ActiveConnections()
    val serverRequestDispatcher = ServerRequestDispatcher(activeConnections)
    // The direct client adds causality through ClientCausalityRequestInterceptor and takes its
    // fail-fast setting from the current coroutine context.
    withDirectRpcClient(
      requestDispatcher = serverRequestDispatcher,
      interceptor = ClientCausalityRequestInterceptor,
      shouldFailFast = coroutineContext.shouldFailFast,
    ) {
      withServerRequestDispatcherBody(
        body,
        serverRequestDispatcher,
        activeConnections,
      )
    }
  }
}

suspend fun <T> withWorkspaceTransactorView(shipBundle: ShipBundle, body: suspend (CoroutineScope) -> T): T {
  change {
    // The storage snapshot is marked ready in its own change before the transactor view opens.
    markStorageSnapshotReady()
  }
  return withTransactorView(3, 4) {
    val failFast = coroutineContext.shouldFailFast
    // Rete takes the same fail-fast flag, plus whether the process runs from sources.
    withRete(shouldFailFast = failFast, fromSources = FleetFromSourcesPaths.isRunningFromSources()) {
      withWorkspaceTransactorViewBlock(body, shipBundle, failFast)
    }
  }
}

internal suspend fun withWorkspaceServerAndDispatcher(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  host: String,
  port: Int,
  sharedFsdInstanceDeferred: Deferred<SharedFsdInstance?>?,
  mainFusApi: FusApi,
  workspaceHostId: HostId,
  workspaceId: WorkspaceId,
  name: String?,
  lobbyAddress: String,
  shipBundle: ShipBundle,
  body: suspend (CoroutineScope, LocalWorkspace) -> Unit,
) {
  // The dispatcher's scope argument is ignored and only localConnection is forwarded. The
  // positional arguments follow withWorkspaceServer's order, where shipBundle comes before
  // lobbyAddress.
  withServerRequestDispatcher { _, localConnection ->
    withWorkspaceServer(
      pluginsMode,
      provideMarketplaceRepository,
      host,
      port,
      sharedFsdInstanceDeferred,
      mainFusApi,
      workspaceHostId,
      workspaceId,
      name,
      shipBundle,
      lobbyAddress,
      localConnection,
      body)
  }
}

suspend fun <T> withWorkspaceServer(
  pluginsMode: PluginConfigResolutionMode,
  provideMarketplaceRepository: Boolean,
  host: String,
  port: Int,
  sharedFsdInstanceDeferred: Deferred<SharedFsdInstance?>?,
  mainFusApi: FusApi,
  workspaceHostId: HostId,
  workspaceId: WorkspaceId,
  name: String?,
  shipBundle: ShipBundle,
  lobbyAddress: String,
  localConnection: LocalConnection,
  body: suspend (CoroutineScope, LocalWorkspace) -> T,
): T {
  change {
    // The workspace part is written in a change before the storage prefix and transactor view are
    // set up.
    withDefaultPart(4) { withWorkspaceServerPart(mainFusApi, workspaceId) }
  }
  return LocalStorage.withPrefix("workspace") {
    withWorkspaceTransactorView(shipBundle) {
      withWorkspaceServerBlock(
        host,
        port,
        localConnection,
        name,
        workspaceId,
        workspaceHostId,
        lobbyAddress,
        sharedFsdInstanceDeferred,
        shipBundle,
        pluginsMode,
        provideMarketplaceRepository,
        body,
      )
    }
  }
}

internal suspend fun migrateEntities() {
  change {
    // All entity migrations run inside a single change.
    migrateEntitiesChange()
  }
}

// Needed to make sure that unsaved documents are saved before shutting down the server
internal suspend fun <T> withDocumentAutosaver(f: suspend CoroutineScope.() -> T): T = spannedScope("withDocumentAutosaver") {
  // The finally block runs whether f completes, throws or is cancelled.
  try {
    coroutineScope(f)
  }
  finally {
    LocalWorkspace.logger.info { "Saving unsaved documents before shutting down" }
    // Document APIs are saved one after another; an exception from one autoSaveAll ends the loop
    // before the rest are saved.
    all(DocumentApi).forEach {
      it.api.autoSaveAll()
    }
    LocalWorkspace.logger.info { "Saved all documents before shutting down" }
  }
}
