package fleet.workspace

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

/**
 * Marks that the workspace's stored state has been read, before the transactor view starts.
 */
internal data class WorkspaceStorageSnapshotReadyEntity(override val eid: EID) : Entity {
  /**
   * Has no attributes: whether one exists is all it says, and markStorageSnapshotReady adds at
   * most one.
   */
  companion object : EntityType<WorkspaceStorageSnapshotReadyEntity>(WorkspaceStorageSnapshotReadyEntity::class,
                                                                     ::WorkspaceStorageSnapshotReadyEntity)
}
