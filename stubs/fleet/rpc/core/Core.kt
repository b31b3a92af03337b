// Stand-in for the larger product's RPC core types: the id of a service instance, and the opaque
// byte payload that RPC calls carry.
package fleet.rpc.core

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class InstanceId(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): InstanceId = InstanceId(UID.random().id)
  }
}

@Serializable
class Blob(val bytes: ByteArray) {
  override fun equals(other: Any?): Boolean = other is Blob && other.bytes.contentEquals(bytes)
  override fun hashCode(): Int = bytes.contentHashCode()
}
