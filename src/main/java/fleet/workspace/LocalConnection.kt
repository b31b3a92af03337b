package fleet.workspace

import fleet.rpc.client.proxy.InvocationHandlerFactory
import fleet.rpc.client.proxy.ProxyClosure
import fleet.rpc.client.proxy.ServiceProxy
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.ServerRequestDispatcher

/**
 * The workspace's own side of RPC: the dispatcher serving its routes, the proxies it calls others
 * through, and the peers connected to it.
 */
class LocalConnection(
  val requestDispatcher: ServerRequestDispatcher,
  val serviceProxy: ServiceProxy,
  val activeConnections: ActiveConnections,
  val invocationHandlerFactory: InvocationHandlerFactory<ProxyClosure>,
)
