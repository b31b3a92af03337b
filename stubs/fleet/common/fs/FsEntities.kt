// Stand-in for the larger product's shared file-system entities: workspace and project roots,
// file watchers with their callbacks, excluded files and binary files.
package fleet.common.fs

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.parent
import fleet.kernel.DurableEntityType
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/** A directory and the name it is shown with. */
@Serializable
data class Tag(val fileAddress: FileAddress, val label: String)

/** A directory opened in the workspace. */
data class SharedWorkspaceRootEntity(override val eid: EID) : Entity {
  val fileAddress: FileAddress by fileAddressAttr
  val label: String by labelAttr
  val tag: Tag get() = Tag(fileAddress, label)

  companion object : DurableEntityType<SharedWorkspaceRootEntity>(SharedWorkspaceRootEntity::class, ::SharedWorkspaceRootEntity) {
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.UNIQUE)
    val labelAttr = requiredValue("label", String.serializer())
  }
}

/** A directory tracked for someone inside a workspace root; goes with the root. */
data class SharedProjectRootEntity(override val eid: EID) : Entity {
  val fileAddress: FileAddress by fileAddressAttr

  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val workspaceRootAttr = requiredRef("workspaceRoot", RefFlags.CASCADE_DELETE_BY)
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.INDEXED)
    val labelAttr = requiredValue("label", String.serializer())
  }
}

fun createNonDurableSharedProjectRootEntity(change: ChangeScope,
                                            root: SharedWorkspaceRootEntity,
                                            fileAddress: FileAddress,
                                            label: String): SharedProjectRootEntity =
  change.new(SharedProjectRootEntity) {
    it[SharedProjectRootEntity.workspaceRootAttr] = root
    it[SharedProjectRootEntity.fileAddressAttr] = fileAddress
    it[SharedProjectRootEntity.labelAttr] = label
  }

fun interface FsWatcherCallback {
  /** [deleted] is true only when the file is gone. */
  fun onFileDirty(fileAddress: FileAddress, deleted: Boolean)
}

/** Told of every file that changes under any workspace root. */
data class FsWatcherEntity(override val eid: EID) : Entity {
  val callback: FsWatcherCallback by callbackAttr

  companion object : EntityType<FsWatcherEntity>(FsWatcherEntity::class, ::FsWatcherEntity) {
    val callbackAttr = requiredTransient<FsWatcherCallback>("callback")
  }
}

fun interface BatchFsWatcherCallback {
  /** At the end of each scan: the files under the tag before, and now. */
  fun onBatchUpdate(old: Set<FileAddress>, new: Set<FileAddress>)
}

/** Told of the whole set of files under its tag's directory, once per scan. */
data class BatchFsWatcherEntity(override val eid: EID) : Entity {
  val tag: Tag by tagAttr
  val callback: BatchFsWatcherCallback by callbackAttr

  companion object : EntityType<BatchFsWatcherEntity>(BatchFsWatcherEntity::class, ::BatchFsWatcherEntity) {
    val tagAttr = requiredValue("tag", Tag.serializer())
    val callbackAttr = requiredTransient<BatchFsWatcherCallback>("callback")
  }
}

fun interface ConfigWatcherCallback {
  /** Open for each file present and not excluded, Close once it is excluded or deleted. */
  fun onRequest(request: fleet.common.document.OpenCloseTextDocumentRequest)
}

/** Keeps the files under the workspace roots open as documents while they are not excluded. */
data class ConfigWatcherEntity(override val eid: EID) : Entity {
  val callback: ConfigWatcherCallback by callbackAttr

  companion object : EntityType<ConfigWatcherEntity>(ConfigWatcherEntity::class, ::ConfigWatcherEntity) {
    val callbackAttr = requiredTransient<ConfigWatcherCallback>("callback")
  }
}

/** Excludes a file or directory, and everything under it. */
data class ExcludedEntity(override val eid: EID) : Entity {
  companion object : EntityType<ExcludedEntity>(ExcludedEntity::class, ::ExcludedEntity) {
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.INDEXED)
  }
}

fun excluded(fileAddress: FileAddress): Boolean =
  generateSequence(fileAddress) { it.parent() }.any { entity(ExcludedEntity.fileAddressAttr, it) != null }

/** A file known to hold binary content. */
data class BinaryFileEntity(override val eid: EID) : Entity {
  val fileAddress: FileAddress by fileAddressAttr

  companion object : DurableEntityType<BinaryFileEntity>(BinaryFileEntity::class, ::BinaryFileEntity) {
    val fileAddressAttr = requiredValue("fileAddress", FileAddress.serializer(), Indexing.UNIQUE)
  }
}
