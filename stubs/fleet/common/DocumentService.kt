// Stand-in for the larger product's lookup of the workspace's document service.
package fleet.common

import fleet.api.workspace.document.DocumentApi
import fleet.common.topology.all
import fleet.kernel.waitForNotNull

/** Suspends until a document service is in the topology. */
suspend fun waitForWorkspaceDocumentService(): DocumentApi = waitForNotNull { all(DocumentApi).firstOrNull()?.api }
