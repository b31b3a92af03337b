package fleet.workspace

import fleet.common.AuthorizerSpec
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.currentWorkspace
import fleet.common.getPublicKey
import fleet.common.workspaceId
import fleet.dock.api.ShipBundleDescriptor
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import fleet.lobby.Lobby
import fleet.net.HttpClientApi
import fleet.rpc.server.ServerRequestDispatcher
import fleet.util.logging.KLoggers
import fleet.workspace.auth.OAuthAuthorizer
import fleet.workspace.auth.WaitingListAuthorizer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Logs under the options class's name for every function in this file.
 */
private val logger = KLoggers.logger(WorkspacePublishingOptions::class)

/**
 * Whether the workspace is published and whom it lets in; the start puts it in the coroutine
 * context. The lobby is the workspace entity's.
 */
class WorkspacePublishingOptions(
  val publish: Boolean,
  val authorizers: Set<AuthorizerSpec>,
) : AbstractCoroutineContextElement(WorkspacePublishingOptions) {
  // The companion doubles as the context key, so coroutineContext[WorkspacePublishingOptions]
  // finds the element.
  companion object Key : CoroutineContext.Key<WorkspacePublishingOptions>
}

/**
 * Keeps the workspace published while [body] runs, once its keys exist; without options in the
 * context, or with publish off, [body] just runs.
 */
internal suspend fun <T> withWorkspacePublishing(
  requestDispatcher: ServerRequestDispatcher,
  shipBundleDescriptor: ShipBundleDescriptor,
  body: suspend CoroutineScope.() -> T,
): T = coroutineScope {
  // Read from the caller's context, where the server start puts the options.
  val options = coroutineContext[WorkspacePublishingOptions]
  if (options == null || !options.publish) {
    logger.info("The workspace is not published")
    // An unpublished workspace never contacts the lobby, yet body still runs in this scope.
    return@coroutineScope body()
  }
  // Publishing waits for the workspace keys on its own, so the workspace does not wait for it.
  val publishing = launch {
    publishToLobby(shipBundleDescriptor, options.authorizers)
  }
  try {
    body()
  }
  finally {
    // Runs whether body returns or throws. coroutineScope then waits for the publishing
    // coroutine's finally, so the publication entity is deleted before this returns.
    publishing.cancel()
  }
}

private suspend fun publishToLobby(shipBundleDescriptor: ShipBundleDescriptor, authorizerSpecs: Set<AuthorizerSpec>) {
  // Waits while no workspace exists yet; body is not held up by this.
  val workspace = waitForNotNull { currentWorkspace() }
  // initWorkspaceKeys writes both halves of the key pair in one change.
  val publicKey = waitForNotNull { workspace.getPublicKey() }
  // `use` closes the client once Lobby.publish returns or throws.
  HttpClient(CIO).use { client ->
    val httpClientApi = object : HttpClientApi() {
      override fun httpClient(): HttpClient = client
    }
    // One authorizer per spec. The `when` covers every spec kind, so a new kind fails to compile
    // here until it is handled.
    val authorizers = authorizerSpecs.map { spec ->
      when (spec) {
        is AuthorizerSpec.OAuth -> OAuthAuthorizer(workspace.workspaceId, spec.url, httpClientApi)
        AuthorizerSpec.WaitingList -> WaitingListAuthorizer()
      }
    }
    // The lobby receives the public key's thumbprint, not the key itself.
    Lobby.publish(workspace.lobbyAddress, workspace.workspaceId.uid.id, publicKey.thumbprint(), shipBundleDescriptor, authorizers) { lobbyAddress, publication ->
      val entity = change {
        new(WorkspacePublishingDataEntity) {
          it[WorkspacePublishingDataEntity.lobbyAddressAttr] = lobbyAddress
          it[WorkspacePublishingDataEntity.publicationIdAttr] = publication.publicationId.id
        }
      }
      try {
        // Holds the publication until the publishing coroutine is cancelled.
        awaitCancellation()
      }
      finally {
        // NonCancellable lets the deletion run inside an already cancelled coroutine. Without it
        // the change would throw at once and the entity would stay.
        withContext(NonCancellable) {
          change { delete(entity) }
        }
        logger.info("Workspace ${workspace.workspaceId} is no longer published at $lobbyAddress")
      }
    }
  }
}
