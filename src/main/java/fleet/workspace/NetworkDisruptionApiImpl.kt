/*
 * Implements NetworkDisruptionApi while holding the server's request dispatcher.
 */
package fleet.workspace

import fleet.api.NetworkDisruptionApi
import fleet.rpc.server.ServerRequestDispatcher

class NetworkDisruptionApiImpl(val requestDispatcher: ServerRequestDispatcher) : NetworkDisruptionApi
