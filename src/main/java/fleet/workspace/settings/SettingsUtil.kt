/*
 * Reads a setting from the current workspace's host. The non-null variant falls back to the key's
 * default value when there is no current workspace or the host has no value.
 */
package fleet.workspace.settings

import fleet.api.workspace.document.MediaType
import fleet.common.FleetCommonSettingsKeys
import fleet.common.currentWorkspace
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.common.settings.queryHostSettingsOrNull

fun isInternalMode(): Boolean =
  queryWorkspaceHostSettings(FleetCommonSettingsKeys.internalMode)

fun <T> queryWorkspaceHostSettings(settingsKey: SettingsKey<T>, mediaType: MediaType? = null): T =
  queryWorkspaceHostSettingsOrNull(settingsKey, mediaType) ?: settingsKey.defaultValue

fun <T> queryWorkspaceHostSettingsOrNull(settingsKey: SettingsKey<T>, mediaType: MediaType? = null): T? {
  // Keys not declared for the HOST location fail here with IllegalArgumentException, before any
  // workspace lookup.
  require(SettingsLocation.HOST in settingsKey.locations) {
    "SettingsLocation.HOST location is expected for queryWorkspaceHostSettings invocation."
  }

  // With no current workspace this returns null, so queryWorkspaceHostSettings yields the default
  // value.
  val id = currentWorkspace()?.workspaceHostId ?: return null

  return queryHostSettingsOrNull(id, settingsKey, mediaType)
}
