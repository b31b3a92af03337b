/*
 * Registers workspace-wide service providers as topology endpoint entities, either from a
 * contribution scope or from a standalone serving call. All three public entry points go through
 * withServiceProvider, which registers a provider bound to the current workspace host and runs the
 * caller's registration body against the given coroutine scope. serveWorkspace ties the created
 * endpoint to a fresh Job, so the entity is deleted when that job completes, and then suspends
 * until it is cancelled.
 */
package fleet.workspace.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import fleet.api.topology.ProviderId
import fleet.api.topology.WORKSPACE_ROUTE
import fleet.common.currentWorkspaceOrDie
import fleet.common.topology.ApiRegistration
import fleet.common.topology.TopologyEndpointEntity
import fleet.common.topology.impl.registerServiceProvider
import fleet.kernel.change
import fleet.kernel.onComplete
import fleet.kernel.plugins.ContributionScope
import fleet.util.UID
import fleet.util.async.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.supervisorScope

/**
 * These services will be visible to the whole workspace.
 */
fun ContributionScope.workspaceServices(presentableName: String, body: ApiRegistration.(CoroutineScope) -> Unit) {
  // A random route per call gives each contribution its own separate endpoint.
  withServiceProvider(this, contributorScope, presentableName, UID.random(), body)
}

fun ContributionScope.builtInWorkspaceServices(body: ApiRegistration.(CoroutineScope) -> Unit) {
  // Unlike workspaceServices, this uses the fixed WORKSPACE_ROUTE.
  withServiceProvider(this, contributorScope, "Workspace server", WORKSPACE_ROUTE, body)
}

/**
 * Opens its own change transaction and returns the entity created there.
 */
private suspend fun <T : Entity> lifetimedEntity(job: Job, factory: ChangeScope.() -> T): T {
  return change {
    lifetimedEntity(this, job, factory)
  }
}

// The created entity is deleted once the job completes
private fun <T : Entity> lifetimedEntity(
  changeScope: ChangeScope,
  job: Job,
  factory: ChangeScope.() -> T,
): T {
  val e = factory(changeScope)
  // The completion handler is attached only after the change completes, and the deletion runs in a
  // new asynchronous change through k, not in this transaction.
  changeScope.onComplete { k ->
    job.invokeOnCompletion {
      k.changeAsync {
        delete(e)
      }
    }
  }
  return e
}

suspend fun serveWorkspace(presentableName: String,
                           body: ApiRegistration.(CoroutineScope) -> Unit): Nothing {
  supervisorScope {
    Job().use { job ->
      lifetimedEntity(job) {
        // The callee scope is the supervisorScope, so one failing child launched by body does not
        // cancel its siblings.
        withServiceProvider(this, this@supervisorScope, presentableName, UID.random(), body)
      }
      // Suspending here keeps the endpoint registered until the caller is cancelled.
      awaitCancellation()
    }
  }
}

private fun withServiceProvider(changeScope: ChangeScope,
                                calleeScope: CoroutineScope,
                                presentableName: String,
                                route: UID,
                                body: ApiRegistration.(CoroutineScope) -> Unit): TopologyEndpointEntity {
  // Each registration gets a new random ProviderId, even when the route is fixed.
  return changeScope.registerServiceProvider(2,
                                             presentableName,
                                             ProviderId.random(),
                                             route,
                                             currentWorkspaceOrDie().workspaceHostId,
                                             calleeScope) {
    body(calleeScope)
  }
}
