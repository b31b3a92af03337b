/*
 * Registers a DocumentApiImpl as the DocumentApi implementation when run; the lambda ignores the
 * CoroutineScope it is given.
 */
package fleet.workspace

import fleet.api.workspace.document.DocumentApi
import fleet.common.document.DocumentApiImpl
import fleet.common.topology.ApiRegistration
import fleet.common.topology.register

import kotlinx.coroutines.CoroutineScope

internal val DocumentApiRegistration: ApiRegistration.(CoroutineScope) -> Unit = { _ ->
  register(DocumentApi, DocumentApiImpl(2))
}
