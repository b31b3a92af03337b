package fleet.workspace.auth

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.WorkspaceEntity
import fleet.kernel.DurableEntityType
import fleet.rpc.relay.jwt.PrivateKey

/**
 * The private half of the workspace's key pair; it stays on the workspace server and goes with the
 * workspace.
 */
data class WorkspacePrivateKey(override val eid: EID) : Entity {
  val privateKey: PrivateKey by privateKeyAttr
  val workspace: WorkspaceEntity by workspaceAttr

  companion object : DurableEntityType<WorkspacePrivateKey>(WorkspacePrivateKey::class, ::WorkspacePrivateKey) {
    /**
     * Required, so a key entity never exists without its private key.
     */
    val privateKeyAttr = requiredValue("privateKey", PrivateKey.serializer())
    /**
     * CASCADE_DELETE_BY: deleting the workspace deletes this key with it.
     */
    val workspaceAttr = requiredRef("workspace", RefFlags.CASCADE_DELETE_BY)
  }
}
