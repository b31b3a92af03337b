/*
 * Stores a directory address as a database entity, indexed so that entities can be looked up by
 * directory.
 */
package fleet.workspace.plugins.editorconfig

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.api.FileAddress

private data class CodeStyleSettingsEntity(override val eid: EID) : Entity {
  val directoryAddress: FileAddress by DirectoryAddressAttr
  companion object : EntityType<CodeStyleSettingsEntity>(
    CodeStyleSettingsEntity::class,
    ::CodeStyleSettingsEntity,
  ) {
    /**
     * The value is required and serialized with the FileAddress serializer, and INDEXED lets
     * queries find entities by their address.
     */
    val DirectoryAddressAttr = requiredValue("directoryAddress", FileAddress.serializer(), indexing = Indexing.INDEXED)
  }
}
