// Stand-in for the larger product's workspace entities: the workspace itself, its public key,
// its publishing data, and the URL under which clients find it.
package fleet.common

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import fleet.api.HostId
import fleet.api.HostIdSerializer
import fleet.api.WorkspaceId
import fleet.kernel.DurableEntityType
import fleet.kernel.waitForNotNull
import fleet.rpc.relay.jwt.PublicKey
import kotlinx.serialization.builtins.serializer

const val workspaceDbStorageKey: String = "workspace-db"

data class WorkspaceEntity(override val eid: EID) : Entity {
  val workspaceHostId: HostId by workspaceHostIdAttr
  val lobbyAddress: String by lobbyAddressAttr

  companion object : DurableEntityType<WorkspaceEntity>(WorkspaceEntity::class, ::WorkspaceEntity) {
    val nameAttr = requiredValue("name", String.serializer())
    val workspaceIdAttr = requiredValue("workspaceId", WorkspaceId.serializer())
    val workspaceHostIdAttr = requiredValue("workspaceHostId", HostIdSerializer)
    val lobbyAddressAttr = requiredValue("lobbyAddress", String.serializer())
    /** Where the server listens, and the secret it takes, once it is bound. */
    val hostAttr = optionalValue("host", String.serializer())
    val portAttr = optionalValue("port", Int.serializer())
    val secretAttr = optionalValue("secret", String.serializer())
  }
}

/** The workspace entity of [workspaceId], created on first use. */
fun initWorkspaceEntity(scope: ChangeScope, name: String, workspaceId: WorkspaceId, workspaceHostId: HostId, lobbyAddress: String): WorkspaceEntity =
  entity(WorkspaceEntity.workspaceIdAttr, workspaceId) ?: scope.new(WorkspaceEntity) {
    it[WorkspaceEntity.nameAttr] = name
    it[WorkspaceEntity.workspaceIdAttr] = workspaceId
    it[WorkspaceEntity.workspaceHostIdAttr] = workspaceHostId
    it[WorkspaceEntity.lobbyAddressAttr] = lobbyAddress
  }

val WorkspaceEntity.workspaceId: WorkspaceId get() = this[WorkspaceEntity.workspaceIdAttr]

fun currentWorkspace(): WorkspaceEntity? = WorkspaceEntity.all().firstOrNull()

fun currentWorkspaceOrDie(): WorkspaceEntity = currentWorkspace() ?: error("No workspace entity")

data class WorkspacePublicKey(override val eid: EID) : Entity {
  val publicKey: PublicKey by publicKeyAttr

  companion object : DurableEntityType<WorkspacePublicKey>(WorkspacePublicKey::class, ::WorkspacePublicKey) {
    val publicKeyAttr = requiredValue("publicKey", PublicKey.serializer())
    val workspaceAttr = requiredRef("workspace")
  }
}

fun WorkspaceEntity.getPublicKey(): PublicKey? = entity(WorkspacePublicKey.workspaceAttr, this)?.publicKey

/** What publishing a workspace to a lobby recorded: where, and under which publication id. */
data class WorkspacePublishingDataEntity(override val eid: EID) : Entity {
  val lobbyAddress: String by lobbyAddressAttr

  companion object : DurableEntityType<WorkspacePublishingDataEntity>(WorkspacePublishingDataEntity::class, ::WorkspacePublishingDataEntity) {
    val lobbyAddressAttr = requiredValue("lobbyAddress", String.serializer())
    val publicationIdAttr = requiredValue("publicationId", String.serializer())
  }
}

suspend fun waitForWorkspacePublishingData(): WorkspacePublishingDataEntity = waitForNotNull { WorkspacePublishingDataEntity.singleOrNull() }

/** The URL a client joins the workspace by: the lobby, the workspace id, the version and the key thumbprint. */
fun workspaceUrl(workspaceId: WorkspaceId, version: Any, thumbprint: String, lobbyAddress: String): String =
  "${lobbyAddress.trimEnd('/')}/workspace/${workspaceId.uid.id}?version=$version&thumbprint=$thumbprint"
