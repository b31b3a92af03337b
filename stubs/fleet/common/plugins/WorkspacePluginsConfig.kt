// Stand-in for the larger product's shared plug-in config state: how a workspace gets its plugins
// config, the stored and proposed configs, the users' approvals, resolution problems, ship version.
package fleet.common.plugins

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.bundles.PluginRepository
import fleet.bundles.PluginsConfig
import fleet.bundles.PluginsConfigCommand
import fleet.bundles.ResolvedPluginsConfig
import fleet.dock.api.ShipBundle
import fleet.kernel.DurableEntityType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

sealed class PluginConfigResolutionMode {
  /** The config is given; it is stored as is. */
  data class Resolved(val config: ResolvedPluginsConfig) : PluginConfigResolutionMode()

  /**
   * [config] is resolved at start: the whole command list, [defaultConfig]'s commands first; plug-ins
   * come from [repository], then from [marketplaceRepository] when the marketplace is provided.
   */
  data class Resolve(
    val defaultConfig: PluginsConfig,
    val config: PluginsConfig,
    val repository: PluginRepository,
    val marketplaceRepository: PluginRepository? = null,
  ) : PluginConfigResolutionMode()
}

/** The plugins config the workspace runs with. */
data class WorkspaceResolvedPluginsConfigEntity(override val eid: EID) : Entity {
  val resolvedPluginsConfig: ResolvedPluginsConfig by resolvedPluginsConfigAttr

  companion object : DurableEntityType<WorkspaceResolvedPluginsConfigEntity>(WorkspaceResolvedPluginsConfigEntity::class, ::WorkspaceResolvedPluginsConfigEntity) {
    val resolvedPluginsConfigAttr = requiredValue("resolvedPluginsConfig", ResolvedPluginsConfig.serializer())
  }
}

/** A config proposed to the users, waiting for an approval. */
data class WorkspaceConfigUpdateEntity(override val eid: EID) : Entity {
  val proposedConfig: ResolvedPluginsConfig by proposedConfigAttr

  companion object : DurableEntityType<WorkspaceConfigUpdateEntity>(WorkspaceConfigUpdateEntity::class, ::WorkspaceConfigUpdateEntity) {
    val proposedConfigAttr = requiredValue("proposedConfig", ResolvedPluginsConfig.serializer())
  }
}

/** The shared notification of a proposal; it goes with the proposal. */
data class WorkspaceResolvedPluginsConfigUpdate(override val eid: EID) : Entity {
  val update: WorkspaceConfigUpdateEntity by updateAttr

  companion object : DurableEntityType<WorkspaceResolvedPluginsConfigUpdate>(WorkspaceResolvedPluginsConfigUpdate::class, ::WorkspaceResolvedPluginsConfigUpdate) {
    val updateAttr = requiredRef("update", RefFlags.CASCADE_DELETE_BY)
  }
}

/** What a user approved; a frontend sees its approval confirmed when the approved config is applied. */
@Serializable
sealed class ApproveTarget {
  @Serializable
  @SerialName("commands")
  data class Commands(val commands: List<PluginsConfigCommand>) : ApproveTarget()

  @Serializable
  @SerialName("config")
  data class Config(val config: ResolvedPluginsConfig) : ApproveTarget()
}

fun ApproveTarget.presentation(): String = when (this) {
  is ApproveTarget.Commands -> "commands ${commands.joinToString()}"
  is ApproveTarget.Config -> "config ${config.plugins.entries.joinToString { "${it.key}:${it.value}" }}"
}

data class WorkspaceResolvedConfigApprovalEntity(override val eid: EID) : Entity {
  val approvedTarget: ApproveTarget by approvedTargetAttr
  val confirmedConfig: ResolvedPluginsConfig? by confirmedConfigAttr

  companion object : DurableEntityType<WorkspaceResolvedConfigApprovalEntity>(WorkspaceResolvedConfigApprovalEntity::class, ::WorkspaceResolvedConfigApprovalEntity) {
    val approvedTargetAttr = requiredValue("approvedTarget", ApproveTarget.serializer())
    val confirmedConfigAttr = optionalValue("confirmedConfig", ResolvedPluginsConfig.serializer())
  }
}

/** A plug-in the last resolution had a problem with. */
data class WorkspacePluginsResolutionProblemEntity(override val eid: EID) : Entity {
  val pluginName: String by pluginNameAttr

  companion object : DurableEntityType<WorkspacePluginsResolutionProblemEntity>(WorkspacePluginsResolutionProblemEntity::class, ::WorkspacePluginsResolutionProblemEntity) {
    val pluginNameAttr = requiredValue("pluginName", String.serializer())
  }
}

data class ShipVersion(val version: String) {
  override fun toString(): String = version
}

/** The version of the ship this process loaded. */
fun currentShipVersion(): ShipVersion =
  ShipVersion((ShipBundle.loaded ?: error("No ship is loaded")).shipBundleDescriptor.version)
