// Stand-in for the larger product's API types: ids of hosts, workspaces and users, paths that
// name their OS, and the result type that RPC calls return.
package fleet.api

import fleet.util.UID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = HostIdSerializer::class)
data class HostId(val uid: UID) {
  override fun toString(): String = uid.id

  companion object {
    fun random(): HostId = HostId(UID.random())
  }
}

object HostIdSerializer : KSerializer<HostId> {
  override val descriptor = PrimitiveSerialDescriptor("fleet.api.HostId", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: HostId) = encoder.encodeString(value.uid.id)
  override fun deserialize(decoder: Decoder): HostId = HostId(UID(decoder.decodeString()))
}

@Serializable
data class WorkspaceId(val uid: UID) {
  override fun toString(): String = uid.id
}

@Serializable
data class UserId(val id: String)

enum class Os {
  Linux, Windows, MacOs;

  companion object {
    fun local(): Os {
      val name = System.getProperty("os.name").lowercase()
      return when {
        name.startsWith("windows") -> Windows
        name.startsWith("mac") -> MacOs
        else -> Linux
      }
    }
  }
}

/** A path together with the OS whose syntax it follows; written as a plain string. */
@Serializable(with = ProtocolPath.Serializer::class)
data class ProtocolPath(val path: String, val os: Os) {
  override fun toString(): String = path

  object Serializer : KSerializer<ProtocolPath> {
    override val descriptor = PrimitiveSerialDescriptor("fleet.api.ProtocolPath", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: ProtocolPath) = encoder.encodeString(value.path)
    override fun deserialize(decoder: Decoder): ProtocolPath = of(decoder.decodeString(), Os.local())
  }

  companion object {
    fun of(path: String, os: Os): ProtocolPath = ProtocolPath(path, os)
  }
}

/** The outcome of a remote call: a value, or an error of type [E]. */
@Serializable
sealed class RpcResult<out T, out E> {
  @Serializable
  data class Success<T>(val value: T) : RpcResult<T, Nothing>()

  @Serializable
  data class Failure<E>(val error: E) : RpcResult<Nothing, E>()

  fun getOrThrow(): T = when (this) {
    is Success -> value
    is Failure -> throw (error as? Throwable ?: IllegalStateException(error.toString()))
  }

  companion object {
    fun <T> success(value: T): RpcResult<T, Nothing> = Success(value)
    fun <E> failure(error: E): RpcResult<Nothing, E> = Failure(error)
  }
}

fun <T, E> RpcResult<T, E>.errorOrNull(): E? = (this as? RpcResult.Failure<E>)?.error

fun <T, E> RpcResult<T, E>.unwrap(): T = getOrThrow()
