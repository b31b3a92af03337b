/*
 * Declares how shared instances are served and stopped, along with serializable types that
 * describe them: FsdParameters holds the connection settings, and each FsdCommand either starts an
 * instance with those parameters and an id or stops one by id.
 */
package fleet.workspace

import fleet.api.HostId
import fleet.api.HostIdSerializer
import fleet.util.UID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

interface SharedFsdInstance {

  fun serve(
    workspaceHost: String,
    workspacePort: Int,
    workspaceSecret: String,
    fsdHostId: HostId,
    route: UID,
    essentialsOnly: Boolean,
    presentableName: String?,
  ): UID

  fun stopServing(instance: InstanceId)

  /**
   * Wraps a UID in its own type so that stopServing takes a distinct parameter rather than a plain
   * UID.
   */
  @JvmInline
  value class InstanceId(val id: UID)

  /**
   * Fields run secret before port, which is a different order from serve, so named arguments avoid
   * mix-ups. Both id fields are nullable and use custom serializers.
   */
  @Serializable
  data class FsdParameters(
    @SerialName("workspace-host") val workspaceHost: String,
    @SerialName("workspace-secret") val workspaceSecret: String,
    @SerialName("workspace-port") val workspacePort: Int,
    @SerialName("host-uid") @Serializable(with = HostIdSerializer::class) val hostUid: HostId?,
    @SerialName("provider-uid") @Serializable(with = UID.Serializer::class) val providerUid: UID?,
    @SerialName("essentials-only") val essentialsOnly: Boolean,
    @SerialName("presentable-name") val presentableName: String?,
  )

  /**
   * The SerialName values start and stop mark each subclass in its encoded form. Renaming them
   * breaks decoding of commands that were already encoded.
   */
  @Serializable
  sealed class FsdCommand {
    @Serializable
    @SerialName("start")
    data class Start(
      val parameters: FsdParameters,
      @Serializable(with = UID.Serializer::class) val id: UID,
    ) : FsdCommand()

    @Serializable
    @SerialName("stop")
    data class Stop(
      @Serializable(with = UID.Serializer::class) val id: UID,
    ) : FsdCommand()
  }
}
