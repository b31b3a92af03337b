// Stand-in for the larger product's settings: keys with their default and the locations they may be
// set in, and the values a host stores for its keys.
package fleet.common.settings

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.api.HostId
import fleet.api.HostIdSerializer
import fleet.api.workspace.document.MediaType
import fleet.kernel.DurableEntityType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

enum class SettingsLocation { USER, HOST }

class SettingsKey<T>(
  val key: String,
  val serializer: KSerializer<T>,
  val defaultValue: T,
  val locations: Set<SettingsLocation>,
) {
  override fun toString(): String = key
}

/** One value a host set for a key, for all files or for one media type. */
data class HostSettingsEntity(override val eid: EID) : Entity {
  val hostId: HostId by hostIdAttr
  val key: String by keyAttr
  val mediaType: MediaType? by mediaTypeAttr
  val value: JsonElement by valueAttr

  companion object : DurableEntityType<HostSettingsEntity>(HostSettingsEntity::class, ::HostSettingsEntity) {
    val hostIdAttr = requiredValue("hostId", HostIdSerializer)
    val keyAttr = requiredValue("key", String.serializer())
    val mediaTypeAttr = optionalValue("mediaType", MediaType.serializer())
    val valueAttr = requiredValue("value", JsonElement.serializer())
  }
}

private fun <T> hostSettingsEntity(hostId: HostId, key: SettingsKey<T>, mediaType: MediaType?): HostSettingsEntity? =
  HostSettingsEntity.all().firstOrNull { it.hostId == hostId && it.key == key.key && it.mediaType == mediaType }

/** The host's value of [key]: for [mediaType] if it set one, else for all files; null if unset. */
fun <T> queryHostSettingsOrNull(hostId: HostId, key: SettingsKey<T>, mediaType: MediaType?): T? {
  val entity = mediaType?.let { hostSettingsEntity(hostId, key, it) } ?: hostSettingsEntity(hostId, key, null) ?: return null
  return Json.decodeFromJsonElement(key.serializer, entity.value)
}

/** Sets (replacing) the host's value of [key]. */
fun <T> ChangeScope.setHostSettings(hostId: HostId, key: SettingsKey<T>, value: T, mediaType: MediaType? = null) {
  require(SettingsLocation.HOST in key.locations) { "$key cannot be set on a host" }
  val json = Json.encodeToJsonElement(key.serializer, value)
  val existing = hostSettingsEntity(hostId, key, mediaType)
  if (existing != null) set(existing, HostSettingsEntity.valueAttr, json)
  else new(HostSettingsEntity) {
    it[HostSettingsEntity.hostIdAttr] = hostId
    it[HostSettingsEntity.keyAttr] = key.key
    it[HostSettingsEntity.mediaTypeAttr] = mediaType
    it[HostSettingsEntity.valueAttr] = json
  }
}
