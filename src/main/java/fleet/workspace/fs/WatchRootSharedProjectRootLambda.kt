/*
 * Inside one database change, builds a non-durable shared project root from the tag's address and
 * label under the workspace root. It attaches FsWatcherSharedProjectRootMetaProvider to tie it to
 * the single-root watcher entity, then returns the root.
 */
package fleet.workspace.fs

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.fs.FsWatcherEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.fs.Tag
import fleet.common.fs.createNonDurableSharedProjectRootEntity

internal class WatchRootSharedProjectRootLambda(val root: SharedWorkspaceRootEntity, val tag: Tag, val watchEntity: FsWatcherEntity): (ChangeScope) -> SharedProjectRootEntity {
  override fun invoke(change: ChangeScope): SharedProjectRootEntity {
    val sharedProjectRootEntity = createNonDurableSharedProjectRootEntity(change, root, tag.fileAddress, tag.label)
    // The change is the receiver here, so the provider is set up in the same change as the root it
    // refers to.
    with(change) {
      FsWatcherSharedProjectRootMetaProvider(sharedProjectRootEntity, watchEntity)
    }
    return sharedProjectRootEntity
  }
}
