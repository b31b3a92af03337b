// Stand-in for the larger product's common settings keys.
package fleet.common

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import kotlinx.serialization.builtins.serializer

object FleetCommonSettingsKeys {
  val internalMode: SettingsKey<Boolean> =
    SettingsKey("internalMode", Boolean.serializer(), false, setOf(SettingsLocation.USER, SettingsLocation.HOST))
}
