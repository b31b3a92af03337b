// Stand-in for the larger product's RPC API declarations: an API is an interface extending
// RemoteApi, and its companion object (or remoteApiDescriptor<A>()) is its descriptor.
package fleet.rpc

import kotlin.reflect.KClass

interface RemoteApi<Metadata>

open class RemoteApiDescriptor<A : RemoteApi<*>>(val kClass: KClass<A>) {
  /** The fully qualified name that identifies the API on the wire. */
  val apiFqn: String get() = kClass.java.name

  override fun equals(other: Any?): Boolean = other is RemoteApiDescriptor<*> && other.kClass == kClass
  override fun hashCode(): Int = kClass.hashCode()
  override fun toString(): String = apiFqn
}

inline fun <reified A : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<A> = RemoteApiDescriptor(A::class)
