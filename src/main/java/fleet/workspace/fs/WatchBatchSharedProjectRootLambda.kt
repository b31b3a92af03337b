/*
 * Within one database change, creates a non-durable shared project root for the tag's file address
 * and label under the given workspace root. It then sets up FsWatcherSharedProjectRootMetaProvider
 * to link that root to the batch watcher entity, and returns the new root.
 */
package fleet.workspace.fs

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.BatchFsWatcherEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.Tag
import fleet.common.fs.createNonDurableSharedProjectRootEntity

internal class WatchBatchSharedProjectRootLambda(val root: SharedWorkspaceRootEntity, val tag: Tag, val watchEntity: BatchFsWatcherEntity): (ChangeScope) -> SharedProjectRootEntity {
  override fun invoke(change: ChangeScope): SharedProjectRootEntity {
    val sharedProjectRootEntity = createNonDurableSharedProjectRootEntity(change, root, tag.fileAddress, tag.label)
    // The provider call runs with the same change as receiver, so it is made in the change that
    // created the root.
    with(change) {
      FsWatcherSharedProjectRootMetaProvider(sharedProjectRootEntity, watchEntity)
    }
    return sharedProjectRootEntity
  }
}
