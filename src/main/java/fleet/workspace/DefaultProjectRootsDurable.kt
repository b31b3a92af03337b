package fleet.workspace

import com.jetbrains.rhizomedb.entity
import fleet.api.FileAddress
import fleet.api.FsPath
import fleet.common.fs.SharedWorkspaceRootEntity
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import java.nio.file.Paths

/**
 * Opens the directory that the DEFAULT_FSD_PROJECT_ROOT_ENVIRONMENT_VARIABLE variable names as a
 * workspace root on [host], once its file system is served; nothing when the variable is unset.
 */
internal suspend fun openDefaultFsdProjectRootDurable(host: Host) {
  // A blank value counts as unset, so no root is opened for it.
  val directory = System.getenv(DEFAULT_FSD_PROJECT_ROOT_ENVIRONMENT_VARIABLE)?.takeIf { it.isNotBlank() } ?: return
  // A relative value resolves against the process's working directory, and normalizing drops "."
  // and ".." segments, so "a/./b" and "a/b" give one address.
  val path = FsPath.of(Paths.get(directory).toAbsolutePath().normalize().toString())
  waitForNotNull { Filesystem.lookup(host.hostId) }
  val address = FileAddress(host.hostId, path)
  change {
    // A rerun for an address that already has a root adds no second one.
    if (entity(SharedWorkspaceRootEntity.fileAddressAttr, address) == null) {
      new(SharedWorkspaceRootEntity) {
        it[SharedWorkspaceRootEntity.fileAddressAttr] = address
        // An empty name falls back to the whole path as the label.
        it[SharedWorkspaceRootEntity.labelAttr] = path.name.ifEmpty { path.toString() }
      }
    }
  }
}
