/*
 * Creates, within a change, a WorkspacePublicKey entity that links a key pair's public half to a
 * given workspace.
 */
package fleet.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.WorkspaceEntity
import fleet.common.WorkspacePublicKey
import fleet.common.workspaceDbStorageKey
import fleet.kernel.Durable
import fleet.rpc.relay.jwt.KeyPair

internal class WorkspacePublicKeyInit(
  private val keyPair: KeyPair,
  private val workspaceEntity: WorkspaceEntity,
) : (ChangeScope) -> WorkspacePublicKey {

  override fun invoke(change: ChangeScope): WorkspacePublicKey =
    change.new(WorkspacePublicKey) {
      this[WorkspacePublicKey.publicKeyAttr] = keyPair.public
      this[WorkspacePublicKey.workspaceAttr] = workspaceEntity
      // Only keyPair.public is written into the entity, which gets workspaceDbStorageKey as its
      // Durable storage key.
      this[Durable.storageKeyAttr] = workspaceDbStorageKey
    }
}
