package fleet.workspace

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object WithWorkspaceServerEntityTypeProvider : EntityTypeProvider {
  /**
   * A getter, so each access builds a new list.
   */
  override val entityTypes: List<EntityType<*>>
    get() = listOf(WorkspaceStorageSnapshotReadyEntity, LegacyDocumentEntityV1)
}
