/*
 * Resolves RPC service ids to implementations for one route. It returns null for unknown ids and
 * throws IllegalStateException when a known service belongs to another route or has no
 * implementation instance here.
 */
package fleet.workspace.topology

import fleet.common.topology.impl.impl
import fleet.common.topology.impl.instance
import fleet.common.topology.route
import fleet.common.topology.serviceById
import fleet.rpc.core.InstanceId
import fleet.rpc.server.RpcServiceLocator
import fleet.rpc.server.ServiceImplementation
import fleet.util.UID

class WorkspaceServiceLocator(val route: UID) : RpcServiceLocator {
  override fun resolve(serviceId: InstanceId): ServiceImplementation? =
    when (val entity = serviceById(serviceId)) {
      null -> null
      else -> {
        // A service that exists but is owned by a different route means the call reached this
        // locator for the wrong route.
        check(entity.provider.route == route) {
          "Invariant broken: accessing $serviceId owned by ${entity.provider.route} as $route"
        }
        val instance = entity.impl?.instance
        check(instance != null) {
          "Workspace has no implementation for service $serviceId, the call should not have been routed here"
        }
        ServiceImplementation(instance.remoteApiDescriptor, instance.impl, instance.calleeScope)
      }
    }
}
