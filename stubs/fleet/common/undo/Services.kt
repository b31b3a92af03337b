// Stand-in for the larger product's service lookup used by undo: the first service of the
// topology that implements an API.
package fleet.common.undo

import fleet.common.topology.ServiceInstance
import fleet.common.topology.all
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

fun <A : RemoteApi<*>> service(descriptor: RemoteApiDescriptor<A>): ServiceInstance<A>? = all(descriptor).firstOrNull()

@JvmName("serviceOf")
fun <A : RemoteApi<*>> RemoteApiDescriptor<A>.service(): ServiceInstance<A>? = service(this)
